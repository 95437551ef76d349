package app.sync;

import app.sync.cloud.CloudStorage;

/**
 * Stores the folder a root opened to (null when it did not open) in the root's session.
 */
public class RootSessionContinuation implements c.d.a.a.h.a_2<CloudStorage.Folder, Void>
{
	public final SyncManager manager;
	public final SyncManager.SyncRoot root;

	public RootSessionContinuation(SyncManager manager, SyncManager.SyncRoot root)
	{
		this.manager = manager;
		this.root = root;
	}

	@Override
	public Void a(c.d.a.a.h.h<CloudStorage.Folder> task)
	{
		if (task.l())
			root.session = task.j();
		return null;
	}
}
