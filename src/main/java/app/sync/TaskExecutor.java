package app.sync;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.app.Activity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Runs work as tasks on one ExecutorService; a null service falls back to a lazily created, shared
 * single-thread executor.
 */
public class TaskExecutor {
	public static ExecutorService defaultExecutor;

	public final ExecutorService executor;

	/**
	 * Running code writes the outcome fields, then finish() seals them. Listeners added afterwards
	 * are replayed asynchronously on the task's executor.
	 */
	public static class Task<TResult> extends com.google.android.gms.tasks.Task<TResult> {
		public Collection<OnSuccessListener<? super TResult>> successListeners;

		public Collection<OnFailureListener> failureListeners;
		
		public Collection<OnCompleteListener<TResult>> completeListeners;

		public CompletionListener completionListener;
		
		public final ExecutorService executor;

		public boolean completed;
		public boolean cancelled;
		public boolean successful;
		
		public Exception exception;
		
		public TResult result;
		
		public final Object lock;

		@Override
		public com.google.android.gms.tasks.Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
			synchronized (this.lock) {
				if (this.completeListeners == null)
					this.completeListeners = new ArrayList(1);

				this.completeListeners.add(listener);

				// A late listener still fires, but on the executor rather than on the caller's
				// thread.
				if (this.completed)
					this.executor.submit(new Runnable() {
						@Override
						public void run() {
							listener.onComplete(Task.this);
						}
					});

				return this;
			}
		}

		@Override
		public com.google.android.gms.tasks.Task<TResult> addOnFailureListener(OnFailureListener listener) {
			synchronized (this.lock) {
				if (this.failureListeners == null)
					this.failureListeners = new ArrayList(1);

				this.failureListeners.add(listener);

				if (this.completed && !this.successful)
					this.executor.submit(new Runnable() {
						@Override
						public void run() {
							listener.onFailure(exception);
						}
					});
				
				return this;
			}
		}

		/**
		 * The executor and activity arguments are ignored here and in addOnSuccessListener;
		 * delivery always uses the task's own executor.
		 */
		@Override
		public com.google.android.gms.tasks.Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
			this.addOnFailureListener(listener);
			return this;
		}

		@Override
		public com.google.android.gms.tasks.Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
			return this.addOnFailureListener(listener);
		}

		@Override
		public com.google.android.gms.tasks.Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
			return this.addOnSuccessListener((Executor) null, listener);
		}

		@Override
		public com.google.android.gms.tasks.Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
			return this.addOnSuccessListener((Executor) null, listener);
		}

		@Override
		public com.google.android.gms.tasks.Task<TResult> addOnSuccessListener(Executor executor, final OnSuccessListener<? super TResult> listener) {
			synchronized (this.lock) {
				if (this.successListeners == null)
					this.successListeners = new ArrayList(1);

				this.successListeners.add(listener);
				
				if (this.completed && this.successful )
					this.executor.submit(new DeliverResult(this, listener));

				return this;
			}
		}

		@Override
		public <TContinuationResult> com.google.android.gms.tasks.Task<TContinuationResult> continueWith(final Continuation<TResult, TContinuationResult> continuation) {
			return new ContinuationTask(this.executor, this, continuation);
		}

		@Override
		public <TContinuationResult> com.google.android.gms.tasks.Task<TContinuationResult> continueWithTask(final Continuation<TResult, com.google.android.gms.tasks.Task<TContinuationResult>> continuation) {
			return new ChainedTask<>(this.executor, this, continuation);
		}

		@Override
		public Exception getException() {
			return this.exception;
		}

		@Override
		public TResult getResult() {
			return this.result;
		}

		@Override
		public <X extends Throwable> TResult getResult(Class<X> exceptionType) {
			return this.result;
		}

		@Override
		public boolean isCanceled() {
			return this.cancelled;
		}

		@Override
		public boolean isComplete() {
			return this.completed;
		}

		@Override
		public boolean isSuccessful() {
			return this.completed && !this.cancelled && this.successful;
		}
		
		public Task(ExecutorService executor) {
			this.executor = executor;

			this.completed = false;
			this.cancelled = false;
			this.successful = false;

			this.exception = null;
			this.result = null;
			
			this.lock = new Object();
		}

		/**
		 * Runs at most once. Subclasses must set successful = true before calling, because it
		 * starts false and is only narrowed here. Listeners run synchronously under the lock on
		 * the finishing thread, in this order: success or failure, then complete listeners, then
		 * the one-shot completion listener.
		 */
		public void finish() {
			synchronized (this.lock) {
				if (this.completed)
					return;

				this.successful &= !this.cancelled && (this.exception == null);
				this.completed = true;

				if (this.successful) {
					if (this.successListeners != null)
						for (OnSuccessListener<? super TResult> listener : this.successListeners)
							listener.onSuccess(this.result);
				} else {
					// Failure listeners never receive null, so a bare Exception is recorded when
					// none was set.
					if (this.exception == null)
						this.exception = new Exception();

					if (this.failureListeners != null)
						for (OnFailureListener listener : this.failureListeners)
							listener.onFailure(this.exception);
				}

				if (this.completeListeners != null)
					for (OnCompleteListener<TResult> listener : this.completeListeners)
						listener.onComplete(this);

				if (this.completionListener != null) {
					this.completionListener.onCompleted(this);
					this.completionListener = null;
				}
			}
		}

		/**
		 * This is a single slot, so a task can feed only one continuation or collector. A second
		 * listener throws InvalidParameterException until finish() clears the first. On an already
		 * finished task the listener runs at once on the caller's thread.
		 */
		public void setCompletionListener(CompletionListener listener) {
			synchronized (this.lock) {
				if (this.completionListener != null)
					throw new InvalidParameterException();

				this.completionListener = listener;

				if (this.completed)
					listener.onCompleted(this);
			}
		}
	}

	/**
	 * Runs the continuation on the executor once the source finishes, whatever the outcome; the
	 * continuation is given the source itself, including a failed or cancelled one.
	 */
	public static class ContinuationTask<TLastResult, TResult> extends Task<TResult> implements Runnable, CompletionListener {
		public final Continuation<TLastResult, TResult> continuation;
		
		public final Task<TLastResult> source;
		
		@Override
		public void onCompleted(Task<?> task) {
			if (task == this.source)
				this.executor.submit(this);
		}

		@Override
		public void run() {
			try {
				this.result = this.continuation.then(this.source);
				this.successful = true;
			}
			catch (Exception exception) {
				exception.printStackTrace();

				this.successful = false;
				this.exception = exception;
			}
			finally {
				this.finish();
			}
		}
		
		public ContinuationTask(ExecutorService executor, final Task<TLastResult> source, final Continuation<TLastResult, TResult> continuation) {
			super(executor);

			this.source = source;
			this.continuation = continuation;

			// Registering here takes the source's only completion slot.
			this.source.setCompletionListener(this);	
		}
	}

	/**
	 * Works in two stages: source completion runs the continuation, and completion of the task it
	 * returns is copied into this one.
	 */
	public static class ChainedTask<TLastResult, TResult> extends Task<TResult> implements Runnable, CompletionListener {
		public final Continuation<TLastResult, com.google.android.gms.tasks.Task<TResult>> continuation;

		public final Task<TLastResult> source;

		@Override
		public void onCompleted(Task<?> task) {
			if (task == this.source)
				this.executor.submit(this);
			else {
				this.cancelled = task.cancelled;

				if (task.exception != null)
					this.exception = task.exception;

				this.result = (TResult) task.result;
				// successful comes from isSuccessful(), so a cancelled inner task counts as failed.
				this.successful = task.isSuccessful();
				
				this.finish();
			}
		}

		@Override
		public void run() {
			com.google.android.gms.tasks.Task<TResult> unwrapped = null;

			try {
				unwrapped = this.continuation.then(this.source);
			}
			catch (Exception exception) {
				exception.printStackTrace();

				// A continuation that throws fails this task with its exception.
				this.exception = exception;
				this.finish();
				return;
			}

			// If the continuation returns anything but a Task, this throws on the executor thread
			// and this task never finishes.
			if (unwrapped instanceof Task<?>)
				((Task<?>)unwrapped).setCompletionListener(this);
			else
				throw new UnsupportedOperationException();
		}

		public ChainedTask(ExecutorService executor, final Task<TLastResult> source, final Continuation<TLastResult, com.google.android.gms.tasks.Task<TResult>> continuation) {	
			super(executor);

			this.source = source;
			this.continuation = continuation;

			this.source.setCompletionListener(this);	
		}
	}

	public static class RunnableTask extends Task<Void> implements Runnable {
		public final Runnable runnable;

		@Override
		public void run() {
			try {
				this.runnable.run();
				this.result = null;

				this.successful = true;
			}
			catch (Exception exception) {
				exception.printStackTrace();
				
				this.successful = false;
				this.exception = exception;
			}
			finally {
				this.finish();
			}
		}

		public RunnableTask(ExecutorService executor, final Runnable runnable) {
			super(executor);

			this.runnable = runnable;
		}
	}

	public static class CallableTask<TResult> extends Task<TResult> implements Runnable {
		public final Callable<TResult> callable;

		@Override
		public void run() {
			try {
				this.result = this.callable.call();
				this.successful = true;
			}
			catch (Exception exception) {
				exception.printStackTrace();
				
				this.successful = false;
				this.exception = exception;
			}
			finally {
				this.finish();
			}
		}

		public CallableTask(ExecutorService executor, final Callable<TResult> callable) {
			super(executor);

			this.callable = callable;
		}
	}

	/**
	 * Finishes once every given task has finished. It fails if any one failed and keeps the last
	 * exception seen.
	 */
	public static class TaskCollector extends Task<Void> implements CompletionListener {
		public final Collection<? extends Task<?>> tasks;

		public boolean attaching;

		@Override
		public void onCompleted(Task<?> task) {
			// Tasks finish on executor threads, so the collection is changed only under the lock.
			synchronized (this.lock) {
				if (this.tasks.contains(task)) {
					// While attaching, finished tasks call back from inside the constructor's loop.
					// Removing them then would change the collection under its own iterator, so
					// removal waits for the sweep that follows.
					if (!this.attaching)
						this.tasks.remove(task);

					if (task.cancelled)
						this.cancelled = true;

					if (!task.isSuccessful())
						this.successful = false;

					if (task.exception != null)
						this.exception = task.exception;

					if (this.tasks.isEmpty())
						this.finish();
				}
			}
		}

		public TaskCollector(ExecutorService executor, final Collection<? extends com.google.android.gms.tasks.Task<?>> tasks) {
			super(executor);

			this.successful = true;

			if (tasks.size() > 0) {
				boolean validated = true;

				for (com.google.android.gms.tasks.Task<?> task : tasks) {
					// Any non-Task element rejects the whole collection before any listener is
					// attached.
					if (!(task instanceof Task<?>)) {
						validated = false;
						break;
					}
				}

				if (validated) {
					this.attaching = true;
					// The caller's collection is used as is, not copied, and is emptied as tasks
					// finish, so it must support remove().
					this.tasks = (Collection<? extends Task<?>>) (Collection<?>) tasks;

					// A task that already has a completion listener makes setCompletionListener
					// throw partway through this loop.
					for (Task<?> task : this.tasks)
						task.setCompletionListener(this);

					// The lock keeps tasks finishing on executor threads from removing themselves
					// while the sweep iterates.
					synchronized (this.lock) {
						this.attaching = false;

						final Iterator<?> iterator = this.tasks.iterator();

						while (iterator.hasNext())
							if (((Task<?>)iterator.next()).completed)
								iterator.remove();

						if (this.tasks.isEmpty())
							this.finish();
					}
				} else {
					throw new UnsupportedOperationException();
				}
			} else {
				this.tasks = null;

				// An empty collection succeeds, but later on the executor rather than inside the
				// constructor.
				this.executor.submit(new Runnable() {
					@Override
					public void run() {
						TaskCollector.this.cancelled = false;
						TaskCollector.this.successful = true;

						TaskCollector.this.finish();
					}
				});
			}
		}
	}

	public interface CompletionListener {
		void onCompleted(Task<?> task);
	}

	/**
	 * Submits at once; the returned task succeeds with a null result unless the runnable throws.
	 */
	public com.google.android.gms.tasks.Task<Void> execute(Runnable runnable) {
		final RunnableTask task = new RunnableTask(this.executor, runnable);
		this.executor.submit(task);
		return task;
	}

	/**
	 * Every TaskExecutor built with null shares this default, so their tasks run one at a time.
	 */
	public TaskExecutor(ExecutorService executor) {
		if (executor == null) {
			// Locked so that executors built at the same time share one default.
			synchronized (TaskExecutor.class) {
				if (TaskExecutor.defaultExecutor == null)
					TaskExecutor.defaultExecutor = Executors.newSingleThreadExecutor();
			}

			executor = TaskExecutor.defaultExecutor;
		}

		this.executor = executor;
	}
}
