/*
 * Stand-in for Google Play games (the players client). Not the real library.
 */
package c.d.a.a.f.f;

import android.content.Context;

import c.d.a.a.e.c_2;

public class e extends c.d.a.a.b.m.c_2<c_2.a_2>
{
    public e(Context context, c_2.a_2 options)
    {
        super(context, "Games.API", options);
    }
}
