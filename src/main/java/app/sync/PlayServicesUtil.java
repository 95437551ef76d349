package app.sync;

import android.content.Context;

import java.util.Arrays;
import java.util.Set;

import c.d.a.a.a.e.d.d.q;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

/**
 * Argument checks and sign-in queries shared by the Google Play services code.
 */
public class PlayServicesUtil {
	/**
	 * The account the sign-in store holds, or null when nobody is signed in.
	 */
	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		final q storage = q.b(context);

		synchronized (storage) {
			return storage.b;
		}
	}

	/**
	 * True when the account was granted every given scope; false for a null account.
	 */
	public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
		if (account == null)
			return false;

		final Set<Scope> granted = account.U();
		return granted.containsAll(Arrays.asList(scopes));
	}

	public static <T> T checkNotNull(T reference, Object message) {
		if (reference == null)
			throw new NullPointerException(String.valueOf(message));

		return reference;
	}

	public static void checkArgument(boolean expression, Object message) {
		if (!expression)
			throw new IllegalArgumentException(String.valueOf(message));
	}

	public static String checkNotEmpty(String s) {
		if (s == null || s.isEmpty())
			throw new IllegalArgumentException("Given String is empty or null");

		return s;
	}

	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}

	/**
	 * A readable name for the common status codes.
	 */
	public static String getStatusCodeString(int statusCode) {
		switch (statusCode) {
			case 0:
				return "SUCCESS";
			case 4:
				return "SIGN_IN_REQUIRED";
			case 7:
				return "NETWORK_ERROR";
			case 8:
				return "INTERNAL_ERROR";
			case 10:
				return "DEVELOPER_ERROR";
			case 13:
				return "ERROR";
			case 16:
				return "CANCELED";
			case 12500:
				return "SIGN_IN_FAILED";
			case 12501:
				return "SIGN_IN_CANCELLED";
			case 12502:
				return "SIGN_IN_CURRENTLY_IN_PROGRESS";
			default:
				return "unknown status code: " + statusCode;
		}
	}
}
