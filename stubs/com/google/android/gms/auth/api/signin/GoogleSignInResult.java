/*
 * Stand-in for Google Play services sign-in (GoogleSignInResult): a status and, on success, the
 * signed-in account. Not the real library.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class GoogleSignInResult implements Result
{
    /** Null unless the sign-in succeeded. */
    public final GoogleSignInAccount account;
    public final Status status;

    public GoogleSignInResult(GoogleSignInAccount account, Status status)
    {
        this.account = account;
        this.status = status;
    }

    @Override
    public Status getStatus()
    {
        return status;
    }
}
