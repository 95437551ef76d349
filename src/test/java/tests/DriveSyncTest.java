/*
 * Runs the cloud-save sync end to end under Robolectric and compares save files on the device with
 * files in a temporary folder that holds the drive's contents. Each test launches the activity,
 * then signs in with chosen scopes, then lets the sync backend's executor and the main looper
 * drain, and must keep that order. Sign-in answers the activity-for-result requests that the
 * launch left pending. settle only returns once queued backend work and its main-thread follow-ups
 * have run. Engine.calls is shared static state that each launch clears, so startup checks see
 * only the latest launch.
 */
package tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.sync.SyncManager;
import app.sync.TaskExecutor;
import app.sync.cloud.CloudStorage;
import app.sync.cloud.DriveStorage;

import c.d.b.b.a.DriveServer;

import com.belrebex.framework.Utilities;
import com.belrebex.xcom2_android.MainActivity;
import com.belrebex.xcom2_android.R;
import com.google.android.gms.auth.api.Auth;

import engine.Engine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import start.Start;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest
{
    /**
     * Relative to the external files dir; save(), the etag checks and the hand-made sync entry all
     * build local save paths from this prefix.
     */
    static final String SAVES = "feral_app_support/VFS/Local/my games/XCOM2 War of the Chosen/XComGame/SaveData/";
    /**
     * The second scope granted at sign-in next to DriveStorage.SCOPE; the offline case signs in
     * with this one alone.
     */
    static final String GAMES = c.d.a.a.e.c_2.d.getScopeUri();

    /**
     * A new folder per test, so drive contents never carry over from one test to the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void drive() throws Exception
    {
        // Every test starts with an empty drive; the offline case later deletes this folder and
        // checks that nothing recreates it.
        DriveServer.directory = tmp.newFolder();
    }

    static MainActivity launch()
    {
        return launch(true);
    }

    /**
     * Starts the app and goes on behind the refused licence to the sign-in screen; sync is the
     * engine's cloud-save setting.
     */
    static MainActivity launch(boolean sync)
    {
        // Cleared first so the startup-complete checks count only calls made after this launch.
        Engine.calls.clear();
        MainActivity a = Start.launch();
        // The fourth argument carries the cloud-save setting; the other flags are the same for
        // every launch.
        a.onStartupDialog(false, false, false, sync, true);
        Start.settle();
        // Moves startup on to the step that opens the sign-in request, which signIn then answers.
        a.runNextStartupTask();
        Start.settle();
        return a;
    }

    /** Picks an account with these scopes on the sign-in screen; refuses a later drive request. */
    static void signIn(MainActivity a, String... scopes)
    {
        Intent data = new Intent().putExtra("email", "u@x.org").putExtra("serverAuthCode", "c").putExtra("scopes", scopes);
        // Drains every request for a result and settles after each answer, so a request raised by
        // an answer is seen too; codes of 1000 or below are left alone, 1001 gets OK with the
        // account data, and any higher code gets CANCELED.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; Start.settle())
            if (r.requestCode > 1000)
                Auth.answer(a, r.intent, r.requestCode == 1001 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /**
     * The usual launch: cloud saves on, both scopes granted and the sync fully drained.
     */
    static MainActivity start() throws Exception
    {
        MainActivity a = launch();
        signIn(a, DriveStorage.SCOPE, GAMES);
        settle(a);
        return a;
    }

    static void settle(MainActivity a) throws Exception
    {
        // Forty waited-on empty tasks let chained backend work advance one step at a time; at i =
        // 19 and i = 39 the main looper is drained too, so work posted to the UI can queue more
        // backend tasks.
        for (int i = 0; i < 40; i++)
        {
            a.driveSync.backend.executor.submit(() -> {}).get();
            if (i % 20 == 19)
                Start.settle();
        }
    }

    static File save(Activity a, String name, String text) throws Exception
    {
        // With null text the file is only located, not written; tests use this to check existence
        // or to read a restored save.
        File f = new File(a.getExternalFilesDir(null), SAVES + name);
        if (text != null)
        {
            // SAVES nests several directories deep, so they must exist before the write.
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), text.getBytes());
        }
        return f;
    }

    static String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()));
    }

    static File remote(Activity a, String name)
    {
        // The remote copy sits under the package name and SaveData in the drive folder, named like
        // the save with no .zip suffix.
        return new File(DriveServer.directory, a.getPackageName() + "/SaveData/" + name);
    }

    /** A fresh install: empty files and external dirs, the drive as it is. */
    static void wipe(Activity a)
    {
        // Only the app's own directories are emptied, which gives a later launch a device with no
        // saves and a drive that still has them.
        for (File dir : new File[] {a.getFilesDir(), a.getExternalFilesDir(null)})
            for (File f : dir.listFiles())
                Utilities.Files.deleteRecursive(f);
    }

    static boolean click(View v, String text)
    {
        // Depth-first search; the first button whose label equals text is clicked, and its
        // performClick result ends the search.
        if (v instanceof Button && text.equals(((Button) v).getText().toString()))
            return v.performClick();
        // A view that is not a group skips the loop and falls through to false.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (click(((ViewGroup) v).getChildAt(i), text))
                return true;
        return false;
    }

    static void click(String text)
    {
        boolean clicked = false;
        // Tries every dialog still showing, since the button may be in any of them; the assert
        // fails with the missing label as its message.
        for (Dialog d : ShadowDialog.getShownDialogs())
            clicked |= d.isShowing() && click(d.getWindow().getDecorView(), text);
        assertTrue(text, clicked);
        Start.settle();
    }

    /** Whether the conflict dialog is on screen. */
    static boolean asks(Activity a)
    {
        // The screen dump wraps button labels in angle brackets, so a bracketed Sync label means
        // that button is shown.
        return Start.screen(a).toString().contains("<" + a.getString(R.string.GenericUI_GoogleDriveFileDeletion_SyncButton) + ">");
    }

    static void assertStartedOnce()
    {
        // The whole list must match: its first call must be nativeStartupComplete with 2 as the
        // first argument, and an empty list fails.
        assertTrue(Engine.calls("nativeStartupComplete").toString().matches("\\[nativeStartupComplete\\(2,[^\\]]*]"));
    }

    @Test
    public void backupUploadsNewAndChangedSavesOnly() throws Exception
    {
        MainActivity a = start();
        save(a, "slot1", "one");
        a.asyncDriveBackup(true);
        settle(a);
        // The archive the backup builds from the save; the remote file must equal it byte for
        // byte.
        File zip = new File(a.getFilesDir(), "feral_drive/SaveData/slot1.zip");
        byte[] first = Files.readAllBytes(zip.toPath());
        assertArrayEquals(first, Files.readAllBytes(remote(a, "slot1").toPath()));

        save(a, "slot1", "two");
        // Saving instance state also starts a backup, and because the save changed, the archive is
        // rebuilt and uploaded.
        a.onSaveInstanceState(new Bundle());
        settle(a);
        assertFalse(Arrays.equals(first, Files.readAllBytes(zip.toPath())));
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(remote(a, "slot1").toPath()));

        // Marks the remote copy; since the save has not changed, neither trigger uploads again and
        // the time stays at 1000.
        remote(a, "slot1").setLastModified(1000);
        a.onSaveInstanceState(new Bundle());
        a.asyncDriveBackup(true);
        settle(a);
        assertEquals(1000, remote(a, "slot1").lastModified());
    }

    @Test
    public void freshInstallRestoresRemoteSaves() throws Exception
    {
        MainActivity a = start();
        save(a, "slot1", "one");
        a.asyncDriveBackup(true);
        settle(a);
        // An extra remote file with a ~0 suffix; the later restore must remove it and keep slot1.
        Files.write(remote(a, "slot1~0").toPath(), "copy".getBytes());
        wipe(a);

        // With cloud saves turned off nothing is restored or uploaded.
        MainActivity off = launch(false);
        signIn(off, DriveStorage.SCOPE, GAMES);
        settle(off);
        assertFalse(save(off, "slot1", null).exists());
        save(off, "slot2", "two");
        off.asyncDriveBackup(true);
        settle(off);
        assertFalse(remote(off, "slot2").exists());
        wipe(off);

        MainActivity b = start();
        // The restored save holds the text uploaded before the wipe.
        assertEquals("one", read(save(b, "slot1", null)));
        File zip = new File(b.getFilesDir(), "feral_drive/SaveData/slot1.zip");
        // The restore records the archive's hash in a hidden .etag file beside the save.
        assertEquals(Utilities.Files.getHash(zip), read(new File(b.getExternalFilesDir(null), SAVES + ".slot1.etag")));
        assertFalse(remote(b, "slot1~0").exists());
        assertTrue(remote(b, "slot1").exists());
        assertStartedOnce();
    }

    @Test
    public void conflictAsksAndSyncOrKeepDecides() throws Exception
    {
        MainActivity a = start();
        save(a, "slot1", "one");
        a.asyncDriveBackup(true);
        settle(a);
        MainActivity b = a;
        // Two rounds against the same remote save; each time, a different local save must hold
        // startup until a button is pressed: Sync takes the remote text "one", Keep leaves "mine".
        for (int button : new int[] {R.string.GenericUI_GoogleDriveFileDeletion_SyncButton, R.string.GenericUI_iCloudFileDeletion_KeepButton})
        {
            wipe(a);
            save(a, "slot1", "mine");
            b = launch();
            signIn(b, DriveStorage.SCOPE, GAMES);
            settle(b);
            // No startup completion while the question is still open.
            assertEquals(0, Engine.calls("nativeStartupComplete").size());
            assertTrue(asks(b));
            click(b.getString(button));
            settle(b);
            assertEquals(button == R.string.GenericUI_iCloudFileDeletion_KeepButton ? "mine" : "one", read(save(b, "slot1", null)));
            assertStartedOnce();
        }

        // Without a dialog a conflict resolves to Keep.
        SyncManager sync = b.driveSync;
        // A hand-made entry for slot1 with syncMode 0 replays the conflict; restoreFiles(false)
        // runs on the backend executor, as the sync code does, and is expected to leave syncMode
        // at 2 and the local text in place.
        sync.syncMode = 0;
        sync.entries.add(new SyncManager.SyncEntry("feral_drive/SaveData/slot1.zip", SAVES + "slot1", false, null, null));
        sync.backend.executor.submit(() -> sync.restoreFiles(false)).get();
        Start.settle();
        assertEquals(2, sync.syncMode);
        assertEquals("mine", read(save(b, "slot1", null)));
        assertFalse(asks(b));
    }

    @Test
    public void restartKeepsAMatchingArchiveAndMovesTheEtag() throws Exception
    {
        MainActivity a = start();
        save(a, "slot1", "one");
        a.asyncDriveBackup(true);
        settle(a);
        // The etag is moved to a name without the leading dot and the archive's time is set to
        // 1000; the next start must rename it back and leave the matching archive untouched.
        File etag = save(a, ".slot1.etag", null), zip = new File(a.getFilesDir(), "feral_drive/SaveData/slot1.zip");
        assertTrue(etag.renameTo(save(a, "slot1.etag", null)));
        zip.setLastModified(1000);

        MainActivity b = start();
        assertEquals(1000, zip.lastModified());
        assertTrue(etag.exists());
        assertFalse(save(b, "slot1.etag", null).exists());
        assertFalse(asks(b));
        assertStartedOnce();
    }

    @Test
    public void aRootThatCannotOpenEndsTheSync() throws Exception
    {
        // A plain file sits where the drive's SaveData folder would be, so the root cannot be
        // opened as a folder; startup must still complete.
        assertTrue(new File(DriveServer.directory, "com.belrebex.xcom2_android").mkdir());
        assertTrue(new File(DriveServer.directory, "com.belrebex.xcom2_android/SaveData").createNewFile());
        start();
        assertStartedOnce();
    }

    @Test
    public void continuationsRunOnTheBackendExecutor() throws Exception
    {
        CloudStorage drive = start().driveSync.backend;
        // Fails with IOException "x"; the continuation still runs and receives that failed task.
        TaskExecutor.Task<Object> failed = drive.execute(() -> { throw new IOException("x"); });
        TaskExecutor.ContinuationTask<Object, String> next = new TaskExecutor.ContinuationTask<>(drive.executor, failed,
                t -> Thread.currentThread().getName() + " " + t.isSuccessful() + " " + t.getException().getMessage());
        // whenAll succeeds when every task in the list succeeds, even when one is a continuation
        // of a failed task; it fails with the failing task's exception, and an empty list
        // succeeds.
        TaskExecutor.Task<Void> all = drive.whenAll(new ArrayList<>(Arrays.asList(next, drive.execute(() -> 1))));
        TaskExecutor.Task<Void> bad = drive.whenAll(new ArrayList<>(Arrays.asList(drive.execute(() -> { throw new IOException("y"); }))));
        TaskExecutor.Task<Void> none = drive.whenAll(new ArrayList<>());
        // Five waited-on empty tasks let all queued work finish before the results are read.
        for (int i = 0; i < 5; i++)
            drive.executor.submit(() -> {}).get();
        assertEquals("CloudStorage false x", next.getResult());
        assertTrue(all.isSuccessful() && none.isSuccessful());
        assertFalse(bad.isSuccessful());
        assertEquals("y", bad.getException().getMessage());
    }

    @Test
    public void cancelEndsTheSyncOnceAndOfflineSyncsNothing() throws Exception
    {
        MainActivity a = launch();
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the backend executor so the sync cannot move on while Cancel is pressed.
        a.driveSync.backend.executor.submit(() -> { hold.await(); return null; });
        signIn(a, DriveStorage.SCOPE, GAMES);
        click(a.getString(R.string.GenericUI_Cancel));
        // Cancel completes startup right away, without waiting for the held work.
        assertStartedOnce();
        hold.countDown();
        settle(a);
        // Checked again after the held work runs, so the late sync steps must leave the startup
        // record as it was.
        assertStartedOnce();

        wipe(a);
        // Removes the drive folder; with only GAMES granted, the backup must not create it again.
        tmp.delete();
        MainActivity b = launch();
        save(b, "slot1", "one");
        signIn(b, GAMES);
        settle(b);
        b.asyncDriveBackup(true);
        settle(b);
        assertStartedOnce();
        assertFalse(DriveServer.directory.exists());
    }
}
