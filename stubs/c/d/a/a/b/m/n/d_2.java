/*
 * Stand-in for Google Play services' API operation: a pending result that the API client computes
 * by running it. Not the real library.
 */
package c.d.a.a.b.m.n;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.internal.BasePendingResult;

public abstract class d_2<R extends Result> extends BasePendingResult<R>
{
    public d_2(c.d.a.a.b.m.d_2 client)
    {
        super(client);
    }

    /** Does the operation's work and returns its result. */
    public abstract R execute();
}
