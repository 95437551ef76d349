/*
 * Stand-in for Google Play services' status listener that forwards a pending result into a task
 * source: the converted result on success, the converted status otherwise. Not the real library.
 */
package c.d.a.a.b.o;

import c.d.a.a.b.m.n.l;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.tasks.TaskCompletionSource;

public class y<R extends Result, T> implements BasePendingResult.StatusListener
{
    public final l pending;
    public final TaskCompletionSource<T> source;
    public final n.a_2<R, T> resultConverter;
    public final n.b_2 statusConverter;

    public y(l pending, TaskCompletionSource<T> source, n.a_2<R, T> resultConverter, n.b_2 statusConverter)
    {
        this.pending = pending;
        this.source = source;
        this.resultConverter = resultConverter;
        this.statusConverter = statusConverter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void a(Status status)
    {
        if (status.isSuccess())
        {
            source.setResult(resultConverter.a((R)pending.a.result));
        }
        else
        {
            source.setException(statusConverter.a(status));
        }
    }
}
