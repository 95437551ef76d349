/*
 * Stand-in for Google Play services' queued task call: runs a task API call against its client and
 * fails the task when the call throws. Not the real library.
 */
package c.d.a.a.b.m.n;

import com.google.android.gms.tasks.TaskCompletionSource;

public class k0<A, T>
{
    public final int type;
    public final o<A, T> call;
    public final TaskCompletionSource<T> source;
    public final a_2 key;

    public k0(int type, o<A, T> call, TaskCompletionSource<T> source, a_2 key)
    {
        this.type = type;
        this.call = call;
        this.source = source;
        this.key = key;
    }

    public void a(A client)
    {
        try
        {
            call.a(client, source);
        }
        catch (RuntimeException exception)
        {
            source.setException(exception);
        }
    }
}
