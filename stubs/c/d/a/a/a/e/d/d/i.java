/*
 * Stand-in for Google Play services sign-in (the silent sign-in operation). Not the real library.
 * It succeeds only with the stored account, and only when that account already holds every
 * requested scope; otherwise it fails with status 4 (sign-in required).
 */
package c.d.a.a.a.e.d.d;

import android.content.Context;

import c.d.a.a.a.e.d.c_2;
import c.d.a.a.b.m.d_2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;

public class i extends c.d.a.a.b.m.n.d_2<c_2>
{
    public final Context context;
    public final GoogleSignInOptions options;

    public i(d_2 client, Context context, GoogleSignInOptions options)
    {
        super(client);
        this.context = context;
        this.options = options;
    }

    @Override
    public c_2 execute()
    {
        q store = q.b(context);
        GoogleSignInAccount account;
        synchronized (store)
        {
            account = store.b;
        }
        if (account != null && account.U().containsAll(options.U()))
        {
            return new c_2(account, Status.RESULT_SUCCESS);
        }
        j.a.a("Silent sign-in needs the sign-in screen");
        return new c_2(null, new Status(4, "Sign-in required"));
    }
}
