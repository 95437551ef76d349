/*
 * Drives the pregame dialog that follows startup, under Robolectric, and checks two things: what
 * the dialog shows, read through Start.screen, and what reaches the engine, read through
 * Engine.calls. Each test launches a fresh activity, runs startup past the licence task with
 * pregame, then presses buttons or feeds login results. Start.settle follows every action so
 * queued work has run before the next assertion. The tests cover the Play button with the
 * auto-play toggle, the network login dialog with its progress, retry and logged-on states, and
 * automatic sign-in of a stored user.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ToggleButton;

import app.overlay.ui.NetLoginDialog;
import app.overlay.ui.PregameDialog;

import com.belrebex.xcom2_android.MainActivity;
import com.belrebex.xcom2_android.R;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Start;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PregameTest
{
    /** Passes the refused licence task to reach the pregame dialog. */
    private static PregameDialog pregame(MainActivity a, boolean online)
    {
        // The third flag picks online. The tests show the auto-play toggle starts checked when it
        // is true and unchecked when it is false.
        a.onStartupDialog(false, true, online, false, false);
        Start.settle();
        // Settling after each step lets the refusal and then the pregame dialog actually show, so
        // a.pregameDialog is filled in when it is returned.
        a.runNextStartupTask();
        Start.settle();
        return a.pregameDialog;
    }


    private static String top(MainActivity a)
    {
        List<String> screen = Start.screen(a);
        // Precondition: something must be on screen, otherwise get(-1) throws.
        return screen.get(screen.size() - 1);
    }

    private static int shown(PregameDialog p, int id)
    {
        return p.dialogView.findViewById(id).getVisibility();
    }

    private static NetLoginDialog login(MainActivity a, PregameDialog p)
    {
        // Settling after the click lets the login fragment be added before it is looked up by its
        // tag.
        p.dialogView.findViewById(R.id.btnFeralNetLogin).performClick();
        Start.settle();
        return (NetLoginDialog) a.getFragmentManager().findFragmentByTag("feralnet_login");
    }

    @Test
    public void playStoresTheToggleAndFinishesStartup()
    {
        MainActivity a = Start.launch();
        PregameDialog p = pregame(a, false);
        String title = "PregameDialog: " + a.getString(R.string.XCOM2_GameInfo_AppDisplayName) + " | [LOCALISE] ";
        // Each screen entry reads as dialog name, app name, state and button. Before any
        // updateState, the state is the completed one with Play.
        assertTrue(top(a), top(a).startsWith(title + a.getString(R.string.state_completed) + " | <Play>"));
        // State 3 shows the downloading text with a button whose label starts with Show.
        p.updateState(3);
        Start.settle();
        assertTrue(top(a), top(a).startsWith(title + a.getString(R.string.state_downloading) + " | <Show"));
        p.updateState(5);
        ToggleButton toggle = p.dialogView.findViewById(R.id.btnAutoPlay);
        assertFalse(toggle.isChecked());
        // Neither the state changes nor the toggle reach the engine; completion waits for Play.
        assertEquals(0, Engine.calls("nativeStartupComplete").size());
        toggle.performClick();
        Start.settle();
        // Play closes the dialog and clears a.pregameDialog. It reports completion exactly once,
        // with the second argument true after the toggle was turned on above.
        p.playButton.performClick();
        Start.settle();
        assertNull(a.pregameDialog);
        assertFalse(top(a), top(a).startsWith("PregameDialog"));
        assertEquals(List.of("nativeStartupComplete(2, true, true, false)"), Engine.calls("nativeStartupComplete"));
    }

    @Test
    public void loginSendsTheCredentialsOnceAndShowsTheResult()
    {
        MainActivity a = Start.launch();
        PregameDialog p = pregame(a, true);
        // Online startup starts with auto-play checked and keeps Retry hidden until a login fails.
        assertTrue(((ToggleButton) p.dialogView.findViewById(R.id.btnAutoPlay)).isChecked());
        assertEquals(View.GONE, shown(p, R.id.btnFeralNetRetry));
        NetLoginDialog dialog = login(a, p);
        dialog.emailField.setText("me@example.com");
        // OK stays disabled until both the email and the password hold text.
        assertFalse(dialog.okButton.isEnabled());
        dialog.passwordField.setText("secret");
        assertTrue(dialog.okButton.isEnabled());
        dialog.okButton.performClick();
        Start.settle();
        // The recorded call masks the password, so the check covers the email and shows there was
        // a single login call.
        assertEquals(List.of("nativeFeralNetLogin(me@example.com, ***)"), Engine.calls("nativeFeralNetLogin"));
        // While the login is pending, the progress layout replaces the buttons.
        assertEquals(View.VISIBLE, shown(p, R.id.layoutFeralNetProgress));
        assertEquals(View.GONE, shown(p, R.id.layoutFeralNetButtons));

        // Result 3 brings a Network error dialog with Continue, and shows Retry along with the
        // buttons again.
        a.onFeralNetLoginResult(3, null);
        Start.settle();
        assertEquals(View.VISIBLE, shown(p, R.id.btnFeralNetRetry));
        assertEquals(View.VISIBLE, shown(p, R.id.layoutFeralNetButtons));
        assertTrue(top(a), top(a).endsWith("Network error | <" + a.getString(R.string.GenericUI_Continue) + ">"));

        // A later result 0 on the same dialog signs in: the logged-on layout shows, and both the
        // buttons and the progress are hidden.
        a.onFeralNetLoginResult(0, null);
        Start.settle();
        assertEquals(View.VISIBLE, shown(p, R.id.layoutFeralNetLoggedOn));
        assertEquals(View.GONE, shown(p, R.id.layoutFeralNetButtons));
        assertEquals(View.GONE, shown(p, R.id.layoutFeralNetProgress));
        // Log out reaches the engine once, and the message says it takes effect on the next
        // launch.
        p.dialogView.findViewById(R.id.btnFeralNetLogOut).performClick();
        Start.settle();
        assertEquals(List.of("nativeFeralNetLogout()"), Engine.calls("nativeFeralNetLogout"));
        assertTrue(top(a), top(a).contains("logged out on the NEXT launch"));
    }

    @Test
    public void storedLoginSignsInAutomaticallyAndPrefillsTheNextLogin()
    {
        MainActivity a = Start.launch();
        // Set before startup, a stored user makes the dialog start a login on its own, which shows
        // as progress before any click.
        Engine.loggedInUser = "me@example.com";
        PregameDialog p = pregame(a, false);
        assertEquals(View.VISIBLE, shown(p, R.id.layoutFeralNetProgress));

        // Result 1 shows the incorrect-credentials message and, unlike the network error, offers
        // no Retry.
        a.onFeralNetLoginResult(1, null);
        Start.settle();
        assertEquals(View.VISIBLE, shown(p, R.id.layoutFeralNetButtons));
        assertEquals(View.GONE, shown(p, R.id.btnFeralNetRetry));
        assertTrue(top(a), top(a).contains("Incorrect user credentials | <"));
        // The login dialog opens with the stored email filled in. OK stays disabled because the
        // password is still empty.
        NetLoginDialog dialog = login(a, p);
        assertEquals("me@example.com", dialog.emailField.getText().toString());
        assertFalse(dialog.okButton.isEnabled());
    }
}
