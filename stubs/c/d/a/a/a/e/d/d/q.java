/*
 * Stand-in for Google Play services sign-in (the sign-in store): the last signed-in account and the
 * options it was granted, kept in memory for the process. Not the real library. It starts empty.
 * Read and write its fields while holding its lock.
 */
package c.d.a.a.a.e.d.d;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public class q
{
    /**
     * Nothing is written to disk, so each new process starts signed out, unlike Play services,
     * which keeps the sign-in in shared preferences.
     */
    private static final q instance = new q();

    /** The stored account, or null. */
    public GoogleSignInAccount b;
    /** The options the stored account was granted, or null. */
    public GoogleSignInOptions c_4;

    /** The one store; the context is not needed, since the store lives in memory. */
    public static q b(Context context)
    {
        return instance;
    }

    /** Stores a signed-in account with its options. */
    public synchronized void a(GoogleSignInAccount account, GoogleSignInOptions options)
    {
        b = account;
        c_4 = options;
    }

    /** Forgets the stored account and options (sign-out). */
    public synchronized void a()
    {
        b = null;
        c_4 = null;
    }
}
