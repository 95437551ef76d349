/*
 * Covers the startup chain from launch to completion, along with helpers that the other tests
 * import. startup launches the activity and has the engine request the chain. top reads the newest
 * shown element, click finds a button by text in the newest dialog that has one, and grant replays
 * a permission answer. The tests cover locale choice, what launch sets up, task order and failure,
 * the licence service retry, data file permission checks and restart. Engine records the native
 * calls, so assertions compare their text.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.overlay.ui.SettingsTabsFragment;
import app.sync.SyncManager;

import com.belrebex.xcom2_android.MainActivity;
import com.belrebex.xcom2_android.R;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import start.Start;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest
{

    /** Starts the app, lets the engine ask for the startup chain and runs it to the licence refusal. */
    static MainActivity startup(boolean createPlayer, boolean tutorial, boolean online, boolean sync, boolean signIn)
    {
        MainActivity activity = Start.launch();
        activity.onStartupDialog(createPlayer, tutorial, online, sync, signIn);
        Start.settle();
        return activity;
    }

    static String top(Activity activity)
    {
        List<String> screen = Start.screen(activity);
        // Returns an empty string when nothing is shown, so a test can assert that the screen has
        // cleared.
        return screen.isEmpty() ? "" : screen.get(screen.size() - 1);
    }

    /** Presses the button with this text in the top dialog that has one. */
    static void click(String text)
    {
        // A copy of the shown dialogs, walked from the newest. Dialogs that are no longer showing
        // are skipped, because getShownDialogs still lists them.
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = dialogs.size() - 1; i >= 0; i--)
        {
            Button button = dialogs.get(i).isShowing() ? find(dialogs.get(i).getWindow().getDecorView(), text) : null;
            if (button != null)
            {
                button.performClick();
                Start.settle();
                return;
            }
        }
        // When no showing dialog has a visible button with exactly this text, the test fails here
        // instead of going on.
        throw new AssertionError("no button " + text);
    }

    static Button find(View view, String text)
    {
        // Only visible buttons whose full text is equal match; hidden buttons in a dialog are
        // passed over.
        if (view instanceof Button && view.isShown() && text.equals(((Button) view).getText().toString()))
        {
            return (Button) view;
        }
        // Searches depth-first in child order and returns the first match. For a view that is not
        // a ViewGroup, the loop condition fails at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            Button found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** The system's answer to a permission request: granted. */
    static void grant(MainActivity activity, int code, String permission)
    {
        // Both steps are needed. The shadow application must hold the permission for later checks,
        // and the dispatched result is what reaches the activity's permission callback. Result 0
        // is PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {0}));
        Start.settle();
    }

    static List<String> entries(MainActivity activity)
    {
        List<String> titles = new ArrayList<>();
        // Titles of the options dialog entries, in dialog order, resolved from their string
        // resources.
        for (SettingsTabsFragment.SettingsEntry entry : activity.getOptionsDialog().entries)
        {
            titles.add(activity.getString(entry.titleRes));
        }
        return titles;
    }

    @Test
    @Config(qualifiers = "de-rAT")
    public void localeIsTheStoredOneOrTheClosestListed()
    {
        // The device locale is de-AT. With nothing stored, the launch resolves it to de_DE.
        assertEquals("de_DE", Start.launch().getResources().getConfiguration().getLocales().get(0).toString());
        // The stored locale wins over the device locale on the next launch.
        Start.launch().setCurrentLocale("fr_FR");
        assertEquals("fr_FR", Start.launch().getResources().getConfiguration().getLocales().get(0).toString());
    }

    @Test
    public void startSetsUpRootsChannelsLoadingScreenAndOverlay()
    {
        MainActivity activity = Start.launch();
        // The Drive sync roots are compared in key order, so the order in which they are set up
        // matters.
        assertEquals(new ArrayList<>(Arrays.asList("CharacterPool", "Photobooth", "SaveData", "Config")), new ArrayList<>(activity.driveSync.roots.keySet()));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("downloads"));
        assertNotNull(notifications.getNotificationChannel("general"));
        // Launch shows the loading dialog first; once it is hidden, nothing is shown.
        assertTrue(top(activity).startsWith("LoadingDialog"));
        activity.hideLoadingScreen();
        Start.settle();
        assertEquals("", top(activity));

        // Without the tutorial only tab 1 is added. The second launch, with the tutorial, also has
        // tab 0.
        activity.onStartupDialog(false, false, false, false, false);
        assertEquals(Arrays.asList(1), new ArrayList<>(activity.overlay.tabs.keySet()));
        assertEquals(Arrays.asList("Options", "General", "Data management", "Additional content"), entries(activity));

        activity = Start.launch();
        // Setting this preference before onStartupDialog adds the internal settings entry.
        activity.getPreferences().edit().putBoolean("feralinternal", true).apply();
        activity.onStartupDialog(false, true, false, false, false);
        assertEquals(Arrays.asList(0, 1), new ArrayList<>(activity.overlay.tabs.keySet()));
        assertTrue(entries(activity).contains(activity.getString(R.string.feral_settings_internal)));

        // Engine.reset clears the recorded state. A non-release build shows the internal entry
        // without the preference.
        Engine.reset();
        Engine.releaseBuild = false;
        activity = Start.launch();
        activity.onStartupDialog(false, false, false, false, false);
        assertTrue(entries(activity).contains(activity.getString(R.string.feral_settings_internal)));
    }

    @Test
    public void startupRunsBehindTheLicenceCheckInOrder()
    {
        // Online and sync are on and sign-in is off. The refusal screen comes up with sign-in
        // disabled and sync stored as on.
        MainActivity activity = startup(false, true, true, true, false);
        assertTrue(top(activity).contains(activity.getString(R.string.state_failed_unlicensed)));
        assertFalse(activity.isGoogleSignInEnabled());
        assertTrue(activity.getPreferences().getBoolean("UseDriveSaveSync", false));
        synchronized (SyncManager.LOCK)
        {
            // The sync cannot end while the lock is held: Cancel moves startup on to the pregame screen.
            activity.runNextStartupTask();
            Start.settle();
            assertTrue(top(activity), top(activity).contains(activity.getString(R.string.GenericUI_GoogleDriveSynchronising_Body)));
            click(activity.getString(R.string.GenericUI_Cancel));
            assertTrue(top(activity).startsWith("PregameDialog"));
        }
        // The sync's own end does not move startup on a second time.
        Start.settle();
        // After the lock is released and the queue settled, the pregame screen is still on top and
        // no completion has been sent.
        assertTrue(top(activity).startsWith("PregameDialog"));
        assertEquals(0, Engine.calls("nativeStartupComplete").size());

        // A stopped activity reports completion once it starts again.
        activity.onStop();
        // Play pressed while the activity is stopped sends no completion yet.
        activity.pregameDialog.playButton.performClick();
        Start.settle();
        assertEquals(0, Engine.calls("nativeStartupComplete").size());
        // onStart delivers the held completion at once, without another settle, and exactly once.
        activity.onStart();
        assertEquals(Arrays.asList("nativeStartupComplete(2, true, true, false)"), Engine.calls("nativeStartupComplete"));
    }

    @Test
    public void aFailingTaskReportsError()
    {
        MainActivity activity = startup(false, false, false, false, false);
        ((LinkedList<Runnable>) activity.startupTasks).addFirst(() -> { throw new IllegalStateException(); });
        // The task put first throws. Startup then completes with -1 as its first argument and does
        // not stall.
        activity.runNextStartupTask();
        Start.settle();
        assertEquals(Arrays.asList("nativeStartupComplete(-1, false, true, false)"), Engine.calls("nativeStartupComplete"));
    }

    @Test
    public void anUnreachableLicenceServiceAsksToRetry()
    {
        MainActivity activity = Start.launch();
        // The licensing component is bound to no service, so the licence check cannot reach it and
        // offers a retry.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("c.d.a.b.a", c.d.a.b.a.LicensingServer.class.getName()), null);
        activity.onStartupDialog(false, false, false, false, false);
        Start.settle();
        String retry = activity.getString(R.string.RemoteResources_CheckInternetConnection);
        assertTrue(top(activity).contains(retry));
        // Continue runs the check again. It fails again, the same message returns, and startup has
        // still not completed.
        click(activity.getString(R.string.GenericUI_Continue));
        assertTrue(top(activity).contains(retry));
        assertEquals(2, activity.gameServices.client.retryCount);
        assertEquals(0, Engine.calls("nativeStartupComplete").size());
    }

    @Test
    public void missingDataFileAsksForWriteAccessThenChecksTheLicence()
    {
        // An external directory without the data file makes launch ask for write access with
        // request code 2, and the files stay unverified.
        ShadowEnvironment.addExternalDir("external");
        MainActivity activity = Start.launch();
        assertFalse(activity.isDataFilesVerified());
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Once granted, the licence check runs and, having no connection, shows the no-connection
        // message.
        grant(activity, 2, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String noConnection = activity.getString(R.string.RemoteResources_NoInternetConnection);
        assertTrue(top(activity).contains(noConnection));
        Dialog first = ShadowDialog.getLatestDialog();
        // Continue closes that dialog and a new one with the same message appears, so the check
        // was retried.
        click(activity.getString(R.string.GenericUI_Continue));
        assertFalse(first.isShowing());
        assertTrue(top(activity).contains(noConnection));
    }

    @Test
    public void unreadableDataFileAsksForReadAccessAndChecksAgain() throws Exception
    {
        // The main data file, which the app looks for under the external directory.
        File obb = new File(ShadowEnvironment.addExternalDir("external"), "Android/obb/com.belrebex.xcom2_android/main.1.com.belrebex.xcom2_android.obb");
        obb.getParentFile().mkdirs();
        // A link to nothing cannot be read, also by root.
        Files.createSymbolicLink(obb.toPath(), new File(obb.getParentFile(), "gone").toPath());
        // With the file unreadable, launch asks for read access with request code 1.
        MainActivity activity = Start.launch();
        assertFalse(activity.isDataFilesVerified());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Replacing the link with a real empty file before granting lets the check that follows
        // the grant pass.
        obb.delete();
        obb.createNewFile();
        grant(activity, 1, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(activity.isDataFilesVerified());
    }

    @Test
    public void restartAppFinishesTheTaskAndStartsTheLaunchIntent()
    {
        MainActivity activity = Start.launch();
        // restartApp ends with System.exit(0), which would end the test run: stop it there.
        System.setSecurityManager(new SecurityManager()
        {
            // Every permission is allowed, so only exiting is refused.
            @Override
            public void checkPermission(java.security.Permission permission)
            {
            }

            @Override
            public void checkExit(int status)
            {
                // The throw stops System.exit and carries the status out to the catch below.
                throw new SecurityException("exit " + status);
            }
        });
        String exit = null;
        try
        {
            activity.restartApp();
        }
        catch (SecurityException e)
        {
            exit = e.getMessage();
        }
        finally
        {
            // Removed in finally, so later tests run without it even if restartApp throws
            // something else.
            System.setSecurityManager(null);
        }
        assertEquals("exit 0", exit);
        // Before exiting, the activity finished and started the package's launch intent.
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent(), started.getComponent());
    }
}
