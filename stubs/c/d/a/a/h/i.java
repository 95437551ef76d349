/*
 * Stand-in for the Google Play services task API (TaskCompletionSource): a task that its owner
 * completes by hand. The task is the project's own app.sync.TaskExecutor.Task.
 */
package c.d.a.a.h;

import app.sync.TaskExecutor;

public class i<TResult>
{
    public final TaskExecutor.Task<TResult> a = new TaskExecutor.Task<>(new TaskExecutor(null).executor);

    /** Completes the task with a result. */
    public void b(TResult result)
    {
        a.result = result;
        a.successful = true;
        a.finish();
    }

    /** Fails the task with an exception. */
    public void c(Exception exception)
    {
        a.exception = exception;
        a.finish();
    }
}
