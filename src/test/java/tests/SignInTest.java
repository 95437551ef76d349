/*
 * Checks the Google sign-in step of startup and the Drive access that comes after it.
 * StartChainTest.startup runs startup up to the licence refusal. signInScreen then runs the next
 * task and catches the sign-in screen, started for result 1001, and answer returns an account or a
 * cancel through Auth.answer. Drive access comes either as a second screen with request 1002 or,
 * when a player is created, as a yes/no question first. Each test checks the UseDriveSaveSync
 * preference and the engine calls, and the last test covers turning sign-in off and destroying the
 * activity.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tests.StartChainTest.click;
import static tests.StartChainTest.startup;
import static tests.StartChainTest.top;

import android.app.Activity;
import android.content.Intent;

import c.d.a.a.a.e.d.d.q;
import c.d.b.b.a.DriveServer;

import com.belrebex.xcom2_android.MainActivity;
import com.belrebex.xcom2_android.R;
import com.google.android.gms.auth.api.Auth;

import engine.Engine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import start.Start;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    /**
     * A new folder for each test. It becomes DriveServer.directory, so Drive backups go somewhere
     * that is discarded afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Scopes listed on the returned account. Without GAMES the player connects with an empty id,
     * and Drive access depends on DRIVE being granted.
     */
    static final String GAMES = "https://www.googleapis.com/auth/games_lite";
    static final String DRIVE = "https://www.googleapis.com/auth/drive.file";

    /** The account the user picks on the sign-in screen. */
    static Intent account(String... scopes)
    {
        // The activity reads these extras back as the signed-in account. Id 7 shows up in the
        // engine call as player-7.
        return new Intent().putExtra("email", "player@example.com").putExtra("id", "7")
                .putExtra("serverAuthCode", "code").putExtra("scopes", scopes);
    }

    /** Runs startup on from the licence refusal to the sign-in screen (request 1001). */
    static ShadowActivity.IntentForResult signInScreen(MainActivity activity)
    {
        // Expects startup to be stopped at the licence refusal already; the next task is the one
        // that opens sign-in.
        activity.runNextStartupTask();
        Start.settle();
        return answered(activity, 1001);
    }

    static ShadowActivity.IntentForResult answered(MainActivity activity, int requestCode)
    {
        // Each call consumes the next activity started for a result and fails if its request code
        // differs. Calls must therefore follow the order in which screens open.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, screen.requestCode);
        return screen;
    }

    static void answer(MainActivity activity, ShadowActivity.IntentForResult screen, int result, Intent data)
    {
        // Returns the result to the activity as the sign-in screen would, then settles so the
        // callbacks it queues have run.
        Auth.answer(activity, screen.intent, result, data);
        Start.settle();
    }

    @Test
    public void interactiveSignInConnectsThePlayerAndAsksForDriveAccess()
    {
        // Sync and sign-in are on, and no player is created, so Drive access comes as a second
        // screen instead of a question.
        MainActivity activity = startup(false, false, false, true, true);
        answer(activity, signInScreen(activity), Activity.RESULT_OK, account(GAMES));
        // The connected id is player- followed by the account id.
        assertEquals(Arrays.asList("nativeGooglePlayConnected(player-7)"), Engine.calls("nativeGooglePlayConnected"));

        // With only the games scope granted, startup asks for Drive on screen 1002 and holds
        // completion until that screen is answered.
        ShadowActivity.IntentForResult screen = answered(activity, 1002);
        assertTrue(Arrays.asList(screen.intent.getStringArrayExtra("scopes")).contains(DRIVE));
        assertEquals(0, Engine.calls("nativeStartupComplete").size());
        // Cancelling that screen turns save sync off both in the preferences and in the engine;
        // only then does startup complete.
        answer(activity, screen, Activity.RESULT_CANCELED, null);
        assertFalse(activity.getPreferences().getBoolean("UseDriveSaveSync", true));
        assertEquals(Arrays.asList("nativeSetGoogleDriveEnabled(false)"), Engine.calls("nativeSetGoogleDriveEnabled"));
        assertEquals(Arrays.asList("nativeStartupComplete(2, false, true, false)"), Engine.calls("nativeStartupComplete"));
    }

    @Test
    public void anAccountWithoutTheGamesScopeConnectsWithAnEmptyId()
    {
        MainActivity activity = startup(false, false, false, false, true);
        // With an account holding only DRIVE, the engine gets an empty id, and startup still
        // completes exactly once.
        answer(activity, signInScreen(activity), Activity.RESULT_OK, account(DRIVE));
        assertEquals(Arrays.asList("nativeGooglePlayConnected()"), Engine.calls("nativeGooglePlayConnected"));
        assertEquals(1, Engine.calls("nativeStartupComplete").size());
    }

    @Test
    public void aSignInWithoutAccountShowsTheFailureAndStartupGoesOn()
    {
        MainActivity activity = startup(false, false, false, true, true);
        // A cancelled sign-in shows the failure body and connects nobody, yet startup still
        // completes, with its last argument true.
        answer(activity, signInScreen(activity), Activity.RESULT_CANCELED, new Intent());
        assertTrue(top(activity).contains(activity.getString(R.string.GenericUI_GooglePlayAccountSignInFailure_Body)));
        assertEquals(Collections.emptyList(), Engine.calls("nativeGooglePlayConnected"));
        assertEquals(Arrays.asList("nativeStartupComplete(2, false, true, true)"), Engine.calls("nativeStartupComplete"));
    }

    @Test
    public void theDrivePermissionQuestionStoresItsAnswer() throws Exception
    {
        // With a player being created, the Drive question appears as a dialog after sign-in and
        // holds completion back.
        MainActivity activity = startup(true, false, false, true, true);
        answer(activity, signInScreen(activity), Activity.RESULT_OK, account(GAMES, DRIVE));
        assertTrue(top(activity).contains(activity.getString(R.string.GenericUI_GoogleDrivePermissionRequest_Body)));
        assertEquals(0, Engine.calls("nativeStartupComplete").size());
        // No stores false and completes with Drive off, even though the account had granted the
        // Drive scope.
        click(activity.getString(R.string.GenericUI_No));
        assertFalse(activity.getPreferences().getBoolean("UseDriveSaveSync", true));
        assertEquals(Arrays.asList("nativeStartupComplete(2, false, true, false)"), Engine.calls("nativeStartupComplete"));

        // Yes, then Drive granted on the second screen: startup goes on with Drive and saves are
        // backed up.
        DriveServer.directory = tmp.newFolder();
        // Engine.calls keeps the calls of both launches in this test, so this run's completion is
        // entry 1.
        activity = startup(true, false, false, true, true);
        answer(activity, signInScreen(activity), Activity.RESULT_OK, account(GAMES));
        // Yes stores true before the Drive screen opens; granting DRIVE there lets startup
        // complete with its last argument true.
        click(activity.getString(R.string.GenericUI_Yes));
        assertTrue(activity.getPreferences().getBoolean("UseDriveSaveSync", false));
        answer(activity, answered(activity, 1002), Activity.RESULT_OK, account(GAMES, DRIVE));
        // Lets the Drive work started with completion finish before the assertions and the local
        // save that follow.
        DriveSyncTest.settle(activity);
        assertEquals("nativeStartupComplete(2, false, true, true)", Engine.calls("nativeStartupComplete").get(1));
        DriveSyncTest.save(activity, "slot1", "one");
        // After slot1 is written locally, an explicit backup copies it to the remote side under
        // DriveServer.directory.
        activity.asyncDriveBackup(true);
        DriveSyncTest.settle(activity);
        assertTrue(DriveSyncTest.remote(activity, "slot1").exists());
    }

    @Test
    public void signInOffOrDestroySignsOut()
    {
        MainActivity activity = startup(false, false, false, true, true);
        answer(activity, signInScreen(activity), Activity.RESULT_OK, account(GAMES));
        // With the preference off, onCheckGoogleSignIn disconnects the player while the app keeps
        // running.
        activity.getPreferences().edit().putBoolean("UseGoogleSignIn", false).apply();
        activity.onCheckGoogleSignIn();
        assertFalse(activity.googlePlay.isConnected());

        activity = startup(false, false, false, true, true);
        answer(activity, signInScreen(activity), Activity.RESULT_OK, account(GAMES));
        activity.finish();
        // Destroying the activity signs out as well. The only unbound service connection is
        // gameServices.
        activity.onDestroy();
        assertNull(q.b(null).b);
        assertEquals(Arrays.asList(activity.gameServices), shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections());
    }
}
