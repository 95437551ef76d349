/*
 * Stand-in for Google Play games (the players client's wrapper around a remote call). Not the real
 * library.
 */
package c.d.a.a.f.f;

import c.d.a.a.b.m.n.m;

import com.google.android.gms.tasks.TaskCompletionSource;

public class d_2<A, T> implements m<A, T>
{
    public final m<A, T> call;

    public d_2(m<A, T> call)
    {
        this.call = call;
    }

    @Override
    public void a(A client, TaskCompletionSource<T> source)
    {
        call.a(client, source);
    }
}
