/*
 * Keeps app save data mirrored between folders in external storage, zip archives in internal
 * storage, and a cloud folder. Roots registered with addRoot are turned into SyncEntry objects by
 * scanBackups and by remote listings, both through queueEntry. syncItem zips an external file or
 * folder into a .tmp archive, then either commits it locally or uploads it. startSync opens the
 * app-wide session folder, then each root's folder, lists remote files and downloads those whose
 * hash differs from the local archive. restoreFiles then unzips the archives back to external
 * storage, using .etag files that hold archive hashes to detect conflicts; a conflict dialog feeds
 * its choice into finishSync. These steps share session, syncMode, conflictFound, changed,
 * finished and syncStarted, and a root's folder can only be opened after the session folder is
 * open.
 */
package app.sync;

import android.app.Activity;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.Utilities;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.xcom2_android.R;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.FileContent;

import app.sync.cloud.CloudStorage;
import app.sync.cloud.DriveStorage;
import app.sync.cloud.UploadTask;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class SyncManager implements FeralCommonDialog.DialogCallback
{
    // set once a root has been added
    public boolean configured;
    /**
     * Told through onDriveSyncFinished, with the current changed flag, whenever a sync pass ends,
     * fails to start or cannot open its folders.
     */
    public final Listener listener;
    public final Activity activity;
    /**
     * entries holds every queued SyncEntry; syncItem addresses it by index, and startSync and
     * restoreFiles walk it in order.
     */
    public final List<SyncEntry> entries, staged;
    /**
     * Entries for files that have an .etag marker in a root folder but no matching file;
     * scanBackups fills this list.
     */
    public final List<SyncEntry> deferred;

    public final String packageName;
    /**
     * Keyed by the root's relative path rather than its id, so adding a second root with the same
     * path replaces the first.
     */
    public final Map<String, SyncRoot> roots;
    
    /**
     * Null when the constructor's backend type is not 0, 1 or 2.
     */
    public final CloudStorage backend;
    /**
     * App-wide cloud folder named after the package; openSession assigns it only when opening
     * succeeded, and root folders are opened inside it.
     */
    public CloudStorage.Folder session;
    /**
     * Set when any remote file is found or restoreFiles handles an entry that has a local archive;
     * passed to the listener at the end.
     */
    public boolean changed;
    /**
     * 0 asks the user on conflicts, 1 replaces the external copy from the archive, 2 keeps the
     * external copy; finishSync sets it.
     */
    public int syncMode;
    public boolean conflictFound;
    /**
     * Read under LOCK by the dialog choice and checked by restoreFiles and the post-listing
     * continuation before they act.
     */
    public volatile boolean finished;
    /**
     * Set the first time finishSync launches startSync, so later finishSync calls notify the
     * listener instead of starting again.
     */
    public boolean syncStarted;

    /**
     * Static, so it serializes the dialog choice across every SyncManager instance.
     */
    public static final Object LOCK = new Object();

    public interface Listener
    {
        void onDriveSyncFinished(boolean changed);
    }

    /**
     * One file within a root, with its cloud match when known; copyName starts equal to name and
     * becomes the tail of the entry's external path in queueEntry.
     */
    public static class PendingFile {
        public String name;
        public SyncRoot root;
        public String copyName;
        public CloudStorage.RemoteFile remote;
        public PendingFile(String name, SyncRoot root)
        {
            this.name = name;
            this.root = root;
            this.copyName = name;
            this.remote = null;
        }
        public PendingFile(String name, SyncRoot root, CloudStorage.RemoteFile remote)
        {
            this.name = name;
            this.root = root;
            this.copyName = name;
            this.remote = remote;
        }
    }
    /**
     * A synced folder: path names its cloud folder inside the session, dir is its local folder,
     * and session is its opened cloud folder, null until opened.
     */
    public static class SyncRoot {
        public String id;
        public String path;
        public File dir;
        public CloudStorage.Folder session;
        public SyncRoot(String id, String path, File rootDir)
        {
            this.id = id;
            this.path = path;
            // With addRoot passing the external files dir, id "xcom" gives <external
            // files>/feral_app_support/xcom.
            this.dir = new File(rootDir, "feral_app_support/" + id);
            session = null;
        }
    }
    /**
     * localPath is relative to the internal files dir and names the zip archive; externalPath is
     * relative to the external files dir. keepExternal picks whether restores unzip into the
     * external path itself or its parent, and whether an external directory is left in place
     * before a restore.
     */
    public static class SyncEntry
    {
        public String localPath;
        public String externalPath;
        public boolean keepExternal;
        public FileFilter filter;
        public PendingFile file;
        public SyncEntry(String localPath, String externalPath, boolean keepExternal, FileFilter filter, PendingFile file)
        {
            this.localPath = localPath;
            this.externalPath = externalPath;
            this.keepExternal = keepExternal;
            this.filter = null;
            this.file = file;
        }
    }
    
    /**
     * The activity must be a FeralGameActivity because of the cast below; the backend type only
     * chooses whether a backend exists.
     */
    public SyncManager(final Activity activity, final Listener listener, int backendType)
    {
        this.activity = activity;
        this.listener = listener;

        staged = new ArrayList<>(2);
        entries = new ArrayList<>(2);
        deferred = new ArrayList<>(2);
        roots = new HashMap<>(2);

        packageName = activity.getPackageName();
        session = null;

        // Throws ClassCastException for any other Activity subclass.
        FeralGameActivity fga = (FeralGameActivity) activity;

        // set up our remote backend
        switch (backendType)
        {
            // All three accepted types get the same Drive-backed storage.
            case 0:
            case 1:
            case 2:
                backend = new DriveStorage(fga);
                break;
            default:
                backend = null;
                break;
        }
        conflictFound = false;
        syncMode = 0;

        // ensure that our root exists
        new File(activity.getFilesDir(), "feral_backup").mkdirs();
    }

    // called when the user picks a sync mode in the conflict dialog;
    // the choice is committed on the backend's executor
    @Override
    public boolean onDialogButton(FeralCommonDialog dialog, int button, int value, Object[] components)
    {
        // Value 1 selects mode 1; every other value selects mode 2. The check under LOCK keeps a
        // choice from being applied once finished is set.
        Runnable choice = () -> {
                synchronized(LOCK) {
                    if(!finished)
                        finishSync(value != 1 ? 2 : 1);
                }
            };
        // The choice runs on the backend's executor rather than the dialog's thread; the callback
        // returns false for every button.
        TaskExecutor runner = new TaskExecutor(backend.executor);
        TaskExecutor.RunnableTask task = new TaskExecutor.RunnableTask(runner.executor, choice);
        runner.executor.submit(task);

        return false;
    }

    // scan the local roots: queue their files for syncing and defer entries
    // whose local file has been removed
    public final void scanBackups()
    {
        // Order follows the HashMap, so roots are visited in no fixed order.
        for(SyncRoot root : roots.values())
        {
            String[] list = root.dir.list();
            // A root whose folder does not exist yet lists as null and is skipped.
            if(list == null)
                continue;

            for(String fileName: list)
            {
                if(fileName.endsWith(".etag"))
                {
                    // this is an .etag file with no matching local file; enqueue an entry for restoring
                    String localName = fileName.endsWith(".etag") ?
                                       fileName.substring(fileName.startsWith(".") ? 1 : 0, fileName.length() - 5) :
                                       fileName;
                    // The name loses ".etag" and one leading dot, so both ".slot1.etag" and
                    // "slot1.etag" map to "slot1".
                    File localFile = new File(root.dir, localName);
                    if(!localFile.exists())
                    {
                        // Builds the same paths queueEntry would, but the entry goes to deferred,
                        // not entries.
                        PendingFile staging = new PendingFile(localFile.getName(), root);
                        SyncEntry entry = new SyncEntry(("feral_drive/" + staging.root.path + "/" + staging.name + ".zip"),
                                                        "feral_app_support/" + staging.root.id + "/" +
                                                        staging.copyName, false, null, staging);
                        deferred.add(entry);
                        // Deleting the marker keeps the next scan from deferring the same file
                        // again.
                        new File(root.dir, fileName).delete();
                    }
                    continue;
                }

                File localFile = new File(root.dir, fileName);
                // Subfolders of a root are not queued; only its direct plain files are.
                if(localFile.isDirectory())
                    continue;

                // queueEntry does not check for an existing entry, so scanning twice appends a
                // second entry for each file.
                queueEntry(new PendingFile(fileName, root));
            }
        }
    }

    /**
     * restore and forceUpload only matter once an archive exists: together they decide between
     * committing locally and uploading. Nothing happens when the external path is missing or holds
     * no usable files.
     */
    public final void syncItem(boolean restore, int index, boolean forceUpload)
    {
        final SyncEntry entry = entries.get(index);
        // externalPath is relative to the external files dir, matching the SyncRoot.dir layout.
        File externalFile = new File(activity.getExternalFilesDir(null), entry.externalPath);
        if(!externalFile.exists())
            return;

        long externalLastModified;
        boolean changed = false;
        String[] list = null;
        boolean directoryMode = externalFile.isDirectory();
        if(directoryMode)
        {
            FileFilter filter = entry.filter;
            ArrayList<String> imports = new ArrayList<>();

            String[] localFiles = externalFile.list();
            if(localFiles != null)
            {
                // Walks the tree breadth-first, pushing each child of an accepted directory as a
                // relative path. For example, "a.sav" plus folder "x" holding "y.sav" yield
                // imports ["a.sav", "x/y.sav"]. Hidden files and files rejected by the filter are
                // skipped, and a rejected directory drops its whole subtree.
                Deque<String> contents = new ArrayDeque<>(Arrays.asList(localFiles));
                String localFileName;
                while(!contents.isEmpty())
                {
                    localFileName = contents.remove();
                    File file = new File(externalFile, localFileName);
                    if(!file.isHidden() && (filter == null || filter.accept(file)))
                    {
                        if (file.isDirectory())
                        {
                            String[] directoryFiles = file.list();
                            if (directoryFiles != null)
                            {
                                for (String childName : directoryFiles)
                                {
                                    contents.add(localFileName + "/" + childName);
                                }
                            }
                        } else
                        {
                            imports.add(localFileName);
                        }
                    }
                }
            }

            if(imports.size() > 0)
                list = imports.toArray(new String[0]);
            // In directory mode the timestamp comes from the utility method over the folder
            // instead of the folder's own lastModified.
            externalLastModified = Utilities.Files.getLastModified(externalFile);
        }
        else
        {
            // In single-file mode the path is absolute and no base folder is passed to zipFiles.
            // In directory mode the names are relative to externalFile.
            list = new String[] {externalFile.getAbsolutePath()};
            externalLastModified = externalFile.lastModified();
        }

        // An empty or fully filtered directory produces no archive and no commit.
        if(list == null || list.length <= 0)
            return;

        // if the local file has changed, we need to place it in our changelist as well
        File targetFile = new File(activity.getFilesDir().getPath(), entry.localPath);

        boolean newLocalFile = false;
        // The archive is rebuilt when it is missing or older than the external copy: external
        // modified at 2000 ms against an archive at 1500 ms rebuilds it, while 1500 against 2000
        // reuses the archive.
        if(!targetFile.exists() || externalLastModified > targetFile.lastModified())
        {
            newLocalFile = true;
            File tmpFile = new File(activity.getFilesDir().getPath(), entry.localPath + ".tmp");
            File parent = targetFile.getParentFile();
            // Without a parent folder for the archive the zip cannot be written, so the item is
            // abandoned.
            if(parent == null || (!parent.exists() && !parent.mkdirs()))
            {
                return;
            }

            // A leftover .tmp from an earlier run is removed so zipFiles writes a fresh archive.
            if(tmpFile.exists())
            {
                tmpFile.delete();
            }

            // compress the entire folder contents into the saves arena
            MessageDigest md;
            String comment;
            try
            {
                // With a digest available the archive gets a null comment and the digest is passed
                // to zipFiles.
                md = MessageDigest.getInstance("MD5");
                comment = null;
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();

                // without a digest, stamp the archive with the current time instead
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                comment = sdf.format(new Date());
                md = null;
            }

            // The archive goes to the .tmp path; commitEntry or uploadEntry later moves it over
            // localPath. Relative names are resolved against externalFile only in directory mode.
            changed = Utilities.Files.zipFiles(tmpFile, list, directoryMode ? externalFile : null, comment, md);

        }
        else
        {
            // An up-to-date archive still counts as changed, so the commit below rewrites the
            // .etag from the existing archive.
            changed = true;
        }

        if(changed)
        {
            // Commits locally when not restoring, when the entry has no PendingFile, or when the
            // archive was reused and no upload is forced; otherwise uploads.
            if(!restore || entry.file == null || (!newLocalFile && !forceUpload))
                commitEntry(entry, true);
            else
                uploadEntry(entry);
        }
    }

    /**
     * Deletes an entry both from the cloud and locally. When prepareEntry has a folder to open,
     * the method reruns after that open completes.
     */
    public final void processEntry(final SyncEntry entry)
    {
        Task<Void> task = prepareEntry(entry);
        if(task != null)
        {
            task.continueWith(task1 -> {
                    SyncRoot root = entry.file.root;
                    // Stopping when the root's folder is still closed keeps a failing open from
                    // recursing without end.
                    if (root != null && root.session == null)
                        return null;

                    if(session != null)
                        processEntry(entry);
                    return null;
                });
        }
        else
        {
            // Entries without a root are looked up at the top of the session folder.
            String rootPath = entry.file.root != null ? entry.file.root.path : "";

            (entry.file.root != null ? entry.file.root.session : session).list(rootPath, entry.file.name)
            .addOnCompleteListener(task12 -> {
                    final ArrayList<CloudStorage.RemoteFile> remoteFiles = task12.getResult();
                    if(!task12.isSuccessful() || remoteFiles == null || remoteFiles.size() <= 0)
                        return;

                    // Only the first remote match is deleted; the local archive goes only after
                    // the listing succeeds with at least one match.
                    remoteFiles.get(0).delete();

                    File localFile = new File(activity.getFilesDir().getPath(), entry.localPath);
                    if(localFile.exists())
                        localFile.delete();
                });
        }
    }
    
    /**
     * The backend must be a DriveStorage because of the cast. The returned task yields null
     * whether or not the folder opened, so callers check session afterwards.
     */
    public final Task<Void> openSession()
    {
        DriveStorage drive = (DriveStorage) backend;
        final CloudStorage.Folder session = drive.new DriveFolder(null, packageName);
        return session.open().continueWith(task -> {
                if(session.isOpen())
                    SyncManager.this.session = session;
                return null;
            });
    }

    /**
     * Yields the opened cloud folder for title inside the session folder, or null when it failed
     * to open. With no session, it opens one first and retries once; if the session is still
     * missing it yields the result of a NoSessionResult task.
     */
    public final Task<CloudStorage.Folder> openRoot(final String title)
    {
        if(session == null)
        {
            // open the app folder first, then retry
            return openSession().continueWithTask(new Continuation()
            {
                @Override
                public Object then(Task task)
                {
                    return session != null ? openRoot(title) : backend.execute(new NoSessionResult(this));
                }
            });
        }

        DriveStorage drive = (DriveStorage) backend;
        final CloudStorage.Folder root = drive.new DriveFolder(session, title);
        return root.open().continueWith(task -> {
                if (root.isOpen()) {
                    return root;
                }
                return null;
            });
    }

    /**
     * Works in up to three calls: one opens the session, one opens the root folders, and one lists
     * and downloads. Each asynchronous step calls startSync again. It returns false only when the
     * backend is disconnected; true means work continues asynchronously.
     */
    public final boolean startSync()
    {
        if(!backend.isConnected())
            return false;

        boolean rootsOpen = false;
        if(session == null)
        {
            openSession().addOnCompleteListener(task -> {
                    // If the session failed to open, or the retry reports a disconnect, the
                    // listener is told here so the caller is not left waiting.
                    if(session == null || !startSync())
                    {
                        if(SyncManager.this.listener != null)
                            SyncManager.this.listener.onDriveSyncFinished(changed);
                    }
                });
        }
        else
        {
            ArrayList<Task<?>> rootTasks = new ArrayList<>();
            
            for(SyncRoot root : roots.values())
            {
                // Roots whose folder is already open are skipped, so the retry only opens what is
                // missing.
                if(root.session != null)
                    continue;

                rootTasks.add(openRoot(root.path).continueWith(new RootSessionContinuation(this, root)));
            }

            if(rootTasks.size() > 0)
            {
                // set a continuation to execute when these finish
                TaskExecutor runner = new TaskExecutor(backend.executor);
                new TaskExecutor.TaskCollector(runner.executor, rootTasks)
                .addOnCompleteListener(task -> {
                        // Any root still without a folder ends the pass with a listener call
                        // instead of another retry, which would otherwise loop.
                        boolean allOpen = true;
                        for(SyncRoot root : roots.values())
                        {
                            if(root.session == null)
                            {
                                allOpen = false;
                                break;
                            }
                        }

                        if(!allOpen || !startSync())
                        {
                            if(SyncManager.this.listener != null)
                                SyncManager.this.listener.onDriveSyncFinished(changed);
                        }
                    });
            }
            else
            {
                // Listing starts only on a call where the session and every root folder were
                // already open.
                rootsOpen = true;
            }
        }

        if(rootsOpen)
        {
            final ArrayList<Task<?>> tasks = new ArrayList<>();
            final ArrayList<Task<?>> downloads = new ArrayList<>();

            // kick off a listing task
            for(final SyncEntry entry : entries)
            {
                // Only entries carrying a PendingFile are matched against the cloud.
                if(entry.file == null)
                    continue;

                // Each entry is looked up by name at the top of the app-wide session folder,
                // whatever its root.
                tasks.add(session.list("", entry.file.name).addOnCompleteListener(task -> {
                            final ArrayList<CloudStorage.RemoteFile> remoteFiles = task.getResult();
                            if(!task.isSuccessful() || remoteFiles == null || remoteFiles.size() <= 0)
                                return;

                            // only notify if a remote file exists
                            changed = true;
                            // The first match becomes the entry's remote file; any further matches
                            // are deleted below.
                            entry.file.remote = remoteFiles.get(0);

                            CloudStorage.RemoteFile remoteFile = remoteFiles.get(0);
                            File localFile = new File(activity.getFilesDir(), entry.localPath);
                            String remoteFileHash = remoteFile.hash;
                            // Downloads when there is no local archive, the remote hash is
                            // unknown, or the hashes differ; equal hashes skip the transfer.
                            if(!localFile.exists() || remoteFileHash == null ||
                               Utilities.Files.getHash(localFile).compareTo(remoteFileHash) != 0)
                            {
                                downloads.add(entry.file.remote.download(new DownloadEntry(SyncManager.this, entry)));
                            }

                            if(remoteFiles.size() > 1)
                            {
                                for(int i = 1; i < remoteFiles.size(); ++i)
                                {
                                    remoteFiles.get(i).delete();
                                }
                            }
                        }));
            }

            // A null name lists every file under the root's path, so remote-only files get entries
            // too.
            for(SyncRoot root : roots.values())
            {
                if(root.session != null)
                {
                    tasks.add(root.session.list(root.path, null)
                              .addOnCompleteListener(task -> {
                                      final ArrayList<CloudStorage.RemoteFile> remoteFiles = task.getResult();
                                      if(task.isSuccessful() && remoteFiles != null)
                                      {
                                          final ArrayList<String> seenFiles = new ArrayList<>();
                                          for(int i = 0; i < remoteFiles.size(); ++i)
                                          {
                                              CloudStorage.RemoteFile remoteFile = remoteFiles.get(i);
                                              // Duplicate names keep the first file listed: for
                                              // remote names ["a", "b", "a"] the third is deleted.
                                              if(seenFiles.contains(remoteFile.name))
                                              {
                                                  remoteFile.delete();
                                                  continue;
                                              }

                                              changed = true;
                                              seenFiles.add(remoteFile.name);
                                              // Queued without checking entries already present,
                                              // so a file found both by scanBackups and here has
                                              // two entries.
                                              SyncEntry entry = queueEntry(new PendingFile(remoteFile.name, root, remoteFile));

                                              String remoteFileHash = remoteFile.hash;
                                              File localFile = new File(activity.getFilesDir(), entry.localPath);
                                              if(localFile.exists() && remoteFileHash != null &&
                                                 Utilities.Files.getHash(localFile).compareTo(remoteFileHash) == 0)
                                              {
                                                  continue;
                                              }

                                              downloads.add(entry.file.remote.download(new DownloadEntry(SyncManager.this, entry)));
                                          }
                                      }
                                  }));
                }
            }

            // set a continuation to execute when these finish
            TaskExecutor runner = new TaskExecutor(backend.executor);
            // The downloads list is filled inside the listing callbacks, so it is read only after
            // this collector over every listing task completes.
            TaskExecutor.TaskCollector listed = new TaskExecutor.TaskCollector(runner.executor, tasks);
            Continuation onListed = new Continuation()
            {
                @Override
                public Object then(Task task)
                {
                    // With downloads pending, completion is handed to a DownloadsFinished
                    // continuation once backend.whenAll covers them all; the cast requires whenAll
                    // to return a TaskExecutor.Task.
                    if(downloads.size() > 0)
                    {
                        // wait for the downloads before finishing up
                        Task<Void> downloadTask = backend.whenAll(downloads);
                        DownloadsFinished onDownloaded = new DownloadsFinished(SyncManager.this);
                        TaskExecutor.Task executorTask = (TaskExecutor.Task) downloadTask;
                        new TaskExecutor.ContinuationTask<>(executorTask.executor, executorTask, onDownloaded);
                    }
                    else if(!finished)
                    {
                        // if there are no tasks, we are finished
                        restoreFiles(true);
                        // When a conflict was found the listener is not told yet; the dialog's
                        // answer reaches finishSync, which notifies it.
                        if(!conflictFound && listener != null)
                            listener.onDriveSyncFinished(changed);
                    }
                    return null;
                }
            };
            new TaskExecutor.ContinuationTask<>(runner.executor, listed, onListed);
        }
        return true;
    }

    /**
     * With showDialog false, only entries without a PendingFile are processed, and any conflict is
     * settled by keeping the external copy instead of asking.
     */
    public final void restoreFiles(final boolean showDialog)
    {
        if(finished)
            return;

        // copy back any files if they are either new or we are in backup mode
        conflictFound = false;
        for(int i = 0; i < entries.size(); ++i)
        {
            if(!showDialog && entries.get(i).file != null)
                continue;

            final SyncEntry entry = entries.get(i);

            // Removes any .tmp left by syncItem for this entry before restoring.
            File localTmpFile = new File(activity.getFilesDir(), entries.get(i).localPath + ".tmp");
            if(localTmpFile.exists())
                localTmpFile.delete();

            File externalFile = new File(activity.getExternalFilesDir(null), entry.externalPath);
            if(externalFile.isDirectory() && !entry.keepExternal)
            {
                // File.delete removes only an empty directory, so a populated external folder
                // stays in place here.
                externalFile.delete();
            }

            File localFile = new File(activity.getFilesDir(), entry.localPath);
            if(!localFile.exists())
                continue;

            // keepExternal unzips into the external path itself; otherwise into its parent, where
            // the archive's entries recreate the external file or folder.
            File externalFileDirectory = entry.keepExternal ? externalFile : externalFile.getParentFile();
            boolean externalFilePresent = externalFile.exists();
            if(externalFileDirectory == null ||
               !(externalFileDirectory.exists() || externalFileDirectory.mkdirs()))
            {
                continue;
            }

            // a missing or empty external copy gets restored from the local archive
            boolean nonExistentDirectory = !externalFilePresent;
            // An external folder with no contents is treated like a missing one and restored.
            if(!nonExistentDirectory && externalFile.isDirectory())
            {
                String[] contents = externalFile.list();
                if(contents == null || contents.length == 0)
                    nonExistentDirectory = true;
            }
            // The archive's hash is compared with the .etag beside the external copy, which
            // records the hash of the archive last restored or committed there.
            String localHash = Utilities.Files.getHash(localFile);
            String remoteHash = null;
            File etagFile = resolveEtagFile(externalFile);

            if(!nonExistentDirectory)
            {
                // 0: ask on conflicts, 1: replace the external copy, 2: keep it
                switch(syncMode)
                {
                    case 1:
                        // Mode 1 wipes the external copy so the restore below rebuilds it from the
                        // archive.
                        Utilities.Files.deleteRecursive(externalFile);
                        nonExistentDirectory = true;
                        break;

                    case 0:
                        // if the files do not match, this is a conflict: we should notify the user
                        remoteHash = etagFile.exists() ? Utilities.Files.readString(etagFile) : null;
                        if(localHash.compareTo("") == 0)
                        {
                            localFile.delete();
                        }
                        else if(remoteHash == null || remoteHash.compareTo(localHash) != 0)
                        {
                            entries.set(i, entry);
                            conflictFound = true;
                        }
                        break;

                    default:
                        break;
                }
            }

            if(nonExistentDirectory)
            {
                entries.set(i, entry);
                boolean exported = false;
                if(externalFileDirectory.exists() || externalFileDirectory.mkdirs())
                {
                    File fromFile = new File(localFile.getAbsolutePath());
                    FileInputStream is;

                    try
                    {
                        is = new FileInputStream(fromFile);
                        // The return value of unzip decides whether the .etag is written; an
                        // IOException leaves exported false.
                        exported = Utilities.Files.unzip(is, externalFileDirectory);
                        is.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                // record the hash of the restored copy
                if(exported)
                {
                    // Recording the archive hash makes the next pass see this external copy as
                    // matching.
                    Utilities.Files.writeString(etagFile, localHash);
                }
            }

            // this entry had a local copy and a usable external folder
            changed = true;
        }
        
        // In mode 1 no conflict is recorded, so finishSync(1) calling back here cannot loop;
        // finishSync(2) does not call restoreFiles at all.
        if(conflictFound)
        {
            if(!showDialog)
                finishSync(2);
            else
            {
                ((FeralGameActivity) activity).runWhenActive(true, new Runnable() {
                        @Override
                        public void run()
                        {
                            // The buttons carry values 1 and 2, which onDialogButton maps to
                            // finishSync(1) and finishSync(2).
                            FeralCommonDialog.createDialog(0, SyncManager.this.activity, SyncManager.this, null,
                                                           activity.getString(R.string.GenericUI_CreateOrSyncSaveProfile_Title),
                                                           activity.getString(R.string.GenericUI_CreateOrSyncSaveProfile_Body),
                                                           new String[] {activity.getString(R.string.GenericUI_GoogleDriveFileDeletion_SyncButton),
                                                                         activity.getString(R.string.GenericUI_iCloudFileDeletion_KeepButton)},
                                                           new int[] {1, 2}, null);
                        }
                    });
            }
        }
    }

    /**
     * Returns a task when a folder must be opened first, either the entry's root folder or the
     * session folder, and null when the entry is ready to use. openRoot opens the session itself
     * when needed.
     */
    public final Task<Void> prepareEntry(final SyncEntry entry)
    {
        final SyncRoot root = entry.file.root;
        if(root != null && root.session == null)
        {
            return openRoot(root.path).continueWith(new RootSessionContinuation(this, root));
        }
        else if(session == null)
        {
            return openSession();
        }
        return null;
    }

    /**
     * Uploads the .tmp archive. An identical remote hash only commits locally, a different one
     * updates the remote file's hash, and no remote file starts a fresh upload; a sent archive is
     * committed.
     */
    public final void uploadEntry(final SyncEntry entry)
    {
        // Nothing is uploaded without a readable .tmp archive from syncItem.
        File sourceFile = new File(activity.getFilesDir(), entry.localPath + ".tmp");
        if(!sourceFile.canRead())
            return;

        Task<Void> task = prepareEntry(entry);
        if(task != null)
        {
            // Reruns the upload after the folder open, unless the root's folder or the session is
            // still missing.
            task.continueWith(task1 -> {
                    SyncRoot root = entry.file.root;
                    if (root != null && root.session == null)
                        return null;

                    if(session != null)
                        uploadEntry(entry);
                    return null;
                });
        }
        else
        {
            // Rooted entries use their root's folder and path; others use the session folder at
            // "".
            final CloudStorage.Folder owner = entry.file.root != null ? entry.file.root.session : session;
            final String ownerPath = entry.file.root != null ? entry.file.root.path : "";

            owner.list(ownerPath, entry.file.name)
            .addOnCompleteListener(task12 -> {
                    final ArrayList<CloudStorage.RemoteFile> remoteFiles = task12.getResult();

                    File localFile = new File(activity.getFilesDir(), entry.localPath + ".tmp");
                    String localFileHash = Utilities.Files.getHash(localFile);
                    if(task12.isSuccessful() && remoteFiles != null && remoteFiles.size() > 0)
                    {
                        String remoteFileHash = remoteFiles.get(0).hash;
                        // Matching hashes need no transfer, so the .tmp only replaces the local
                        // archive.
                        if(remoteFileHash != null && remoteFileHash.compareTo(localFileHash) == 0)
                        {
                            commitEntry(entry, true);
                        }
                        else
                        {
                            // commit our update
                            remoteFiles.get(0).hash = localFileHash;
                            remoteFiles.get(0).update(new CloudStorage.UpdateListener() {
                            }).addOnCompleteListener(sent -> { if (sent.isSuccessful()) commitEntry(entry, true); });
                        }
                    }
                    else
                    {
                        // upload brand new file
                        DriveStorage drive = (DriveStorage) backend;
                        // Creates the file inside the owner folder under the entry's name,
                        // carrying the archive hash; the FileContent has no media type.
                        DriveStorage.Uploader uploader = drive.new Uploader(owner, entry.file.name, localFileHash, ownerPath);
                        c.d.b.b.a.c.a_2 request = uploader.createRequest(true);
                        FileContent content = new FileContent(null, localFile);
                        // The local archive is replaced only after the upload succeeds, so a
                        // failed send leaves the .tmp for a later attempt.
                        drive.execute(new UploadTask(uploader, request, content)).addOnCompleteListener(sent -> { if (sent.isSuccessful()) commitEntry(entry, true); });
                    }
                });
        }
    }
    
    // enqueues an entry
    public final SyncEntry queueEntry(PendingFile staging)
    {
        // For root path "saves", id "xcom" and name "slot1": localPath feral_drive/saves/slot1.zip
        // and externalPath feral_app_support/xcom/slot1.
        SyncEntry entry = new SyncEntry(("feral_drive/" + staging.root.path +
                                         "/" + staging.name + ".zip"),
                                        ("feral_app_support/" + staging.root.id + "/" +
                                         staging.copyName), false, null, staging);
        entries.add(entry);
        return entry;
    }

    // adds a root to the set
    public void addRoot(String id, String rootDir)
    {
        // Marks the manager as configured; the root's folder lives under the external files dir.
        configured = true;

        SyncRoot root = new SyncRoot(id, rootDir, activity.getExternalFilesDir(null));
        roots.put(rootDir, root);
    }

    /**
     * Replaces the archive with the .tmp when asked, then writes the archive's hash into the .etag
     * beside the external file. If the .tmp is unreadable, the .etag is still rewritten from the
     * existing archive.
     */
    public final void commitEntry(final SyncEntry entry, boolean copyFile)
    {
        File localFile = new File(activity.getFilesDir().getPath(), entry.localPath);
        File externalFile = new File(activity.getExternalFilesDir(null), entry.externalPath);
        if(copyFile)
        {
            File tmpFile = new File(activity.getFilesDir().getPath(), entry.localPath + ".tmp");
            if(tmpFile.canRead())
            {
                if(localFile.exists())
                {
                    localFile.delete();
                }

                // The old archive is deleted first so the rename can take its name.
                tmpFile.renameTo(localFile);
            }
        }

        String localHash = Utilities.Files.getHash(localFile);
        File etagFile = resolveEtagFile(externalFile);
        Utilities.Files.writeString(etagFile, localHash);
    }

    /**
     * Applies a conflict choice. Mode 1 restores immediately; the first call on a connected
     * backend starts the cloud sync; every other path notifies the listener right away.
     */
    public final void finishSync(int syncMode)
    {
        this.syncMode = syncMode;
        conflictFound = false;

        // process our sync mode operation now
        if(syncMode == 1)
            restoreFiles(syncStarted);

        boolean startedSync = false;
        // syncStarted is set before startSync runs, so a nested finishSync from the sync's own
        // restore does not start a second one.
        if(!syncStarted && backend.isConnected())
        {
            syncStarted = true;
            startedSync = startSync();
        }

        if(!startedSync && listener != null)
            listener.onDriveSyncFinished(changed);
    }

    /**
     * Returns the .etag location that Utilities.getEtagFile gives for the file, first migrating a
     * visible "<name>.etag" beside it.
     */
    public final File resolveEtagFile(File file)
    {
        File etagFile = new File(file.getParentFile(), file.getName() + ".etag");
        File realEtagFile = Utilities.getEtagFile(file);
        if(etagFile.isFile())
        {
            // migrate this to a 'hidden' etag file; if that fails, drop the old one
            try {
                // When the new-style .etag already exists, the visible one is left in place;
                // otherwise a failed rename drops it.
                if(!realEtagFile.exists() && !etagFile.renameTo(realEtagFile))
                    etagFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return realEtagFile;
    }
}
