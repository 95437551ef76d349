/*
 * Stand-in for Google Play services' pending result whose owner sets the result by hand. Not the
 * real library.
 */
package c.d.a.a.b.m;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.internal.BasePendingResult;

public class h<R extends Result> extends BasePendingResult<R>
{
    public h(d_2 client)
    {
        super(client);
    }
}
