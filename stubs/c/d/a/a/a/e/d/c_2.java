/*
 * Stand-in for Google Play services sign-in (the sign-in result a pending result delivers). Not the
 * real library.
 */
package c.d.a.a.a.e.d;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;

public class c_2 extends GoogleSignInResult
{
    public c_2(GoogleSignInAccount account, Status status)
    {
        super(account, status);
    }
}
