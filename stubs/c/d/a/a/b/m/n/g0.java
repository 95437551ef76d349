/*
 * Stand-in for Google Play services' task API call built from a builder's remote call. Not the real
 * library. Features, auto-resolution and the method key do not matter to this stand-in.
 */
package c.d.a.a.b.m.n;

import com.google.android.gms.tasks.TaskCompletionSource;

public class g0<A, T> extends o<A, T>
{
    public final m<A, T> call;

    public g0(o.a_2<A, T> builder, Object[] features, boolean autoResolve, int methodKey)
    {
        call = builder.a;
    }

    @Override
    public void a(A client, TaskCompletionSource<T> source)
    {
        call.a(client, source);
    }
}
