/*
 * Runnable that makes the storage-permission request for the data file, selected by code.
 */
package app.sync;

import android.Manifest;
import android.util.Log;

import com.belrebex.framework.FeralGameActivity;

/**
 * Asks for the storage access the data file needs. Code 1: read access (request 1) for an
 * unreadable data file. Code 2: write access (request 2) for a missing one; when it is already
 * granted the licence check that starts the download runs. The answers arrive in the activity's
 * onRequestPermissionsResult/onActivityResult under the same codes. Once asked, a preference
 * records it, so the next ask may open the app settings instead.
 */
public class ActivityRunnable implements Runnable {
	public final FeralGameActivity activity;
	public final int code;

	public ActivityRunnable(FeralGameActivity activity, int code) {
		this.activity = activity;
		this.code = code;
	}

	@Override
	public void run() {
		// Any code other than 1 is handled as a write request.
		String permission = code == 1 ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.WRITE_EXTERNAL_STORAGE;
		String askedKey = code == 1 ? "AskedReadPermission" : "AskedWritePermission";
		if (FeralGameActivity.checkAndRequestPermission(activity, permission, code, askedKey)) {
			// In the true branch the permission is treated as held. Only code 2 moves on to
			// connect.
			if (code == 2) {
				activity.getGooglePlay().connect();
			} else {
				// Rechecking here would post this runnable again at once; with the permission
				// held there is nothing more to ask for.
				Log.w("FeralJava", "Data file unreadable although read access is granted");
			}
		} else {
			// The preference is written only when the check returns false.
			activity.getPreferences().edit().putBoolean(askedKey, true).apply();
		}
	}
}
