/*
 * Stand-in for Google Play services' API client base (GoogleApi): the context, options, client and
 * call manager one API's calls go through. Not the real library.
 */
package c.d.a.a.b.m;

import android.content.Context;

import c.d.a.a.b.m.n.a_2;
import c.d.a.a.b.m.n.g;

public class c_2<O>
{
    /** The application context. */
    public final Context a;
    /** The API's options. */
    public final O c_4;
    public final d_2 g_2;
    /** The API's key. */
    public final a_2 h;
    /** Runs the API's queued calls. */
    public final g i_2;

    public c_2(Context context, String apiName, O options)
    {
        Context application = context.getApplicationContext();
        a = application != null ? application : context;
        c_4 = options;
        g_2 = new d_2();
        h = new a_2(apiName);
        i_2 = new g();
    }
}
