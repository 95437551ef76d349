/*
 * Stand-in for the Google Play services task API (Task). Not the real library: it declares only
 * the members this project calls. app.sync.TaskExecutor.Task is the implementation.
 */
package c.d.a.a.h;

import java.util.concurrent.Executor;

public abstract class h<TResult>
{
    public abstract h<TResult> c(d_2<TResult> listener);

    public abstract h<TResult> d(e listener);

    public abstract h<TResult> e(Executor executor, e listener);

    public abstract h<TResult> f(Executor executor, f<? super TResult> listener);

    public abstract <TContinuationResult> h<TContinuationResult> g(a_2<TResult, TContinuationResult> continuation);

    public abstract <TContinuationResult> h<TContinuationResult> h(a_2<TResult, h<TContinuationResult>> continuation);

    /** The exception of a failed task, or null. */
    public abstract Exception i();

    /** The result of a successful task. */
    public abstract TResult j();

    /** True when the task was cancelled. */
    public abstract boolean k();

    /** True when the task completed successfully. */
    public abstract boolean l();
}
