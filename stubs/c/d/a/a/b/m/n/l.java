/*
 * Stand-in for Google Play services' wrapper around a pending result. Not the real library.
 */
package c.d.a.a.b.m.n;

import com.google.android.gms.common.api.internal.BasePendingResult;

public class l
{
    public final BasePendingResult<?> a;

    public l(BasePendingResult<?> result)
    {
        a = result;
    }
}
