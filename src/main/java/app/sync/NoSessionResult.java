/*
 * Supplies the outcome of a root that could not open its folder: call always returns null and
 * never throws.
 */
package app.sync;

import app.sync.cloud.CloudStorage;

import java.util.concurrent.Callable;

/**
 * The result of opening a root when the app folder could not be opened: no folder.
 */
public class NoSessionResult implements Callable<CloudStorage.Folder>
{
	/** The continuation that gave up. */
	public final Object owner;

	public NoSessionResult(Object owner)
	{
		this.owner = owner;
	}

	@Override
	public CloudStorage.Folder call()
	{
		return null;
	}
}
