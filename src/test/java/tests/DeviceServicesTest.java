/*
 * Robolectric tests for the device services the activity offers the engine. They cover the
 * offscreen WebView, vibration, preferences and locale, battery, network and telephony state,
 * share, mail, store and review intents, notifications, conditional downloads, lifecycle hooks,
 * the cipher and billing. Each test launches a fresh activity through Start and reads results from
 * Robolectric shadows or from calls recorded by the Engine stub. Work on the shared background
 * executor is awaited by drain, while vibration is polled with waitFor. Some settings are static,
 * so tests put them back before ending.
 */
package tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.widget.Button;

import androidx.test.platform.app.InstrumentationRegistry;

import app.sync.TaskExecutor;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.FeralGoogleBillingServices;
import com.belrebex.framework.FeralOffscreenWebView;
import com.belrebex.framework.FeralVibration;
import com.belrebex.xcom2_android.MainActivity;
import com.belrebex.xcom2_android.R;
import com.sun.net.httpserver.HttpServer;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import start.Start;
import store.BillingStore;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest
{

    private static void waitFor(BooleanSupplier done) throws Exception
    {
        // Polls every 20 ms for at most 250 tries, about five seconds, then asserts. A timeout
        // therefore fails the test instead of hanging it.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the shared background executor, then runs the main looper. */
    private static void drain() throws Exception
    {
        // get() blocks until the no-op task has run on the executor. settle then runs the
        // main-looper messages that the background work posted.
        new TaskExecutor(null).executor.submit(() -> { }).get();
        Start.settle();
    }

    private static String read(File file) throws Exception
    {
        // Decodes with the platform default charset; the tests only write ASCII.
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static Locale locale(Activity activity)
    {
        // The primary locale of the current configuration, which setCurrentLocale changes only on
        // the next launch.
        return activity.getResources().getConfiguration().getLocales().get(0);
    }

    /** Sends the battery's sticky broadcast (scale 100), then reads the status as the engine does. */
    private static List<Object> battery(FeralGameActivity activity, int status, int level)
    {
        // The broadcast is sticky, so a receiver registered later still gets this latest state. A
        // scale of 100 makes the level a percentage.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Start.settle();
        FeralGameActivity.BatteryStatus s = activity.getBatteryStatus();
        return Arrays.asList(s.mIsCharging, s.mLevel, s.mMax, s.mLowPowerMode);
    }

    private static Object stream(Intent chooser)
    {
        // The chooser carries the real share intent in EXTRA_INTENT, and the stream extra sits on
        // that inner intent.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private static void click(int text) throws Exception
    {
        Start.settle();
        // Searches the latest dialog's focusable views for buttons whose text matches the resource
        // string and clicks them. It then drains so any follow-up work has finished.
        for (View v : ShadowDialog.getLatestDialog().getWindow().getDecorView().getFocusables(View.FOCUS_FORWARD))
        {
            if (v instanceof Button && ((Button) v).getText().toString().equals(v.getContext().getString(text)))
            {
                v.performClick();
            }
        }
        drain();
    }

    @Test
    public void offscreenWebViewLoadsPostsResizesCapturesAndReachesTheEngine() throws Exception
    {
        MainActivity activity = Start.launch();
        // These calls come before startOffscreenWebView creates the view, and the test passes only
        // if they do not throw.
        activity.loadOffscreenURL("file:///x.html");
        activity.triggerOffscreenCapture(1);
        activity.postOffscreenMessage("m");
        activity.startOffscreenWebView();
        FeralOffscreenWebView view = activity.offscreenWebView;
        // Robolectric's WebView provider drops the messages and capture callbacks it gets: keep them.
        Object provider = ReflectionHelpers.getField(view, "mProvider");
        Class<?> type = Class.forName("android.webkit.WebViewProvider");
        List<Object[]> posted = new ArrayList<>();
        // Every call still goes to the real provider. Only the arguments of the two named methods
        // are kept, in call order.
        ReflectionHelpers.setField(view, "mProvider", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (m.getName().matches("insertVisualStateCallback|postMessageToMainFrame"))
            {
                posted.add(a);
            }
            return m.invoke(provider, a);
        }));
        activity.loadOffscreenURL("file:///android_asset/page.html");
        activity.postOffscreenMessage("hello");
        activity.resizeOffscreenWebView(320, 200);
        activity.triggerOffscreenCapture(300);
        assertEquals("file:///android_asset/page.html", shadowOf((WebView) view).getLastLoadedUrl());
        assertEquals(Arrays.asList(320, 200), Arrays.asList(view.width, view.height));
        // posted[0] holds the WebMessage from postOffscreenMessage. posted[1] holds the capture's
        // request id and its callback.
        assertEquals("hello", ((WebMessage) posted.get(0)[0]).getData());
        ((WebView.VisualStateCallback) posted.get(1)[1]).onComplete((Long) posted.get(1)[0]);
        // Completing the kept visual-state callback by hand makes the capture draw, reported with
        // id 300.
        assertEquals(Arrays.asList("onCaptureDraw(Canvas, 300)"), Engine.calls("onCaptureDraw"));

        // The page reaches the activity through the JavaScript interface named "feral". Each
        // setter answers "success", and a reset drops the registered properties.
        FeralOffscreenWebView.WebViewInterface feral = (FeralOffscreenWebView.WebViewInterface) shadowOf((WebView) view).getJavascriptInterface("feral");
        assertEquals("success", feral.registerProperty("page", "key", "a"));
        assertEquals("success", feral.setPropertyValue("page", "key", "b"));
        assertEquals("b", feral.getPropertyValue("page", "key"));
        assertEquals("success", feral.resetPropertyList());
        assertNull(feral.getPropertyValue("page", "key"));

        activity.destroyOffscreenWebView();
        activity.loadOffscreenURL("file:///y.html");
        activity.triggerOffscreenCapture(1);
        // After destroy the field is null and later loads and captures are ignored, so the old
        // view still reports its last URL.
        assertNull(activity.offscreenWebView);
        assertEquals("file:///android_asset/page.html", shadowOf((WebView) view).getLastLoadedUrl());
    }

    @Test
    public void vibrationPlaysEachPeriodsMeanUntilReplacedOrStopped() throws Exception
    {
        MainActivity activity = Start.launch();
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        FeralVibration.setForceNoAmplitude(true);
        FeralVibration.setVibrationPeriod(300);
        // Non-positive periods are ignored, so the period stays 300.
        FeralVibration.setVibrationPeriod(0);
        FeralVibration.setVibrationPeriod(-1);
        assertEquals(300, FeralVibration.vibrationPeriod);

        // Without amplitude control, 200 of 255 is 235 of the 300 ms period spent on.
        FeralVibration.vibrate(200);
        waitFor(() -> vibrator.getPattern() != null && vibrator.getPattern().length == 3 && vibrator.getPattern()[1] == 235);
        // The on time and the two off times fill exactly one period.
        assertEquals(300, Arrays.stream(vibrator.getPattern()).sum());
        // An unchanged level is played again in the next period.
        ShadowVibrator.reset();
        FeralVibration.vibrate(200);
        waitFor(() -> vibrator.getPattern() != null && vibrator.getPattern()[1] == 235);
        FeralVibration.vibrate(100);
        FeralVibration.vibrate(200);
        // Levels 100 and 200 sent within one period average to 150, and 150 of 255 of 300 ms is
        // 176.
        waitFor(() -> vibrator.getPattern()[1] == 176);
        FeralVibration.vibrate(64);
        waitFor(vibrator::isCancelled);

        vibrator.setHasAmplitudeControl(true);
        FeralVibration.setForceNoAmplitude(false);
        // With amplitude control, the pattern's timings are passed through as given.
        FeralVibration.vibratePattern(new int[] {255, 0}, new long[] {50, 30});
        waitFor(() -> Arrays.equals(new long[] {50, 30}, vibrator.getPattern()));
        FeralVibration.vibrate(100);
        // A steady level with amplitude control becomes one on-segment that lasts the whole
        // period.
        waitFor(() -> Arrays.equals(new long[] {300}, vibrator.getPattern()));
        FeralVibration.stopVibrate();
        waitFor(vibrator::isCancelled);
        // The period and the no-amplitude flag are static, so they outlive this test.
        FeralVibration.setForceNoAmplitude(true);
        FeralVibration.setVibrationPeriod(100);

        // Both checks read the vibrator's current capabilities on every call.
        assertTrue(FeralVibration.isAmplitudeSupported());
        vibrator.setHasAmplitudeControl(false);
        assertFalse(FeralVibration.isAmplitudeSupported());
        assertTrue(FeralVibration.isSupported());
        vibrator.setHasVibrator(false);
        assertFalse(FeralVibration.isSupported());
    }

    @Test
    public void preferencesAreKeptAndTheLocaleAppliesFromTheNextStart()
    {
        MainActivity activity = Start.launch();
        activity.addAndroidPreference("key", "a");
        // A second add for an existing key is ignored, so the first value stays.
        activity.addAndroidPreference("key", "b");
        activity.addAndroidPreference("empty", "");
        assertEquals("a", activity.getAndroidPreference("key"));
        // An empty value reads back as null.
        assertNull(activity.getAndroidPreference("empty"));

        activity.setCurrentLocale("fr_FR");
        // The new locale is stored, but the running activity keeps the old one until the next
        // launch.
        assertEquals(new Locale("en", "EN"), locale(activity));
        activity = Start.launch();
        assertEquals(new Locale("fr", "FR"), locale(activity));
        activity.setCurrentLocale(null);
        // A null locale is stored as an empty string, and the default returns on the next start.
        assertEquals("", activity.getAndroidPreference("_locale"));
        assertEquals(new Locale("en", "EN"), locale(Start.launch()));
    }

    @Test
    public void deviceStatusFollowsBatteryNetworkAndTelephony()
    {
        MainActivity activity = Start.launch();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        // A full battery counts as charging. The list holds charging, level, max and low-power
        // mode.
        assertEquals(Arrays.asList(true, 45, 100, true), battery(activity, BatteryManager.BATTERY_STATUS_FULL, 45));
        activity.getBatteryStatus();
        // Reading the status again leaves a single power-save receiver, so registration is not
        // repeated.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)).size());
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(false);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        // The power-save broadcast clears the low-power flag, and a discharging battery reports
        // not charging.
        assertEquals(Arrays.asList(false, 44, 100, false), battery(activity, BatteryManager.BATTERY_STATUS_DISCHARGING, 44));

        // Transports none, cellular, cellular + wifi (wifi wins), vpn; only the third has internet.
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // The transport ids are the platform's: 0 cellular, 1 wifi, 4 vpn. The expected types are
        // 0 for none, 1 for cellular or vpn alone, and 2 when wifi is present.
        int[][] transports = {{}, {0}, {0, 1}, {4}};
        int[] expected = {0, 1, 2, 1};
        for (int i = 0; i < expected.length; i++)
        {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            for (int t : transports[i])
            {
                shadowOf(caps).addTransportType(t);
            }
            if (i == 2)
            {
                shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
            // Each round replaces the active network's capabilities.
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            assertEquals(expected[i], activity.getNetworkType());
            assertEquals(i == 2, activity.hasNetworkCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        }
        shadowOf(cm).clearAllNetworks();
        // With no network the type is 0 and no capability is reported.
        assertEquals(0, activity.getNetworkType());
        assertFalse(activity.hasNetworkCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));

        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier");
        assertEquals("Carrier", activity.getNetworkOperatorName());

        assertTrue(activity.hasHardNavigationBar());
        // With the real display 100 px taller than the usable height, a newly launched activity
        // reports no hard navigation bar.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRealHeight(activity.getWindowManager().getDefaultDisplay().getHeight() + 100);
        assertFalse(Start.launch().hasHardNavigationBar());
    }

    @Test
    public void sharingEmailViewStoreAndReview() throws Exception
    {
        MainActivity activity = Start.launch();
        ShadowActivity shadow = shadowOf(activity);
        while (shadow.getNextStartedActivityForResult() != null);
        File shot = new File(activity.getCacheDir(), "shot.png");
        Files.write(shot.toPath(), "png".getBytes());

        activity.doShareContentIntent("image/png", shot.getPath(), null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // Content shares use request code 1004 and go through a chooser.
        assertEquals(Arrays.asList(1004, Intent.ACTION_CHOOSER), Arrays.asList(started.requestCode, started.intent.getAction()));
        assertEquals("content://com.belrebex.xcom2_android.fileprovider/share/shot.png", stream(started.intent).toString());
        // The file is copied into the files dir's share folder and offered through the app's
        // FileProvider URI.
        assertEquals("png", read(new File(activity.getFilesDir(), "share/shot.png")));
        activity.doShareTextIntent("busy");
        // While a share waits for its result, a new share starts nothing.
        assertNull(shadow.getNextStartedActivityForResult());
        activity.onActivityResult(1004, Activity.RESULT_OK, null);
        // The 1004 result reports completion to the engine once.
        assertEquals(1, Engine.calls("nativeShareContentComplate").size());

        activity.doShareContentIntent("image/png", "/missing/shot.png", null);
        // A missing source file starts no share.
        assertNull(shadow.getNextStartedActivityForResult());
        activity.doShareContentIntent("application/octet-stream", null, "data".getBytes());
        Uri uri = (Uri) stream(shadow.getNextStartedActivityForResult().intent);
        // Raw bytes without a path are first written to a new sharing_content_ file in the share
        // folder.
        assertTrue(uri.getPath().startsWith("/share/sharing_content_"));
        assertEquals("data", read(new File(activity.getFilesDir(), uri.getPath())));
        activity.onActivityResult(1004, Activity.RESULT_OK, null);
        activity.doShareTextIntent("text");
        // Text shares also go through a chooser, with the text on the inner intent.
        Intent text = shadow.getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text", text.getStringExtra(Intent.EXTRA_TEXT));

        // An attachment that cannot be zipped leaves the mail without one.
        activity.doEmailIntent("a@b.c", "subject", "body", new String[] {"/missing/log.txt"});
        assertFalse(shadow.getNextStartedActivityForResult().intent.hasExtra(Intent.EXTRA_STREAM));
        activity.onActivityResult(1003, Activity.RESULT_OK, null);
        activity.doEmailIntent("a@b.c", "subject", "body", new String[] {shot.getPath()});
        started = shadow.getNextStartedActivityForResult();
        assertEquals(1003, started.requestCode);
        uri = started.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // An existing attachment is zipped into an email_attachments_ file, under its own file
        // name.
        assertTrue(uri.getPath().startsWith("/email/email_attachments_"));
        try (ZipFile zip = new ZipFile(new File(activity.getFilesDir(), uri.getPath())))
        {
            assertNotNull(zip.getEntry("shot.png"));
        }
        activity.doEmailIntent("a@b.c", "again", null, null);
        // As with shares, a mail sent before the 1003 result starts nothing, so only two mails
        // complete.
        assertNull(shadow.getNextStartedActivityForResult());
        activity.onActivityResult(1003, Activity.RESULT_OK, null);
        assertEquals(2, Engine.calls("nativeSendEmailComplete").size());

        activity.openStorePage("com.example");
        Intent store = shadow.getNextStartedActivity();
        // The store page opens as a Play web link aimed at the Play Store package.
        assertEquals(Arrays.asList("https://play.google.com/store/apps/details?id=com.example", "com.android.vending"), Arrays.asList(store.getDataString(), store.getPackage()));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, a URL no activity handles returns false; once a resolver is
        // added, the view succeeds.
        assertFalse(activity.doViewIntent("nothing://here"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")), new ResolveInfo());
        assertTrue(activity.doViewIntent("https://example.com"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // Clears the view intents so the review flow below reads only its own.
        shadow.clearNextStartedActivities();

        // Cancel asks again next time; Yes opens the store page and is remembered.
        assertTrue(activity.onRequestPlaystoreReview());
        click(R.string.GenericUI_Cancel);
        assertNull(shadow.getNextStartedActivity());
        assertTrue(activity.onRequestPlaystoreReview());
        click(R.string.GenericUI_Yes);
        assertEquals("com.android.vending", shadow.getNextStartedActivity().getPackage());
        // After Yes the answer is remembered, and no further prompt is shown.
        assertFalse(activity.onRequestPlaystoreReview());
    }

    @Test
    public void notificationsAreOngoingOnGeneralAndReplacedById()
    {
        MainActivity activity = Start.launch();
        activity.sendNotification("First", "one", 7);
        activity.sendNotification("Second", "two", 7);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Sending the same id 7 twice leaves one notification, holding the second title.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals(Arrays.asList("general", "Second", true), Arrays.asList(notification.getChannelId(),
                notification.extras.getString(Notification.EXTRA_TITLE), (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0));
    }

    @Test
    public void downloadFileStoresTheEtagAndSendsItNextTime() throws Exception
    {
        MainActivity activity = Start.launch();
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port. The handler logs each If-None-Match value, as
        // "null" when none is sent.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            String tag = exchange.getRequestHeaders().getFirst("If-None-Match");
            asked.add(String.valueOf(tag));
            // A matching tag gets a 304 with no body; any other request gets the body and the v1
            // tag.
            if ("\"v1\"".equals(tag))
            {
                exchange.sendResponseHeaders(304, -1);
            }
            else
            {
                exchange.getResponseHeaders().add("ETag", "\"v1\"");
                exchange.sendResponseHeaders(200, 4);
                exchange.getResponseBody().write("body".getBytes());
            }
            exchange.close();
        });
        server.start();
        try
        {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
            File file = new File(activity.getFilesDir(), "news.txt");
            activity.downloadFile(url, file.getPath());
            drain();
            assertEquals("body", read(file));
            // The ETag is kept in a hidden sibling file named after the target.
            assertEquals("\"v1\"", read(new File(activity.getFilesDir(), ".news.txt.etag")));
            Files.write(file.toPath(), "kept".getBytes());
            activity.downloadFile(url, file.getPath());
            drain();
            // The second request sends the stored tag, gets a 304, and leaves the local file
            // untouched.
            assertEquals("kept", read(file));
            assertEquals(Arrays.asList("null", "\"v1\""), asked);
        }
        finally
        {
            // Stopped in finally so a failed assert does not leave the port open.
            server.stop(0);
        }
    }

    @Test
    public void lifecycleReachesTheEngineWhileResumed() throws Exception
    {
        MainActivity activity = Start.launch();
        for (int level : new int[] {4, 5, 10, 15, 20, 40, 60, 80})
        {
            activity.onTrimMemory(level);
        }
        // Only three of the eight trim levels reach the engine.
        assertEquals(3, Engine.calls("nativeLowMemory").size());

        activity.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        Start.settle();
        shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // The headset plug and the Bluetooth connect each give one external-audio report. Focus is
        // reported as gained, then lost after the loss callback.
        assertEquals(Arrays.asList("nativeExternalAudioChanges(true, false)", "nativeExternalAudioChanges(true, true)"), Engine.calls("nativeExternalAudioChanges"));
        assertEquals(Arrays.asList("nativeAudiofocusChanges(true)", "nativeAudiofocusChanges(false)"), Engine.calls("nativeAudiofocusChanges"));
        assertTrue(activity.controllerDetector.listening);

        // Paused: the receivers and the controller listener are gone until the next resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        Start.settle();
        // No audio change arrives while paused.
        assertEquals(2, Engine.calls("nativeExternalAudioChanges").size());
        // Pausing also stops the controller listener, and resuming starts it again.
        assertFalse(activity.controllerDetector.listening);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        Start.settle();
        // After resume, a Bluetooth disconnect is reported again.
        assertEquals("nativeExternalAudioChanges(true, false)", Engine.calls("nativeExternalAudioChanges").get(2));
        assertTrue(activity.controllerDetector.listening);

        activity.onCheckKeyboardVisibility();
        View decor = activity.getWindow().getDecorView();
        Rect frame = new Rect();
        decor.getWindowVisibleDisplayFrame(frame);
        // The engine gets the decor view's visible frame as left, top, right, bottom.
        assertEquals(Arrays.asList("nativeEventKeyboardCheckVisibility(" + frame.left + ", " + frame.top + ", " + frame.right + ", " + frame.bottom + ")"),
                Engine.calls("nativeEventKeyboardCheckVisibility"));

        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        // Regaining focus reapplies the immersive sticky fullscreen flags after they were cleared.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, decor.getSystemUiVisibility());
    }

    @Test
    public void cipherIsMadeOnceAndBillingReportsUnpaid()
    {
        MainActivity activity = Start.launch();
        assertNotNull(activity.getCipher());
        // The cipher is created once, and the same object is returned afterwards.
        assertSame(activity.getCipher(), activity.getCipher());

        // Made as onCreate makes it when the manifest asks for billing; nothing is owned unless set here.
        BillingStore.setOwnedForTest("dlc", false);
        FeralGoogleBillingServices billing = new FeralGoogleBillingServices(activity, activity.googlePlay);
        activity.billing = billing;
        billing.refreshInAppPurchases();
        assertEquals(Collections.emptyList(), billing.ownedProducts);
        try
        {
            BillingStore.setOwnedForTest("dlc", true);
            activity.onGooglePlayConnected(false, null);
            billing.refreshInAppPurchases();
            // While play services count as offline, even an owned product is not listed. Clearing
            // the flag lets the next refresh find it.
            assertEquals(Collections.emptyList(), billing.ownedProducts);
            billing.setPlayServicesOffline(false);
            billing.refreshInAppPurchases();
            assertEquals(Collections.singletonList("dlc"), billing.ownedProducts);
        }
        finally
        {
            // Owned state lives in BillingStore beyond this test, so it is reset even when an
            // assert fails.
            BillingStore.setOwnedForTest("dlc", false);
        }
    }
}
