/*
 * Chained after a root's folder open task; on success the result, possibly null, replaces the
 * root's session.
 */
package app.sync;

import app.sync.cloud.CloudStorage;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

/**
 * Stores the folder a root opened to (null when it did not open) in the root's session.
 */
public class RootSessionContinuation implements Continuation<CloudStorage.Folder, Void>
{
	public final SyncManager manager;
	public final SyncManager.SyncRoot root;

	public RootSessionContinuation(SyncManager manager, SyncManager.SyncRoot root)
	{
		this.manager = manager;
		this.root = root;
	}

	@Override
	public Void then(Task<CloudStorage.Folder> task)
	{
		// A failed task leaves the previous session as it was; the Void result is always null.
		if (task.isSuccessful())
			root.session = task.getResult();
		return null;
	}
}
