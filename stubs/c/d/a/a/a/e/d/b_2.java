/*
 * Stand-in for Google Play services sign-in (GoogleSignInClient): builds the sign-in screen's Intent
 * and signs out. Not the real library.
 */
package c.d.a.a.a.e.d;

import android.content.Context;
import android.content.Intent;

import c.d.a.a.a.e.d.d.j;
import c.d.a.a.a.e.d.d.q;
import c.d.a.a.b.o.n;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.List;

public class b_2 extends c.d.a.a.b.m.c_2<GoogleSignInOptions>
{
    /** Turns a sign-in result into its account. */
    public static final class b_3 implements n.a_2<c_2, GoogleSignInAccount>
    {
        @Override
        public GoogleSignInAccount a(c_2 result)
        {
            return result.account;
        }
    }

    public static final b_3 j_2 = new b_3();

    public b_2(Context context, GoogleSignInOptions options)
    {
        super(context, "Auth.GOOGLE_SIGN_IN_API", options);
    }

    /**
     * The sign-in mode: 3 would mean no silent sign-in. This stand-in always tries the silent
     * sign-in against the stored account first.
     */
    public int f()
    {
        return 1;
    }

    /** The Intent that opens the sign-in screen for these options (extras: see Auth). */
    public Intent d()
    {
        List<Scope> scopes = c_4.U();
        String[] uris = new String[scopes.size()];
        for (int k = 0; k < uris.length; k++)
        {
            uris[k] = scopes.get(k).getScopeUri();
        }
        Intent intent = new Intent(Auth.ACTION_SIGN_IN);
        intent.putExtra(Auth.EXTRA_SCOPES, uris);
        if (c_4.d != null)
        {
            intent.putExtra(Auth.EXTRA_ACCOUNT, c_4.d.name);
        }
        return intent;
    }

    /** Signs out: forgets the stored account and options. */
    public void e()
    {
        j.a.a("signOut()");
        // Sign-out here only clears the in-memory store and reports nothing back, unlike Play
        // services, whose signOut returns a Task that completes once sign-out is done.
        q.b(a).a();
    }
}
