/*
 * Stand-in for Google Play services sign-in (GoogleSignInOptions): the scopes and account a sign-in
 * asks for. Not the real library.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoogleSignInOptions
{
    public static final Scope EMAIL = new Scope("email");
    /** The OpenID scope, asked for with forced consent. */
    public static final Scope m = new Scope("openid");
    /** The default games sign-in: the games-lite scope. */
    public static final GoogleSignInOptions r = new a_2().c(new Scope("https://www.googleapis.com/auth/games_lite")).a();

    /** The account the sign-in is for, or null for any. */
    public final Account d;
    /** An ID token, a forced new server auth code and the server client id: no caller asks for them. */
    public boolean e;
    public boolean f;
    public String h;
    private final Set<Scope> scopes;

    private GoogleSignInOptions(Set<Scope> scopes, Account account)
    {
        this.scopes = scopes;
        this.d = account;
    }

    /** The requested scopes. */
    public List<Scope> U()
    {
        return new ArrayList<>(scopes);
    }

    public static class a_2
    {
        public Set<Scope> a = new HashSet<>();
        public Account f;

        public a_2()
        {
        }

        public a_2(GoogleSignInOptions options)
        {
            a.addAll(options.scopes);
            f = options.d;
        }

        /** Asks for the given scopes. */
        public a_2 c(Scope scope, Scope... more)
        {
            a.add(scope);
            for (Scope s : more)
            {
                a.add(s);
            }
            return this;
        }

        /** Asks for the email address. */
        public a_2 b()
        {
            a.add(EMAIL);
            return this;
        }

        public GoogleSignInOptions a()
        {
            return new GoogleSignInOptions(new HashSet<>(a), f);
        }
    }
}
