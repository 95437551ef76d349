/*
 * Stand-in for Google Play services sign-in (its logger). Not the real library.
 */
package c.d.a.a.a.e.d.d;

import android.util.Log;

public class j
{
    public static final j a = new j("GoogleSignIn");

    public final String tag;

    public j(String tag)
    {
        this.tag = tag;
    }

    public void a(String message)
    {
        Log.d(tag, message);
    }
}
