/*
 * Stand-in for Google Play services' GoogleApiClient: runs operations and delivers their results on
 * the main thread. Not the real library.
 */
package c.d.a.a.b.m;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Result;

public class d_2
{
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Queues the operation on the main thread; its result is set there. */
    public <R extends Result> c.d.a.a.b.m.n.d_2<R> a(final c.d.a.a.b.m.n.d_2<R> operation)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                operation.g(operation.execute());
            }
        });
        return operation;
    }
}
