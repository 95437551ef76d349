/*
 * Stand-in for Google Play services' pending-result-to-task helpers: the converter types and the
 * default status converter. Not the real library.
 */
package c.d.a.a.b.o;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class n
{
    /** Turns a successful result into the task's value. */
    public interface a_2<R extends Result, T>
    {
        T a(R result);
    }

    /** Turns a failed status into the task's exception. */
    public interface b_2
    {
        Exception a(Status status);
    }

    public static final b_2 a = new b_2()
    {
        @Override
        public Exception a(Status status)
        {
            // A plain Exception with the status text here; Play services gives an ApiException
            // that keeps the Status.
            return new Exception(status.toString());
        }
    };
}
