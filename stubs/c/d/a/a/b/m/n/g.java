/*
 * Stand-in for Google Play services' API call manager: runs queued calls on the main thread.
 * Message 4 carries a y (a call with its client). Not the real library.
 */
package c.d.a.a.b.m.n;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.atomic.AtomicInteger;

public class g implements Handler.Callback
{
    /** The generation calls are queued in; this stand-in never restarts, so it stays 0. */
    public final AtomicInteger f = new AtomicInteger();
    public final Handler k = new Handler(Looper.getMainLooper(), this);

    @Override
    public boolean handleMessage(Message message)
    {
        if (message.what != 4)
        {
            return false;
        }
        run((y<?>)message.obj);
        return true;
    }

    private static <A> void run(y<A> queued)
    {
        queued.a.a(queued.c);
    }
}
