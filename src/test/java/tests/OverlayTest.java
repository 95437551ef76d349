/*
 * Drives the in-game overlay: its slide-in panel and the visibility it reports to the engine, the
 * web tab with its JavaScript bridge, and the settings tab that reads preferences from the engine
 * and sends changes back. Each test opens the overlay through overlay(), which also sets the
 * shared field a, and then acts through method calls and numbered commands. After each step,
 * idle() lets posted work and the slide animations finish before state is checked.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.view.KeyEvent;
import android.webkit.WebView;

import app.overlay.ui.SettingsTabsFragment;

import com.belrebex.framework.Utilities.VariantData;
import com.belrebex.framework.fragments.FeralOverlay;
import com.belrebex.framework.fragments.FeralOverlay_FeralNet;
import com.belrebex.framework.fragments.FeralSettingsScreen;
import com.belrebex.framework.layoutComponents.SeekBarPreference;
import com.belrebex.xcom2_android.MainActivity;
import com.belrebex.xcom2_android.R;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Start;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest
{
    private MainActivity a;

    /**
     * Starts the app up to the refused licence check; the engine sends the web tab a URL, if
     * given, then asks for the overlay. Each test first resets the engine stand-in, whose state
     * survives earlier tests.
     */
    private FeralOverlay overlay(String url)
    {
        a = Start.launch();
        a.onStartupDialog(false, true, false, false, false);
        Start.settle();
        if (url != null)
        {
            // Command 101 to tab 0 hands the web tab a URL; command 100 reads it back later.
            a.overlay.sendCommand(0, 101, url);
        }
        return a.getFeralOverlay();
    }

    /** Lets the slide animations finish. */
    private static void idle()
    {
        Start.settle();
        // Pending work runs first, then the clock moves one second so delayed animation frames run
        // as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static VariantData value(int type, int i, float f, String s)
    {
        // The type selects which field is meant; these tests pair 0 with int, 1 with float and 2
        // with string.
        VariantData v = new VariantData(type);
        v.mInt = i;
        v.mFloat = f;
        v.mString = s;
        return v;
    }

    private static Preference pref(SettingsTabsFragment tab, String key)
    {
        // Searches only the selected entry's screen, so keys on other entries come back null.
        return tab.entries.get(tab.selectedIndex).screen.findPreference(key);
    }

    @Test
    public void overlayOpensAndClosesTellingNative()
    {
        FeralOverlay o = overlay(null);
        assertSame(o, a.getFeralOverlay());
        idle();
        o.animateOpen(true);
        idle();
        assertTrue(o.visible);
        o.animateOpen(false);
        idle();
        assertFalse(o.visible);
        assertEquals(List.of("nativeOverlayUpdated(true)", "nativeOverlayUpdated(false)"), Engine.calls("nativeOverlayUpdated"));

        int w = o.screenWidth;
        // A drag to a quarter of the width leaves the panel the rest of the width off to the left:
        // with w = 1000, translation is 250 - 1000 = -750.
        o.animatePosition(w / 4);
        idle();
        assertTrue(o.visible);
        assertEquals(w / 4 - w, o.overlayView.getTranslationX(), 0.5f);
        // Released one pixel short of half width the panel closes; released at exactly w / 2 it
        // opens fully.
        o.animatePositionEnd(w / 2 - 1);
        idle();
        assertFalse(o.visible);
        o.animatePosition(w / 4);
        o.animatePositionEnd(w / 2);
        idle();
        assertTrue(o.opened && o.visible);
        assertEquals(0f, o.overlayView.getTranslationX(), 0f);
        // A drag started while the close slides stops the slide.
        o.animateOpen(false);
        o.animatePosition(w / 4);
        idle();
        assertTrue(o.visible);
        assertEquals(w / 4 - w, o.overlayView.getTranslationX(), 0.5f);
        // Back on the overlay's dialog closes it like the close button.
        o.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(o.visible);

        o.showTab(1);
        idle();
        assertTrue(o.visible);
        assertEquals(a.getString(R.string.GenericUI_MenuTitleOptions), o.titleView.getText().toString());
        o.overlayView.findViewById(R.id.btnClose).performClick();
        idle();
        assertFalse(o.visible);
        // A command the overlay does not handle returns null.
        assertNull(o.sendCommand(7, 100, null));
    }

    @Test
    public void webTabLoadsUrlsAndReachesTheEngine()
    {
        FeralOverlay o = overlay("http://127.0.0.1/start");
        idle();
        FeralOverlay_FeralNet web = (FeralOverlay_FeralNet) o.getTab(0);
        // The URL is only held; nothing loads until the tab is shown.
        assertNull(shadowOf(web.webView).getLastLoadedUrl());
        o.showTab(0);
        idle();
        assertEquals(a.getString(R.string.FeralNetUI_PublicName), o.titleView.getText().toString());
        assertEquals("http://127.0.0.1/start", o.sendCommand(0, 100, null));
        o.sendCommand(0, 101, "http://127.0.0.1/next");
        idle();
        assertEquals("http://127.0.0.1/next", shadowOf(web.webView).getLastLoadedUrl());
        // Shown again, the tab's new view gets the page and the bridge.
        o.showTab(1);
        idle();
        o.showTab(0);
        idle();
        o.sendCommand(0, 101, "http://127.0.0.1/back");
        idle();
        WebView shown = web.getView().findViewById(R.id.webView);
        assertEquals("http://127.0.0.1/back", shadowOf(shown).getLastLoadedUrl());
        // After being shown again, the tab's field points to the new view's WebView.
        assertSame(shown, web.webView);

        FeralOverlay_FeralNet.WebViewInterface feral = (FeralOverlay_FeralNet.WebViewInterface) shadowOf(web.webView).getJavascriptInterface("feral");
        assertEquals("success", feral.registerProperty("page", "name", "one"));
        assertEquals("success", feral.setPropertyValue("page", "name", "two"));
        assertEquals("two", feral.getPropertyValue("page", "name"));
        // Values set through the bridge reach the engine keyed as page/name.
        assertEquals("two", Engine.properties.get("page/name"));
        // Setting the HideOverlay property closes the overlay.
        feral.setPropertyValue("HideOverlay", "", "");
        idle();
        assertFalse(o.visible);

        web.getView().findViewById(R.id.btnFeralNetLogOut).performClick();
        idle();
        assertEquals(List.of("nativeFeralNetLogout()"), Engine.calls("nativeFeralNetLogout"));
        List<String> screen = Start.screen(a);
        // Logout also puts a notice last on screen.
        assertTrue(screen.toString(), screen.get(screen.size() - 1).contains("logged out on the NEXT launch"));
    }

    @Test
    public void settingsLoadFromAndSaveChangesToTheEngine()
    {
        Engine.releaseBuild = false;
        // Seeded before the overlay starts, because the settings are read from the engine when the
        // tab is built.
        Engine.preferences.put("PreferenceLanguage", value(2, 0, 0, "de_DE"));
        Engine.preferences.put("UseGoogleSignIn", value(0, 1, 0, null));
        Engine.preferences.put("CommandLineText", value(2, 0, 0, "-log"));
        Engine.preferences.put("FrameRateLimit", value(0, 30, 0, null));
        Engine.preferences.put("ResolutionScale", value(1, 0, 0.5f, null));
        // Asked for before the overlay has started, Options is shown once it starts.
        FeralOverlay o = overlay(null);
        o.showTab(1);
        idle();
        SettingsTabsFragment tab = (SettingsTabsFragment) o.getTab(1);
        assertEquals(a.getString(R.string.GenericUI_MenuTitleOptions), o.titleView.getText().toString());
        assertEquals(1, tab.settingsList.getExpandableListAdapter().getGroupCount());
        assertTrue(tab.settingsList.isGroupExpanded(0));
        assertEquals(5, tab.settingsList.getCount());
        assertEquals(1, tab.selectedIndex);
        assertTrue(((TwoStatePreference) pref(tab, "UseGoogleSignIn")).isChecked());

        // The language summary follows each choice, also after the tab was shown again.
        o.showTab(0);
        idle();
        o.showTab(1);
        idle();
        ListPreference language = (ListPreference) pref(tab, "PreferenceLanguage");
        assertEquals("Deutsch", language.getSummary());
        // The listener runs before setValue, as on a real change, so the summary follows the
        // choice and the locale is written to the preferences.
        language.getOnPreferenceChangeListener().onPreferenceChange(language, "fr_FR");
        language.setValue("fr_FR");
        assertEquals("Français", language.getSummary());
        assertEquals("fr_FR", a.getPreferences().getString("_locale", null));

        // Sent while another tab is shown, 200 shows Options with the tagged entry's screen.
        o.showTab(0);
        idle();
        // Command 200 to tab 1 switches to Options and selects the entry tagged xpacs, here index
        // 3.
        o.sendCommand(1, 200, "xpacs");
        idle();
        assertEquals(a.getString(R.string.GenericUI_MenuTitleOptions), o.titleView.getText().toString());
        assertEquals(3, tab.selectedIndex);
        assertSame(tab.entries.get(3).screen, tab.getChildFragmentManager().findFragmentById(R.id.settingsScreen));
        // The language change was sent at once, as the first preference save.
        assertEquals("nativeSetPreferenceValues([PreferenceLanguage], [fr_FR], true)", Engine.calls("nativeSetPreferenceValues").get(0));

        tab.selectEntry(4);
        idle();
        EditTextPreference commandLine = (EditTextPreference) pref(tab, "CommandLineText");
        assertEquals("Current: -log", commandLine.getSummary());
        assertEquals("30", ((EditTextPreference) pref(tab, "FrameRateLimit")).getText());
        assertEquals(0.5f, ((SeekBarPreference) pref(tab, "ResolutionScale")).value, 0f);
        assertNull(pref(tab, "ShowDiagnostics"));
        // This command-line value also sets a boolean preference of the same name.
        commandLine.getOnPreferenceChangeListener().onPreferenceChange(commandLine, "feralinternal");
        assertTrue(a.getPreferences().getBoolean("feralinternal", false));
        Preference restart = pref(tab, "ReducedGraphics");
        // This change and the command line are held and then sent together when the overlay
        // closes, as one call with both keys.
        restart.getOnPreferenceChangeListener().onPreferenceChange(restart, true);
        o.animateOpen(false);
        idle();
        List<String> saved = Engine.calls("nativeSetPreferenceValues");
        assertEquals(2, saved.size());
        assertTrue(saved.get(1), saved.get(1).matches("nativeSetPreferenceValues\\(\\[\\w+, \\w+\\], \\[\\w+, \\w+\\], true\\)"));
        assertTrue(saved.get(1), saved.get(1).contains("CommandLineText") && saved.get(1).contains("feralinternal"));

        // An entry without preferences shows and hides with the overlay.
        a.showOptionsItem(false, R.string.GenericUI_MenuTitleGeneral, 0, null);
        o.showTab(0);
        idle();
        o.showTab(1);
        idle();
        // The last entry is the one just added without preferences.
        tab.selectEntry(tab.entries.size() - 1);
        idle();
        o.animateOpen(false);
        idle();
        o.animateOpen(true);
        idle();
        assertTrue(o.visible);
    }
}
