/*
 * Backs the save sync with Drive folders reached through DriveServer. Every folder or file
 * operation is queued on the single executor. request adds a connection check that runs when the
 * task starts, not when it is queued. Folders must be opened parent first, and file paths resolve
 * against the top app folder. Uploads compare the local archive with the expected hash before
 * sending.
 */
package app.sync.cloud;

import app.sync.DownloadEntry;
import app.sync.TaskExecutor;

import c.d.b.b.a.DriveServer;

import com.belrebex.framework.FeralGameActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.FileContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * CloudStorage on the Google Drive app folder of the signed-in account, which must hold the
 * drive.file scope, while cloud saves are turned on. Paths given to list and Uploader are relative
 * to the app folder.
 */
public class DriveStorage extends CloudStorage
{
	public static final String SCOPE = "https://www.googleapis.com/auth/drive.file";

	public final FeralGameActivity activity;

	public DriveStorage(FeralGameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean isConnected()
	{
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
		return activity.isDriveSyncEnabled() && account != null && GoogleSignIn.hasPermissions(account, new Scope(SCOPE));
	}

	/** Runs a Drive request on the executor; it fails unless the account is connected. */
	public <T> TaskExecutor.Task<T> request(final Callable<T> callable)
	{
		return execute(() -> {
			// The check runs on the executor thread when the task starts, so signing out or
			// turning cloud saves off fails tasks already queued.
			if (!isConnected())
				throw new IOException("Drive: no signed-in account with " + SCOPE);
			return callable.call();
		});
	}

	/**
	 * The local archive of a file named name in the folder at path, as SyncManager.queueEntry
	 * lays it out; an archive still waiting for upload has the .tmp suffix.
	 */
	public File localArchive(String path, String name)
	{
		// For path saves and name slot1 this is files/feral_drive/saves/slot1.zip, and the pending
		// copy is slot1.zip.tmp beside it.
		return new File(activity.getFilesDir(), "feral_drive/" + path + "/" + name + ".zip");
	}

	/** The app folder when parent is null, else the sub-folder title of parent. */
	public class DriveFolder extends CloudStorage.Folder
	{
		public final DriveFolder parent;
		public final String title;
		/** Set once the folder is open. */
		public volatile File dir;

		public DriveFolder(CloudStorage.Folder parent, String title)
		{
			this.parent = (DriveFolder) parent;
			this.title = title;
		}

		@Override
		public Task<Void> open()
		{
			return request(() -> {
				// A sub-folder opens inside its parent's dir, so the parent's open must have run
				// first; on the single executor, queuing parent then child is enough.
				File base = parent == null ? DriveServer.directory : parent.dir;
				if (base == null)
					throw new IOException("Drive: parent of " + title + " is not open");
				// dir is volatile and written on the executor thread, so isOpen called on another
				// thread sees the folder once this write has happened.
				dir = DriveServer.folder(base, title);
				return null;
			});
		}

		@Override
		public boolean isOpen()
		{
			return dir != null;
		}

		/** The folder at path under this folder's app folder; null while either is not open. */
		public File resolve(String path)
		{
			// Walks up to the app folder and resolves path there: a sub-folder saves resolving
			// slot1 gives appDir/slot1, not appDir/saves/slot1. An empty path gives the app folder
			// itself.
			DriveFolder top = this;
			while (top.parent != null)
				top = top.parent;
			if (dir == null || top.dir == null)
				return null;
			return path.isEmpty() ? top.dir : new File(top.dir, path);
		}

		@Override
		public Task<ArrayList<CloudStorage.RemoteFile>> list(final String path, final String name)
		{
			return request(() -> {
				File folder = resolve(path);
				if (folder == null)
					throw new IOException("Drive: folder " + title + " is not open");
				ArrayList<CloudStorage.RemoteFile> files = new ArrayList<>();
				// Constructing each DriveFile reads its name and MD5 and may throw, which fails
				// the whole list task.
				for (File stored : DriveServer.list(folder, name))
					files.add(new DriveFile(this, path, stored));
				return files;
			});
		}
	}

	/** A file stored in a Drive folder. */
	public class DriveFile extends CloudStorage.RemoteFile
	{
		public final DriveFolder folder;
		public final String path;
		public final File stored;

		public DriveFile(DriveFolder folder, String path, File stored) throws IOException
		{
			this.folder = folder;
			this.path = path;
			this.stored = stored;
			this.name = DriveServer.nameOf(stored);
			this.hash = DriveServer.md5(stored);
		}

		@Override
		public Task<Void> delete()
		{
			return request(() -> {
				// A file that is already gone counts as deleted, with no error.
				Files.deleteIfExists(stored.toPath());
				return null;
			});
		}

		/** Replaces the content with the local archive (or its pending .tmp) that has hash. */
		@Override
		public Task<Void> update(final CloudStorage.UpdateListener listener)
		{
			File archive = localArchive(path, name);
			// Whether the .tmp copy exists is decided now, when update is called, not when the
			// upload runs.
			File pending = new File(archive.getPath() + ".tmp");
			Uploader uploader = new Uploader(folder, name, hash, path);
			uploader.target = stored;
			// This bypasses request's wrapper; UploadTask makes its own connection check and also
			// verifies the hash when it runs.
			TaskExecutor.Task<Void> task = execute(new UploadTask(uploader, uploader.createRequest(false),
					new FileContent(null, pending.exists() ? pending : archive)));
			// The listener is told after the task completes, with success false for any thrown
			// exception, including a hash mismatch.
			if (listener != null)
				task.addOnCompleteListener(t -> listener.onUpdated(this, t.isSuccessful()));
			return task;
		}

		@Override
		public Task<Void> download(final DownloadEntry target)
		{
			return request(() -> {
				try (InputStream in = Files.newInputStream(stored.toPath()))
				{
					target.write(in);
				}
				return null;
			});
		}
	}

	/** Sends a file named name with the given hash to the folder at path (under owner's app folder). */
	public class Uploader
	{
		public final CloudStorage.Folder owner;
		public final String name;
		public final String hash;
		public final String path;
		/** The stored file an update request replaces. */
		public File target;

		public Uploader(CloudStorage.Folder owner, String name, String hash, String path)
		{
			this.owner = owner;
			this.name = name;
			this.hash = hash;
			this.path = path;
		}

		public DriveStorage getStorage()
		{
			// Exposes the enclosing storage so UploadTask can check the connection from outside
			// this class.
			return DriveStorage.this;
		}

		/** A request that creates a new file when create is set, else replaces target's content. */
		public c.d.b.b.a.c.a_2 createRequest(boolean create)
		{
			// The folder is resolved now, when the request is built, so owner and its app folder
			// must already be open at this point.
			return new c.d.b.b.a.c.a_2(((DriveFolder) owner).resolve(path), name, create ? null : target);
		}
	}
}
