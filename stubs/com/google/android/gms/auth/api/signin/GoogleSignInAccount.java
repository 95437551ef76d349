/*
 * Stand-in for Google Play services sign-in (GoogleSignInAccount). Not the real library. It is
 * built only from a sign-in screen's result extras (see Auth).
 */
package com.google.android.gms.auth.api.signin;

import android.os.Bundle;

import c.d.a.a.a.e.d.d.q;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount
{
    /** The account id. */
    public final String c_4;
    /** The email address. */
    public final String e;
    private final Set<Scope> scopes = new HashSet<>();
    private final String serverAuthCode;

    public GoogleSignInAccount(Bundle extras)
    {
        e = extras.getString(Auth.EXTRA_EMAIL);
        if (e == null || e.isEmpty())
        {
            throw new IllegalArgumentException("The sign-in result names no account");
        }
        String id = extras.getString(Auth.EXTRA_ID);
        c_4 = id != null && !id.isEmpty() ? id : e;
        String[] granted = extras.getStringArray(Auth.EXTRA_SCOPES);
        if (granted != null)
        {
            for (String uri : granted)
            {
                scopes.add(new Scope(uri));
            }
        }
        serverAuthCode = extras.getString(Auth.EXTRA_SERVER_AUTH_CODE);
    }

    /** The granted scopes, as a new set the caller may change. */
    public Set<Scope> U()
    {
        return new HashSet<>(scopes);
    }

    /** Expired: this account is no longer the stored one (signed out or replaced). */
    public boolean W()
    {
        // In the library, an account expires by its token's expiry time; this stub ignores time
        // and only compares it with the stored account.
        q store = q.b(null);
        synchronized (store)
        {
            return store.b != this;
        }
    }

    /** The server auth code of the sign-in result, or null. */
    public String A()
    {
        return serverAuthCode;
    }

    @Override
    public String toString()
    {
        return "GoogleSignInAccount{" + c_4 + ", " + e + ", " + scopes + "}";
    }
}
