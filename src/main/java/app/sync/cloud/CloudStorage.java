/*
 * Defines the abstract store used by the save sync: folders that open and list, and files that
 * delete, upload and download, all returning tasks. Subclasses route their work through execute,
 * which wraps a callable in a task and submits it to the one executor. whenAll joins several such
 * tasks.
 */
package app.sync.cloud;

import app.sync.DownloadEntry;
import app.sync.TaskExecutor;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A remote store for the save sync. All of its work runs as tasks on one single-thread executor.
 */
public abstract class CloudStorage
{
	/** The backend's only thread: every sync step runs here, one at a time. */
	public final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		// A daemon thread does not keep the JVM running.
		Thread thread = new Thread(r, "CloudStorage");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * A folder of the store. open() finds or creates it; list(path, name) lists the files named
	 * name (all when null) of the folder at path.
	 */
	public static abstract class Folder
	{
		public abstract Task<Void> open();

		public abstract boolean isOpen();

		public abstract Task<ArrayList<RemoteFile>> list(String path, String name);
	}

	/**
	 * A listed file; hash is the hex MD5 of its content. update() uploads the local archive whose
	 * hash the caller set.
	 */
	public static abstract class RemoteFile
	{
		public String name;
		public String hash;

		public abstract Task<Void> delete();

		public abstract Task<Void> update(UpdateListener listener);

		public abstract Task<Void> download(DownloadEntry target);
	}

	/** Told when an update has finished; by default it does nothing. */
	public interface UpdateListener
	{
		/**
		 * Implementations only need to override this when they care about the outcome.
		 */
		default void onUpdated(RemoteFile file, boolean success)
		{
		}
	}

	public abstract boolean isConnected();

	/** Runs the callable on the executor. */
	public <T> TaskExecutor.Task<T> execute(Callable<T> callable)
	{
		// The executor has one thread, so submitted tasks run in submission order. A task can
		// therefore rely on the effects of any task queued before it, such as a folder opened
		// before it is listed.
		TaskExecutor.CallableTask<T> task = new TaskExecutor.CallableTask<>(executor, callable);
		executor.submit(task);
		return task;
	}

	/** A task that finishes once all the given tasks have; it takes each one's completion slot. */
	public TaskExecutor.TaskCollector whenAll(Collection<? extends Task<?>> tasks)
	{
		return new TaskExecutor.TaskCollector(executor, tasks);
	}
}
