/*
 * A task continuation that ends a sync once all downloads are done.
 */
package app.sync;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

/**
 * Runs once every download of a sync has finished: restores the files, then tells the listener
 * unless the sync was cancelled or a conflict leaves that to the dialog's choice.
 */
public class DownloadsFinished implements Continuation<Void, Void>
{
	public final SyncManager manager;

	public DownloadsFinished(SyncManager manager)
	{
		this.manager = manager;
	}

	@Override
	public Void then(Task<Void> task)
	{
		if (!manager.finished)
		{
			// The files are restored before the listener is called, so the listener sees the
			// restored state together with changed.
			manager.restoreFiles(true);
			if (!manager.conflictFound && manager.listener != null)
				manager.listener.onDriveSyncFinished(manager.changed);
		}
		return null;
	}
}
