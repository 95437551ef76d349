/*
 * Stand-in for Google Play services sign-in's account queries (GoogleSignIn). Not the real library:
 * it reads the stand-in sign-in store, c.d.a.a.a.e.d.d.q.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import c.d.a.a.a.e.d.d.q;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.Set;

public final class GoogleSignIn
{
    /**
     * The account the sign-in store holds, or null when nobody is signed in.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        final q storage = q.b(context);

        synchronized (storage)
        {
            return storage.b;
        }
    }

    /**
     * True when the account was granted every given scope; false for a null account.
     */
    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes)
    {
        if (account == null)
            return false;

        final Set<Scope> granted = account.U();
        return granted.containsAll(Arrays.asList(scopes));
    }
}
