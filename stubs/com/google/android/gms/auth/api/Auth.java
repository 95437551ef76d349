/*
 * Stand-in for Google Play services sign-in (Auth.GoogleSignInApi). Not the real library.
 *
 * The sign-in screen is asked for with the Intent c.d.a.a.a.e.d.b_2.d() builds: action
 * ACTION_SIGN_IN, extra "scopes" (String[] of the requested scope uris) and, when the request names
 * an account, "account" (its name). Its result Intent (request 1001, or 1002 for more scopes)
 * carries the account the user picked as extras:
 *   "email"          String, required: without it the sign-in counts as cancelled (12501);
 *   "id"             String, the account id (the email when missing);
 *   "scopes"         String[] of the granted scope uris;
 *   "serverAuthCode" String, optional.
 * Auth.answer plays the screen's answer: as the library's own screen, it stores the account the
 * user picked, with the scopes granted, before the result reaches the activity. Nothing else signs
 * anyone in: the sign-in store starts empty.
 */
package com.google.android.gms.auth.api;

import android.app.Activity;
import android.content.Intent;

import c.d.a.a.a.e.d.d.q;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;

import org.robolectric.Shadows;

public final class Auth
{
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";

    public static final SignInApi GoogleSignInApi = new SignInApi();

    /**
     * The sign-in screen started for screen (request 1001, or 1002 for more scopes) answers: an OK
     * answer that names an account stores it as the last signed-in one, with options granting its
     * scopes; then the result goes back to activity.
     */
    public static void answer(Activity activity, Intent screen, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_EMAIL) != null)
        {
            GoogleSignInAccount account = new GoogleSignInAccount(data.getExtras());
            GoogleSignInOptions.a_2 builder = new GoogleSignInOptions.a_2();
            builder.a.addAll(account.U());
            q.b(activity).a(account, builder.a());
        }
        Shadows.shadowOf(activity).receiveResult(screen, resultCode, data);
    }

    public static final class SignInApi
    {
        /** Reads the sign-in screen's result; the screen has already stored a picked account. */
        public GoogleSignInResult getSignInResultFromIntent(Intent data)
        {
            if (data == null || data.getStringExtra(EXTRA_EMAIL) == null)
            {
                return new GoogleSignInResult(null, new Status(12501, "Sign-in cancelled"));
            }
            return new GoogleSignInResult(new GoogleSignInAccount(data.getExtras()), Status.RESULT_SUCCESS);
        }
    }
}
