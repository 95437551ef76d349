/*
 * Stand-in for Google Play services' remote call: does the work against a client and completes the
 * task source. Not the real library.
 */
package c.d.a.a.b.m.n;

import com.google.android.gms.tasks.TaskCompletionSource;

public interface m<A, T>
{
    void a(A client, TaskCompletionSource<T> source);
}
