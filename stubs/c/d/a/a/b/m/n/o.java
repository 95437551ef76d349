/*
 * Stand-in for Google Play services' task API call and its builder. Not the real library.
 */
package c.d.a.a.b.m.n;

import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class o<A, T>
{
    public abstract void a(A client, TaskCompletionSource<T> source);

    public static class a_2<A, T>
    {
        /** The remote call the built call runs. */
        public m<A, T> a;

        public a_2(m<A, T> call)
        {
            a = call;
        }
    }
}
