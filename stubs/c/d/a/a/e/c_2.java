/*
 * Stand-in for Google Play games (Games): its scope and the games client options. Not the real
 * library.
 */
package c.d.a.a.e;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class c_2
{
    /** The games scope a signed-in account needs before the player is asked for. */
    public static final Scope d = new Scope("https://www.googleapis.com/auth/games_lite");

    /** The games client options: the signed-in account the calls run for. */
    public static final class a_2
    {
        public final GoogleSignInAccount j;
        /** Client flags, passed along unread. */
        public final int e;

        private a_2(a_3 builder)
        {
            j = builder.j;
            e = builder.e;
        }

        public static final class a_3
        {
            public GoogleSignInAccount j;
            public int e;

            /** Starts from the given options (or none) and account (or none). */
            public a_3(a_2 base, GoogleSignInAccount account)
            {
                if (base != null)
                {
                    j = base.j;
                    e = base.e;
                }
                if (account != null)
                {
                    j = account;
                }
            }

            public a_2 a()
            {
                return new a_2(this);
            }
        }
    }
}
