/*
 * Hosts a native game in an Android NativeActivity and gives the native side, through @Keep
 * methods and the static native declarations, dialogs, text input, sharing, e-mail, downloads,
 * battery and network queries, an offscreen WebView and preference storage. Startup is a queue of
 * runnables built in onStartupDialog: runNextStartupTask runs one task on the UI thread, and each
 * task hands control on by calling runNextStartupTask again, either directly or from a later
 * callback such as the sign-in result, the drive sync finish or the service response, until
 * notifyStartupComplete reports to native code. Work asked for while the activity is not resumed
 * is held by runWhenActive in pendingRunnables and replayed in onResume. The flags started,
 * resumed, startupComplete, syncReady and the driveSync* group are shared by these callbacks and
 * decide which step runs next, while dialogLock serialises dialog creation with calls back into
 * native dialog code.
 */
package com.belrebex.framework;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.FragmentManager;
import android.app.NativeActivity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebMessage;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.overlay.ui.BaseDialogFragment;
import app.overlay.ui.CustomDialog;
import app.overlay.ui.InputTypes;
import app.overlay.ui.LoadingDialog;
import app.overlay.ui.NotchCalibrationDialog;
import app.overlay.ui.OverlayUpdateRunnable;
import app.overlay.ui.PregameDialog;
import app.overlay.ui.QueuedDialogFragment;
import app.overlay.ui.RetryRunnable;
import app.overlay.ui.SettingsTabsFragment;
import app.overlay.ui.SimpleTextInputDialog;
import app.overlay.ui.TextInputDialog;
import app.sync.ContentFiles;
import app.sync.ControllerRefreshRunnable;
import app.sync.GameClient;
import app.sync.GameServices;
import app.sync.ImmersiveRunnable;
import app.sync.LifecycleObserver;
import app.sync.OffscreenCaptureCallback;
import app.sync.ServiceCallbackRunnable;
import app.sync.SyncManager;
import app.sync.TaskExecutor;
import app.sync.cloud.CloudStorage;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.framework.fragments.FeralOverlay;
import com.belrebex.framework.fragments.FeralOverlay_FeralNet;
import com.belrebex.xcom2_android.R;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.annotation.KeepName;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

public abstract class FeralGameActivity extends NativeActivity
	implements ComponentCallbacks2, PregameDialog.GameHost, TextInputDialog.TextInputHost, FeralGooglePlayServices.ActivityHost, SyncManager.Listener, FeralOverlay.OverlayCallback, FeralOverlay_FeralNet.ActivityHost, SimpleTextInputDialog.Host,	FeralCommonDialog.DialogCallback, CustomDialog.Host, FeralAudioDeviceDetector.AudioDeviceListener, NotchCalibrationDialog.CalibrationHost
{
    /**
     * Created in onCreate. Most sign-in, OBB and activity-result paths dereference it without a
     * null check.
     */
    public FeralGooglePlayServices googlePlay;
	/**
	 * Only created when the manifest both sets a games app id and requests the billing permission,
	 * so it can be null.
	 */
	public FeralGoogleBillingServices billing;
    public FeralOverlay overlay;
	public LoadingDialog loadingScreen;
	public PregameDialog pregameDialog;
    public FeralAudioDeviceDetector audioDetector;
    public FeralGameControllerDetector controllerDetector;
	public FeralCipher cipher;
	/**
	 * Holds the text input dialog that is open. It is replaced by showTextInputDialog and cleared
	 * by hideTextInputDialog.
	 */
	public InputTypes textInputDialog;
	/**
	 * The one progress dialog that showProgressDialog updates in place. hideProgressDialog
	 * dismisses it and sets it back to null.
	 */
	public FeralCommonDialog progressDialog;
	public boolean createPlayerOption;
	public boolean onlineOption;
	/**
	 * FIFO of startup steps, filled in onStartupDialog and consumed one entry per
	 * runNextStartupTask call. A step that never calls runNextStartupTask stops the chain until
	 * some callback does.
	 */
	public final Queue<Runnable> startupTasks = new LinkedList<>();
	/**
	 * Set in onCreate and onStart and cleared in onStop. While it is false, notifyStartupComplete
	 * only marks startup as deferred.
	 */
	public boolean started;
	/**
	 * Keeps connectIfNeeded from being started twice by the startup task. onResume resets it
	 * unless that resume starts sign-in itself.
	 */
	public boolean signInStarted;
	/**
	 * Set when startup finishes while the activity is stopped. It blocks runNextStartupTask, and
	 * onStart completes startup when it sees it.
	 */
	public boolean startupDeferred;
	public boolean startupComplete;
	/**
	 * True while the sign-in startup step is waiting for a drive sync answer. Callbacks that see
	 * it true call updateDriveSyncState(true) to resume startup.
	 */
	public boolean syncReady;
	/**
	 * Written by the drive refresh startup step and read from the sync executor thread, hence
	 * volatile. onDriveSyncFinished reads and clears it under the activity's monitor.
	 */
	public volatile boolean driveSyncPending;
	/**
	 * Copied from the createPlayer startup option. When it is set, a successful sign-in asks the
	 * user about drive syncing once and then clears it.
	 */
	public boolean driveSyncChoice;
	/**
	 * Marks that the sign-in or drive access outcome is known. updateDriveSyncState only lets
	 * startup continue once it is true, or when sign-in is disabled.
	 */
	public boolean driveSyncRequested;
	public FeralOffscreenWebView offscreenWebView;
	public GameServices gameServices;
	public ServiceCallback serviceCallback;
	public Intent powerSaveIntent;
	/**
	 * The power save broadcast is not sticky, so the flag, not the returned intent, decides
	 * whether the receiver is already registered.
	 */
	public boolean powerSaveRegistered;
	public boolean powerSaveMode;
	public Intent batteryIntent;
	/**
	 * Non-null while a share chooser started by this activity is open. New share requests are
	 * ignored until result 1004 clears it.
	 */
	public Intent shareIntent;
	/**
	 * Non-null while an e-mail activity is open. Result 1003 clears it and tells native code.
	 */
	public Intent emailIntent;
	/**
	 * Set in onStart and onResume and cleared in onPause. runWhenActive runs work at once only
	 * while it is true.
	 */
	public boolean resumed;
	/**
	 * Guarded by dialogLock. Native code is told only when the count moves from 0 to 1 and from 1
	 * to 0.
	 */
	public int dialogsOpenCount;
	/**
	 * Static, so every instance and the background completion task in hideAlertDialog lock the
	 * same object.
	 */
	public static final Object dialogLock = new Object();
	/**
	 * Taken from the playTutorial option. It gates the pregame dialog step and the FeralNet
	 * overlay tab.
	 */
	public boolean pregameUiEnabled;
	public boolean hasHardNavBar;
    /**
     * Left null when the manager has no entries and is not configured. Backup, refresh and
     * permission paths test for null before use.
     */
    public SyncManager driveSync;
    /**
     * With progressMax non-zero, showProgressDialog rescales updates as (progressBase + progress)
     * / progressMax. For example, base 1, progress 0.5 and max 4 give 0.375. A max of 0 passes
     * progress through unchanged.
     */
    public int progressBase;
    public int progressMax;
    /**
     * Work deferred by runWhenActive, replayed in order by onResume. It is allocated in onCreate
     * before super.onCreate so that the queue exists from the start.
     */
    public Queue<PendingRunnable> pendingRunnables;

	/**
	 * Passed with the package name into the client that the first startup step builds for the
	 * service request.
	 */
	public static final byte[] cipherKey =
		{
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
		};

	/**
	 * Returned to the caller of getBatteryStatus. The keep annotations stop code shrinking from
	 * renaming the class or its fields.
	 */
	@Keep
	public static class BatteryStatus
	{
		@KeepName public boolean mIsCharging;
		@KeepName public int mLevel;
		@KeepName public int mMax;
		@KeepName public boolean mLowPowerMode;

		public BatteryStatus(boolean charging, int level, int max, boolean lowPowerMode)
		{
			mIsCharging = charging;
			mLevel = level;
			mMax = max;
			mLowPowerMode = lowPowerMode;
		}
	}

	/**
	 * Called from attachBaseContext with the base context, before onCreate runs. Entries are split
	 * on underscores into language, country and variant.
	 */
	public abstract String[] getLocaleList(Context context);
	public abstract String getGameTitle();
	public abstract String getGameName();

	public interface ActivityResultListener
	{
		void onResult(int requestCode, int resultCode, Intent intent);
	}

	/**
	 * Consulted by onActivityResult only for request codes it does not handle itself, meaning
	 * anything other than 1, 2 and 1001 to 1004.
	 */
	public final Map<Integer, ActivityResultListener> activityResultListeners = new HashMap<>();

	/**
	 * Returns true if the permission is already granted. Otherwise requests it, or opens the
	 * app settings when it was asked before and the system will no longer show the request.
	 */
	public static boolean checkAndRequestPermission(FeralGameActivity activity, String permission, int requestCode, String askedPrefKey)
	{
		boolean granted = true;

		if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
		{
			boolean openSettings;
			// The key is only read here. A caller must store true under it after asking once, or
			// the settings branch is never taken.
			if (activity.getPreferences().getBoolean(askedPrefKey, false))
			{
				openSettings = !activity.shouldShowRequestPermissionRationale(permission);
			}
			else
			{
				openSettings = false;
			}

			if (openSettings)
			{
				Intent intent = new Intent();
				intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
				// The settings screen is started for a result with the same request code, so codes
				// 1 and 2 are rechecked in onActivityResult as well as in
				// onRequestPermissionsResult.
				activity.startActivityForResult(intent, requestCode);
			}
			else
			{
				ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
			}

			granted = false;
		}

		return granted;
	}

	@Keep
	public void addAndroidPreference(String key, String value)
	{
		SharedPreferences prefs = getPreferences();
		String pref = prefs.getString(key, null);

		if (pref == null)
		{
			if (!value.isEmpty())
			{
				prefs.edit().putString(key, value).apply();
			}
		}
	}

	@Keep
	public String getAndroidPreference(String key)
	{
		return getPreferences().getString(key, null);
	}

	@Keep
	public void setCurrentLocale(String locale)
	{
		if (locale == null)
		{
			// An empty stored locale is treated like an unset one by attachBaseContext, which then
			// derives the locale from the system on the next creation.
			locale = "";
		}
		getPreferences().edit().putString("_locale", locale).apply();
	}

	@Keep
	public boolean isDataFilesVerified()
	{
		// False until googlePlay exists. Otherwise it mirrors the OBB presence flag held by
		// googlePlay.
		return (googlePlay != null && googlePlay.obbPresent);
	}

	@Keep
	public boolean hasHardNavigationBar()
	{
		return hasHardNavBar;
	}

	@Keep
	public void setRenderUnderNotch(boolean enabled)
	{
		// Persisted first so that the immersive runnable sees the new value. runWhenActive(false)
		// delays the UI post until the activity is resumed.
		getPreferences().edit().putBoolean("RenderUnderNotch", enabled).apply();
		runWhenActive(false, new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new ImmersiveRunnable(FeralGameActivity.this));
			}
		});
	}

	@Keep
	public FeralAudioDeviceDetector getAudioDeviceDetector()
	{
		return audioDetector;
	}

	@Keep
	public FeralGameControllerDetector getGameControllerDetector()
	{
		return controllerDetector;
	}

	@Keep
	public FeralGooglePlayServices getGooglePlay()
	{
		return googlePlay;
	}

	@Keep
	public FeralCipher getCipher()
	{
		// Built on first request and reused afterwards.
		if (cipher == null)
		{
			cipher = new FeralCipher(this);
		}

		return cipher;
	}

	/**
	 * Each offscreen WebView method posts to the UI thread, where the WebView must be used, and
	 * does nothing when no view exists.
	 */
	@Keep
	public void loadOffscreenURL(final String url)
	{
		runOnUiThread(new Runnable() {
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void run()
			{
				if (offscreenWebView != null)
				{
					offscreenWebView.loadUrl(url);
				}
			}
		});
	}

	@Keep
	public void postOffscreenMessage(final String message)
	{
		runOnUiThread(new Runnable() {
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void run()
			{
				if (offscreenWebView != null)
				{
					// postWebMessage needs API level 23, hence the TargetApi annotations on these
					// runnables.
					offscreenWebView.postWebMessage(new WebMessage(message), Uri.EMPTY);
				}
			}
		});
	}

	@Keep
	public void startOffscreenWebView()
	{
		runOnUiThread(new Runnable() {
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void run()
			{
				if (offscreenWebView == null)
				{
					offscreenWebView = new FeralOffscreenWebView(getApplicationContext());
				}
			}
		});
	}

	@Keep
	public void destroyOffscreenWebView()
	{
		runOnUiThread(new Runnable() {
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void run()
			{
				// Only the reference is dropped here. The next startOffscreenWebView builds a new
				// view.
				offscreenWebView = null;
			}
		});
	}

	@Keep
	public void triggerOffscreenCapture(final int width)
	{
		runOnUiThread(new Runnable() {
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void run()
			{
				FeralOffscreenWebView webView = offscreenWebView;
				if (webView != null)
				{
					// The visual state callback is registered with request id 0 and gets the view
					// and the requested capture width.
					webView.postVisualStateCallback(0L, new OffscreenCaptureCallback(webView, width));
				}
			}
		});
	}

	@Keep
	public void resizeOffscreenWebView(final int width, final int height)
	{
		runOnUiThread(new Runnable() {
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void run()
			{
				if (offscreenWebView != null)
				{
					offscreenWebView.resize(width, height);
				}
			}
		});
	}

	@Keep
	public void onRequestNotchCalibration()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				NotchCalibrationDialog notch = new NotchCalibrationDialog();
				notch.host = FeralGameActivity.this;
				notch.cancelable = true;
				notch.dismissOnTouch = true;
				// The dialog reports back through this activity, which implements
				// NotchCalibrationDialog.CalibrationHost.
				notch.show(getFragmentManager(), "NotchCallibration");
			}
		});
	}

	public static native void nativePerformNotchCalibration(Object notch);
	
	@Keep
	public boolean hasNetworkCapability(int capabilityId)
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkCapabilities capabilities = null;
		
		if (cm != null)
		{
			Network network = cm.getActiveNetwork();
			
			if (network != null)
			{
				capabilities = cm.getNetworkCapabilities(network);
			}
		}
		
		if (capabilities != null)
		{
			return capabilities.hasCapability(capabilityId);
		}
		
		return false;
	}

	@Keep
	public int getNetworkType()
	{
		/*
		0: offline
		1: online over cellular or VPN
		2: online over wifi, bluetooth, ethernet or wifi aware
		 */
		int networkType = 0;
		
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkCapabilities capabilities = null;
		if (cm != null)
		{
			Network network = cm.getActiveNetwork();
			
			if (network != null)
			{
				capabilities = cm.getNetworkCapabilities(network);
			}
		}
		
		if (capabilities != null)
		{
			// Wi-Fi class transports are tested first, so a network that has both Wi-Fi and VPN
			// transports reports 2, not 1.
			if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
				capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ||
				capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
				capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE))
			{
				networkType = 2;
			}
			else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
					 capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
			{
				networkType = 1;
			}
		}
		
		return networkType;
	}

	@Keep
	public String getNetworkOperatorName()
	{
		// Stays empty when the device has no telephony service.
		String operatorName = "";
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			operatorName = tm.getNetworkOperatorName();
		}
		
		return operatorName;
	}

	@Keep
	public void hideTextInputDialog()
	{
		if (textInputDialog != null)
		{
			textInputDialog.dialog.dismiss();
		}

		// Cleared even when no dialog was open, so calling this twice is harmless.
		textInputDialog = null;
	}

	@Keep
	public void showTextInputDialog(boolean singleLine, final int allowed_inputs_mask, final int max_len, String title, String contents, final int return_key_type)
	{
		if (textInputDialog != null)
		{
			hideTextInputDialog();
		}

		if (title == null || title.isEmpty())
		{
			// A null or empty title falls back to the generic input label resource.
			title = getString(R.string.text_input_label);
		}

		textInputDialog = new InputTypes(singleLine, allowed_inputs_mask, max_len, title, contents, return_key_type);

		InputTypes.InputDialog dialog = textInputDialog.dialog;
		// InputTypes chooses the concrete dialog class, so the host is set through whichever host
		// interface that class uses.
		if (dialog instanceof SimpleTextInputDialog)
		{
			((SimpleTextInputDialog) dialog).host = this;
		} else
		{
			((TextInputDialog) dialog).host = this;
		}

        if (!singleLine)
		{
			// Native code is told that the overlay changed, with the keyboard flag set, only for
			// multi-line input.
			nativeOverlayUpdated(true);
		}

		textInputDialog.dialog.show(getFragmentManager(), "text_input");
	}

    @Keep
    public int showCustomDialog(final String layoutName, final boolean cancelable, final boolean dismissable)
    {
        // The layout is found by resource name. An unknown name yields 0, shows nothing and
        // returns 0 as the dialog id.
        final int id = getResources().getIdentifier(layoutName, "layout", getPackageName());

        int dialogId = 0;
        if (id != 0)
        {
            // The id is returned to the caller at once, while the dialog itself is shown later on
            // the UI thread with the layout name as its fragment tag.
            dialogId = Utilities.generateId();
            final int _id = dialogId;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomDialog dialog = new CustomDialog();
                    dialog.layoutResId = id;
                    dialog.host = FeralGameActivity.this;
                    dialog.dialogId = _id;
                    dialog.cancelable = cancelable;
                    dialog.dismissOnTouch = dismissable;
                    dialog.show(getFragmentManager(), layoutName);
                }
            });
        }

        return dialogId;
    }

    @Keep
    public int showProgressDialog(final float progress, final String title, final String body, final String subtitle, final String cancelLabel, final int cancelId)
    {
        int dialogId = 0;
        // Reusing the existing dialog's id lets repeated calls update one dialog instead of
        // stacking new ones.
        if (progressDialog != null)
        {
            dialogId = progressDialog.dialogId;
        }
        else
        {
            dialogId = Utilities.generateId();
        }

        final int _id = dialogId;
        runWhenActive(true, new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null)
                {
                    progressDialog = FeralCommonDialog.createProgressDialog(_id,
                            FeralGameActivity.this,
                            FeralGameActivity.this,
                            progress,
                            title,
                            body,
                            subtitle,
                            cancelLabel,
                            cancelId);
                }
                else
                {
					// Null title or body arguments keep the current text, so callers can update
					// only the progress.
					if (title != null)
					{
						progressDialog.titleText = title;
						TextView titleView = progressDialog.titleView;
						if (titleView != null)
						{
							progressDialog.setViewText(titleView, title);
						}
					}

					if (body != null)
					{
						progressDialog.bodyText = body;
						TextView messageView = progressDialog.bodyView;
						if (messageView != null)
						{
							progressDialog.setViewText(messageView, body);
						}
					}

					// A cancelId of 0 keeps the current id. Otherwise the second button, index 1,
					// which is the cancel button, gets the new id.
					if (cancelId != 0)
					{
						BaseDialogFragment.ButtonInfo[] buttonInfos = progressDialog.buttonInfos;
						if (1 < buttonInfos.length && buttonInfos[1] != null)
						{
							buttonInfos[1].id = cancelId;
						}
					}

                    // Only updates are rescaled by progressBase and progressMax. The first call
                    // passes the raw progress to createProgressDialog.
                    float _progress = progress;
                    if (progressMax != 0)
                    {
                        _progress = (progressBase + progress) / progressMax;
                    }

                    progressDialog.updateProgress(subtitle, null, _progress, 0);
                }
            }
        });

        return dialogId;
    }

	@Keep
	public void hideProgressDialog()
	{
		runWhenActive(true, new Runnable() {
			@Override
			public void run() {
                if (progressDialog != null)
				{
                    progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}

	@Keep
	public int showAlertDialog(final String title, final String message, final String subtitle, final String[] buttons, final int[] icons, final FeralCommonDialog.Component[] components, final float autoHideDelay)
	{
        final int dialogId = Utilities.generateId();
		runWhenActive(true, new Runnable() {
			@Override
			public void run() {
				// An open overlay is closed before the alert is created so that the two are not on
				// screen together.
				if (overlay != null && overlay.isOverlayOpened())
				{
					overlay.animateOpen(false);
				}

				synchronized (dialogLock)
				{
					FeralCommonDialog.createDialog(dialogId,
							FeralGameActivity.this, FeralGameActivity.this, title, message, subtitle, buttons,
							icons, components);

					// The delay is in seconds and converted to milliseconds, so 2.5 gives 2500 ms.
					// Zero or negative values, such as the -1 used for FeralNet login errors,
					// leave the alert up.
					if (autoHideDelay > 0f)
					{
						// The Handler is created inside a UI thread runnable, so the hide is
						// posted to the main looper.
						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								hideAlertDialog(dialogId);
							}
						}, Math.round(autoHideDelay * 1000.0f));
					}
				}
			}
		});

		return dialogId;
	}

    @Keep
    public void hideAlertDialog(final int dialogId)
    {
        runWhenActive(true, new Runnable() {
            @Override
            public void run() {
                synchronized (dialogLock)
                {
                    // A dialog that is no longer found is ignored, and then no completion is
                    // reported.
                    final FeralCommonDialog dialog = (FeralCommonDialog) BaseDialogFragment.findDialog(dialogId);
                    if (dialog != null)
                    {
                        dialog.dismiss();

						// Native completion is reported with action 0 and button 0 from a
						// background executor, taking dialogLock again there rather than holding
						// it on the UI thread.
						TaskExecutor async = new TaskExecutor(null);
						Runnable complete = new Runnable()
						{
							@Override
							public void run()
							{
								synchronized (dialogLock)
								{
									nativeDialogComplete(dialog.dialogId, 0, 0, null);
								}
							}
						};
						async.executor.submit(new TaskExecutor.RunnableTask(async.executor, complete));
                    }
                }
            }
        });
    }

	@Keep
	public void setAlertMessage(int dialogId, final String title, final String body, final String subtitle)
	{
		runWhenActive(true, new Runnable() {
			// The dialog id is not final, so it is copied into the anonymous runnable through
			// setDialogId before the runnable is queued.
			int _dialogId;

			@Override
			public void run() {
				FeralCommonDialog dialog = (FeralCommonDialog) BaseDialogFragment.findDialog(_dialogId);
				if (dialog != null) {
					if (title != null) {
						dialog.setTitle(title);
					}

					if (body != null) {
						dialog.setMessage(body);
					}

					if (subtitle != null) {
						dialog.setSubtitle(subtitle);
					}
				}
			}

			Runnable setDialogId(int dialogId)
			{
				_dialogId = dialogId;
				return this;
			}
		}.setDialogId(dialogId));
	}

	@Keep
	public void setAlertDialogButton(int dialogId, final int button, final boolean enabled)
	{
		// The dialog lookup runs on the caller's thread once the activity is resumed. Only the
		// view changes are posted to the UI thread.
		runWhenActive(false, new Runnable() {
			int _dialogId;

			@Override
			public void run() {
				final BaseDialogFragment dialog = BaseDialogFragment.findDialog(_dialogId);
				if (dialog != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Buttons are numbered from 1
							int index = button - 1;
							// Button 2 maps to index 1. Button 0 or a number past the recorded
							// button infos is ignored.
							if (index >= 0) {
								BaseDialogFragment.ButtonInfo[] buttonInfos = dialog.buttonInfos;
								if (index < buttonInfos.length && buttonInfos[index] != null) {
									buttonInfos[index].enabled = enabled;

									Button[] buttons = dialog.buttons;
									if (buttons != null && buttons.length > index) {
										Button b = buttons[index];
										b.setEnabled(enabled);
										// A disabled button is drawn at half alpha as well as
										// being made unclickable.
										b.setAlpha(enabled ? 1.0f : 0.5f);
									}
								}
							}
						}
					});
				}
			}

			Runnable setDialogId(int dialogId)
			{
				_dialogId = dialogId;
				return this;
			}
		}.setDialogId(dialogId));
	}

	@Keep
	public void setAlertProgress(int dialogId, final String title, final String subtitle, final float progress, final int maxProgress)
	{
		runWhenActive(true, new Runnable() {
			int _dialogId;

			@Override
			public void run() {
				FeralCommonDialog dialog = (FeralCommonDialog) BaseDialogFragment.findDialog(_dialogId);
				if (dialog != null) {
					// The title and subtitle are handed to the dialog as they are, nulls included.
					dialog.updateProgress(title, subtitle, progress, maxProgress);
				}
			}

			Runnable setDialogId(int dialogId)
			{
				_dialogId = dialogId;
				return this;
			}
		}.setDialogId(dialogId));
	}

	@Keep
	public void setAlertComponentVisibility(int dialogId, final int component, final int index, final boolean visible)
	{
		runWhenActive(true, new Runnable() {
			int _dialogId;

			@Override
			public void run() {
				FeralCommonDialog dialog = (FeralCommonDialog) BaseDialogFragment.findDialog(_dialogId);
				if (dialog != null) {
					int count = -1;
					int visibility = (visible ? View.VISIBLE : View.GONE);
					// count is the position in the full component list, not among the components
					// of the matching type. With components [text, button, button], a button type
					// and index 2 change only the third element, and index 0 changes nothing.
					// Index -1 changes every component of that type.
					for (FeralCommonDialog.Component c : dialog.components) {
						count++;
						if (c.mType == component) {
							if (index != -1) {
								if (count != index) {
									continue;
								}
							}

							if (c.mView != null) {
								c.mView.setVisibility(visibility);
							}
						}
					}
				}
			}

			Runnable setDialogId(int dialogId)
			{
				_dialogId = dialogId;
				return this;
			}
		}.setDialogId(dialogId));
	}

	@Keep
	public void addDialogFocus(boolean create)
	{
		// Dialog creation and dismissal from several threads share this counter, so it is changed
		// only under dialogLock.
		synchronized (dialogLock)
		{
			if (create)
			{
				dialogsOpenCount++;
				if (dialogsOpenCount == 1)
				{
					nativeSetDialogsOpen(true);
				}
			} else
			{
				dialogsOpenCount--;
				if (dialogsOpenCount == 0)
				{
					nativeSetDialogsOpen(false);
				}
			}
		}
	}

	@Keep
	public void hideLoadingScreen()
	{
		// The loading screen is created in the runnable queued by onAttachedToWindow.
		loadingScreen.dismiss();
		loadingScreen = null;
	}

	@Keep
	public void sendNotification(String title, String text, int id)
	{
		Context context = this;
		// Tapping the notification brings this activity class to the front. The "general" channel
		// used here is created in onCreate.
		Intent appintent = new Intent(context, this.getClass());
		appintent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, appintent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general");
		builder.setSmallIcon(R.mipmap.ic_launcher);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setContentIntent(pendingIntent);
		builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		// The notification is ongoing, so the user cannot swipe it away, and posting again with
		// the same id replaces it.
		builder.setOngoing(true);
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		Notification n = builder.build();
		notificationManager.notify(id, n);
	}
	
	@Keep
	public FeralGoogleBillingServices getBilling()
	{
		return billing;
	}
	
	@Keep
	public String[] getInAppProductsList()
	{
		// No products are listed here. Subclasses can override this.
		return null;
	}

	@Keep
	public BatteryStatus getBatteryStatus()
	{
		if (batteryIntent == null)
		{
			IntentFilter bf = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// ACTION_BATTERY_CHANGED is sticky, so registering returns the current battery intent
			// at once, and the receiver keeps it fresh afterwards.
			batteryIntent = getApplicationContext().registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					batteryIntent = intent;
				}
			}, bf);
		}

		// Unlike the battery's, this broadcast is not sticky: registering returns null, so a flag
		// keeps it to one receiver.
		if (!powerSaveRegistered)
		{
			powerSaveRegistered = true;
			IntentFilter pf = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
			powerSaveIntent = getApplicationContext().registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					powerSaveIntent = intent;
					powerSaveMode = isPowerSaveMode();
				}
			}, pf);
			powerSaveMode = isPowerSaveMode();
		}

		// Missing extras read as -1. A level of 45 with a scale of 100 is returned as level 45 and
		// max 100, and the caller does the division.
		int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int maxLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// A full battery on the charger counts as charging.
		boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);

		return new BatteryStatus(isCharging, level, maxLevel, powerSaveMode);
	}

	public final SharedPreferences getPreferences()
	{
		// The same default preference file that attachBaseContext reads before onCreate.
		return PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	}

	/**
	 * Checks if shared preference to use google signin is enabled
	 */
	public boolean isGoogleSignInEnabled()
	{
		return getPreferences().getBoolean("UseGoogleSignIn", true);
	}

	/**
	 * Checks if shared preference to use drive data syncing is enabled, and google signin too
	 */
	public boolean isDriveSyncEnabled()
	{
		// Both preferences default to true, so drive sync counts as enabled until one of them is
		// written false.
		return getPreferences().getBoolean("UseDriveSaveSync", true) && isGoogleSignInEnabled();
	}

	/**
	 * Called once the drive sync handler has been created; does nothing by default.
	 * @param driveSync a <code>SyncManager</code> object.
	 */
	public void setDriveSyncListener(SyncManager driveSync)
	{
	}

	public String getLocalizedString(int resId)
	{
		// Every #{game_name} placeholder in the resource string is replaced by the subclass's game
		// title.
		return getResources().getString(resId).replace("#{game_name}", getGameTitle());
	}

	public String getNativeString(int resId)
	{
		// The raw resource string is passed to native code for substitution.
		return nativeStringReplace(getResources().getString(resId));
	}

	public void runWhenActive(boolean onUiThread, Runnable runnable)
	{
		// When resumed, UI work is posted and other work runs inline on the caller's thread. When
		// not resumed, the runnable is queued with its thread choice and onResume replays the
		// queue in order.
		if (resumed)
		{
			if (onUiThread)
			{
				runOnUiThread(runnable);
			}
			else
			{
				runnable.run();
			}
		}
		else
		{
			pendingRunnables.offer(new PendingRunnable(onUiThread, runnable));
		}
	}

	@Override
	public void onDriveSyncFinished(boolean changed)
	{
		// The flag is read and cleared in one locked step, so only the first finish advances
		// startup. The cancel button and the end of the sync task both report here, from different
		// threads, and the later of the two is ignored.
		boolean wasPending;
		synchronized (this)
		{
			wasPending = driveSyncPending;
			driveSyncPending = false;
		}

		if (wasPending)
		{
			// Startup continues first. The forced backup after it only starts if startupComplete
			// is already set when this line is reached.
			hideProgressDialog();
			runNextStartupTask();
			asyncDriveBackup(true);
		}
	}

	@Keep
	public void asyncDriveBackup(final boolean force)
	{
		SyncManager sync = driveSync;
		// No backup runs before startup completes or when drive sync was dropped in onCreate.
		if (sync != null && startupComplete)
		{
			Runnable backup = new Runnable() {
				@Override
				public void run() {
					SyncManager manager = driveSync;
					synchronized (SyncManager.LOCK)
					{
						// Under SyncManager.LOCK the staged list is rebuilt from every entry.
						// Remote backups are scanned only when the backend is connected, and each
						// staged index is synced with that availability and the force flag.
						manager.staged.clear();
						manager.deferred.clear();

						boolean available = manager.backend.isConnected();
						if (available)
						{
							manager.scanBackups();
						}
						manager.staged.addAll(manager.entries);

						for (int i = 0; i < manager.staged.size(); i++)
						{
							manager.syncItem(available, i, force);
						}

						// Whatever sits in deferred after the per-item loop is uploaded in the
						// same locked pass.
						for (SyncManager.SyncEntry entry : manager.deferred)
						{
							manager.uploadEntry(entry);
						}
					}
				}
			};

			CloudStorage backend = sync.backend;
			// Backups run on the cloud backend's executor, the same one as the startup sync task.
			TaskExecutor async = new TaskExecutor(backend.executor);
			async.executor.submit(new TaskExecutor.RunnableTask(async.executor, backup));
		}
	}

	@Keep
	public void downloadFile(final String url, final String localFile)
	{
		TaskExecutor async = new TaskExecutor(null);
		Runnable download = new Runnable() {
			@Override
			public void run() {
				// A null URL or null path makes the task do nothing.
				if (url != null && localFile != null)
				{
					byte[] buffer = new byte[1024];
					try
					{
						HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
						try
						{
							// Only download again when the stored ETag no longer matches
							File etagFile = Utilities.getEtagFile(new File(localFile));
							if (etagFile.exists())
							{
								// A stored ETag makes this a conditional request. Any response
								// other than 200, such as 304, leaves both the file and the stored
								// ETag unchanged.
								connection.setRequestProperty("If-None-Match", Utilities.Files.readString(etagFile));
							}

							if (connection.getResponseCode() == 200)
							{
								InputStream inputStream = connection.getInputStream();
								// The local file is truncated and rewritten with the new body in
								// 1024-byte chunks.
								FileOutputStream outStream = new FileOutputStream(localFile, false);
								while (true)
								{
									int read = inputStream.read(buffer);
									if (read <= 0)
									{
										break;
									}
									outStream.write(buffer, 0, read);
								}
								outStream.close();

								String etag = connection.getHeaderField("Etag");
								// The header is looked up under two spellings. An ETag is saved
								// only when it is non-empty.
								if (etag == null || etag.length() == 0)
								{
									etag = connection.getHeaderField("ETag");
								}

								if (etag != null && etag.length() > 0)
								{
									Utilities.Files.writeString(etagFile, etag);
								}
							}
						}
						finally
						{
							connection.disconnect();
						}
					}
					catch (IOException e)
					{
						// I/O failures are only logged. The caller gets no result from this
						// method.
						e.printStackTrace();
					}
				}
			}
		};
		async.executor.submit(new TaskExecutor.RunnableTask(async.executor, download));
	}

	@Override
	public void onGooglePlayConnected(boolean success, String eventGamePlayerId)
	{
		if (success)
		{
			nativeGooglePlayConnected(eventGamePlayerId);

			// The drive branch needs drive sync enabled, a configured sync manager, and either
			// drive access still needed or a pending user choice from the startup options.
			if (isDriveSyncEnabled() && driveSync != null && driveSync.configured &&
					(googlePlay.needsDriveAccess() || driveSyncChoice))
			{
				if (!driveSyncChoice)
				{
					// Without a pending choice, drive access is requested. A false return marks
					// the outcome as known at once; otherwise driveSyncRequested is left for a
					// later callback to set.
					if (!googlePlay.requestDriveAccess())
					{
						driveSyncRequested = true;
					}
				}
				else if (getNetworkType() != 0)
				{
					// Cleared before the dialog is posted so that a second sign-in success does
					// not ask again. The dialog is only offered when some network is available.
					driveSyncChoice = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							FeralCommonDialog.createSimpleDialog(FeralGameActivity.this, new FeralCommonDialog.DialogCallback() {
								@Override
								public boolean onDialogButton(FeralCommonDialog dialog, int action, int button, Object[] data) {
									// Button 1 is Yes. Either answer persists UseDriveSaveSync.
									// Yes also tries to get drive access and stops there when that
									// request was started.
									if (button == 1) {
										getPreferences().edit().putBoolean("UseDriveSaveSync", true).apply();

										// Attempt to get user's permission for drive access
										if (googlePlay.requestDriveAccess()) {
											return false;
										}

										driveSyncRequested = true;
										if (!syncReady)
										{
											return false;
										}
									} else {
										getPreferences().edit().putBoolean("UseDriveSaveSync", false).apply();

										driveSyncRequested = true;
										if (!syncReady)
										{
											return false;
										}
									}

									// Reached only when startup is waiting on the sign-in step, so
									// this resumes the startup queue.
									updateDriveSyncState(true);

									return false;
								}
							},
								getNativeString(R.string.GenericUI_CreateOrSyncSaveProfile_Title),
								getNativeString(R.string.GenericUI_GoogleDrivePermissionRequest_Body),
								getNativeString(R.string.GenericUI_Yes),
								getNativeString(R.string.GenericUI_No));
						}
					});
				}
			} else {
				// After startup, while not waiting, the flag is set through runWhenActive, so it
				// is applied at once when resumed or otherwise on the next onResume.
				if (startupComplete && !syncReady)
				{
					runWhenActive(false, new Runnable() {
						@Override public void run() {
							driveSyncRequested = true;
						}
					});
				}
				else
				{
					driveSyncRequested = true;
				}
			}
		}
		else
		{
			if (startupComplete && !syncReady)
			{
				runWhenActive(false, new Runnable() {
					@Override public void run() {
						driveSyncRequested = true;
					}
				});
			}
			else
			{
				driveSyncRequested = true;
			}

			runOnUiThread(new Runnable() {
    			@Override public void run() {
					// A failed sign-in shows a one-button notice whose press is forwarded to
					// native code through this activity's onDialogButton.
					FeralCommonDialog.createSimpleDialog(FeralGameActivity.this, FeralGameActivity.this, null,
							getResources().getString(R.string.GenericUI_GooglePlayAccountSignInFailure_Body),
							getResources().getString(R.string.GenericUI_Continue), null);
				}
			});
		}

		if (billing != null)
		{
			// Billing is told that Play services are offline whenever sign-in failed.
			billing.setPlayServicesOffline(!success);
		}

		// When startup is waiting on the sign-in step and the outcome is now known, startup
		// resumes.
		if (syncReady)
		{
			if (driveSyncRequested)
			{
				updateDriveSyncState(true);
			}
		}
	}

	@Keep
	public void onCheckGoogleSignIn()
	{
		if (isGoogleSignInEnabled())
		{
			if (googlePlay != null)
			{
				// The flag is cleared before reconnecting, so a later outcome callback is needed
				// before a waiting startup step can resume.
				driveSyncRequested = false;
				googlePlay.connectIfNeeded();
				return;
			}
		}

		if (googlePlay != null)
		{
			// Also reached when sign-in is enabled but googlePlay is null, in which case nothing
			// happens.
			googlePlay.signOut();
		}
	}

	public final void updateDriveSyncState(boolean runStartup)
	{
		// If sign-in is enabled and no outcome is known yet, syncReady stays true and the caller
		// waits. Once driveSyncRequested is true, or sign-in is disabled, it drops back to false
		// and, if asked, startup resumes.
		syncReady = true;

		if (driveSyncRequested || !isGoogleSignInEnabled())
		{
			syncReady = false;
			if (runStartup)
			{
				runNextStartupTask();
			}
		}
	}

	@Keep
	public void onCheckGoogleDrivePermissions()
	{
		// Drive access is only requested when drive sync is in use, Play is connected and the
		// access is still missing.
		if (driveSync != null && isDriveSyncEnabled())
		{
			if (googlePlay != null && googlePlay.isConnected())
			{
				if (googlePlay.needsDriveAccess())
				{
					googlePlay.requestDriveAccess();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		pendingRunnables = new ArrayDeque<>();

		// Null is passed instead of the saved bundle, so no saved instance state is restored into
		// the activity.
		super.onCreate(null);
		new LifecycleObserver(this);
		new FeralDisplayCutoutWatcher(this);

		audioDetector = new FeralAudioDeviceDetector(FeralGameActivity.this, FeralGameActivity.this);
        controllerDetector = new FeralGameControllerDetector(FeralGameActivity.this);
        new FeralVibration(FeralGameActivity.this);

        started = true;
		signInStarted = false;
        startupDeferred = false;
		syncReady = false;
        driveSyncPending = false;
		driveSyncChoice = false;
        driveSyncRequested = false;
        pregameUiEnabled = true;
        progressBase = 0;
        progressMax = 0;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		String appId = null;
		boolean hasBillingPermission = false;
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// A missing metaData bundle throws, is caught below, and leaves appId null, which then
			// disables Google sign-in.
			appId = (String) ai.metaData.get("com.google.android.gms.games.APP_ID");

			if (appId != null && !appId.isEmpty())
			{
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
				// The billing permission is looked for only when an app id is set, so billing
				// needs both.
				for (String p : pi.requestedPermissions)
				{
					if (p.equals("com.android.vending.BILLING"))
					{
						hasBillingPermission = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        // setDriveSyncListener is called before the emptiness check, so subclasses see the manager
        // even when it is dropped just after.
        driveSync = new SyncManager(this, this, 2);
		setDriveSyncListener(driveSync);

		if (driveSync.entries.isEmpty() && !driveSync.configured)
		{
			driveSync = null;
		}

		googlePlay = new FeralGooglePlayServices(this, hasBillingPermission);
		googlePlay.host = this;
		googlePlay.checkObbFile();

		if (appId == null || appId.isEmpty())
		{
			// Disable google sign in when no app id is set
			getPreferences().edit().putBoolean("UseGoogleSignIn", false).apply();
		}

		if (hasBillingPermission)
		{
			billing = new FeralGoogleBillingServices(this, googlePlay);
			googlePlay.billingServices = billing;
		}

		NotificationManager notificationManager;
		NotificationChannel channel;

		CharSequence name = getResources().getString(R.string.Startup_Download);
		String description = getResources().getString(R.string.Startup_Download);
		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		// Two channels are made: "downloads" at default importance and "general", named after the
		// app label, at high importance, which sendNotification uses.
		channel = new NotificationChannel("downloads", name, importance);
		channel.setDescription(description);
		notificationManager = getSystemService(NotificationManager.class);
		if (notificationManager != null)
		{
			notificationManager.createNotificationChannel(channel);
		}

		name = getApplicationInfo().loadLabel(getPackageManager()).toString();
		description = name.toString();
		importance = NotificationManager.IMPORTANCE_HIGH;
		channel = new NotificationChannel("general", name, importance);
		channel.setDescription(description);
		notificationManager = getSystemService(NotificationManager.class);
		if (notificationManager != null)
		{
			notificationManager.createNotificationChannel(channel);
		}

		Display display = getWindowManager().getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getRealMetrics(metrics);

		DisplayMetrics windowMetrics = new DisplayMetrics();
		display.getMetrics(windowMetrics);

		// Real display size equal to the app window size on both axes means no on-screen bar takes
		// space. Real 1080x2340 against a window of 1080x2214 gives false.
		hasHardNavBar = ((metrics.widthPixels - windowMetrics.widthPixels) == 0 &&
				(metrics.heightPixels - windowMetrics.heightPixels) == 0);
	}

	@Override
	public void attachBaseContext(Context base)
	{
		// This runs before onCreate, so preferences are read from the incoming base context
		// directly.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(base);

		// Stored locale
		String locale = prefs.getString("_locale", null);

		Configuration configuration = new Configuration(base.getResources().getConfiguration());
		Locale sysLocale = configuration.getLocales().get(0);

		if (locale == null || locale.isEmpty())
		{
			// Pick the closest supported locale to the system one
			String language = sysLocale.getLanguage();
			String lang = sysLocale.getLanguage() + "_" + sysLocale.getCountry();
			// Traditional Chinese scripts are mapped to zh_TW whatever their country. A zh-Hant-HK
			// system looks for zh_TW.
			if (language.equals("zh") && sysLocale.getScript().equals("Hant"))
			{
				lang = "zh_TW";
			}

			// find locales exact match, else remember a language-only match
			String languageMatch = null;
			String[] localeList = getLocaleList(base);

			for (String loc : localeList)
			{
				if (loc.equals(lang))
				{
					locale = loc;
					break;
				}

				// When several entries share the system language, the last one in the list is kept
				// as the fallback.
				String[] locParts = loc.split("_");
				if (locParts[0].equals(language))
				{
					languageMatch = loc;
				}
			}

			if (locale == null || locale.isEmpty())
			{
				if (languageMatch != null && !languageMatch.isEmpty())
				{
					locale = languageMatch;
				}
				else
				{
					// With no exact or language match, for example system de_DE against a list of
					// fr_FR and en_EN, the locale becomes en_EN.
					locale = "en_EN";
				}
			}
		}

		// The system language code is compared with the whole locale string, so any value
		// containing an underscore differs and the configuration is rebuilt. Only a bare code
		// equal to the system language skips it.
		if (!sysLocale.getLanguage().equals(locale))
		{
			// The string is split on underscores: zh_TW gives Locale("zh", "TW", "") and a third
			// part becomes the variant.
			String[] langs = locale.split("_");

			String language = langs[0];
			String country = "";
			String variant = "";

			if (langs.length > 1)
			{
				country = langs[1];
			}

			if (langs.length > 2)
			{
				variant = langs[2];
			}

			configuration.setLocale(new Locale(language, country, variant));

			base = base.createConfigurationContext(configuration);
		}

		super.attachBaseContext(base);
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// Prepare lightweight startup loading screen
		runWhenActive(false, new Runnable() {
			@Override
			public void run() {
				LoadingDialog loading = new LoadingDialog();
				loading.themeResId = R.style.feralSplashTheme;
				loading.cancelable = true;
				loading.show(getFragmentManager(), "Loading");
				loadingScreen = loading;

				QueuedDialogFragment.ready = true;
				FragmentManager manager = getFragmentManager();
				// Fragments queued before the window existed are shown now in pop order, and later
				// ones can be shown at once because ready is set.
				while (!QueuedDialogFragment.pending.isEmpty())
				{
					QueuedDialogFragment.pending.pop().show(manager, null);
				}
			}
		});
	}

	@Override
	public void onStart()
	{
		super.onStart();
		started = true;
        // resumed is also set here, so runWhenActive can run work between onStart and onResume.
        resumed = true;
		if (startupDeferred)
		{
			// Finishes startup that completed while the activity was stopped.
			startupDeferred = false;
			notifyStartupComplete();
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		// A non-forced drive backup is started every time state is saved.
		asyncDriveBackup(false);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop()
	{
		if (pregameDialog != null)
		{
			pregameDialog.onStop();
		}
		if (overlay != null)
		{
			overlay.onStop();
		}

		// Cleared before the superclass call, so startup completion arriving from now on is
		// deferred to the next onStart.
		started = false;
		super.onStop();
	}

	@Override
	public void onTrimMemory(int level)
	{
		// Only the running levels, moderate through critical, reach native code. Background trim
		// levels are ignored.
		if (level >= TRIM_MEMORY_RUNNING_MODERATE &&
			level <= TRIM_MEMORY_RUNNING_CRITICAL)
			nativeLowMemory();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		GameServices services = gameServices;
		if (services != null)
		{
			synchronized (services)
			{
				try
				{
					// Unbinding a service that is not bound throws IllegalArgumentException, which
					// is ignored. The handler's looper thread is quit in either case.
					services.context.unbindService(services);
				}
				catch (IllegalArgumentException e)
				{
					// Service was not bound
				}
				services.handler.getLooper().quit();
			}
		}

		if (googlePlay != null)
		{
			googlePlay.signOut();
		}
	}

	@Keep
	public void onStartupDialog(boolean createPlayer, boolean playTutorial, boolean online, boolean enableGamesSync, boolean isGoogleSignInEnabled)
	{
		createPlayerOption = createPlayer;
		driveSyncChoice = createPlayer;
        pregameUiEnabled = playTutorial;
		onlineOption = online;

		// Both options are persisted before any step runs, so the sign-in and drive checks below
		// read the new values.
		getPreferences().edit().putBoolean("UseDriveSaveSync", enableGamesSync).apply();
		getPreferences().edit().putBoolean("UseGoogleSignIn", isGoogleSignInEnabled).apply();

		startupTasks.add(new Runnable() {
			@Override
			public void run() {
				// Queue a license check; the callback continues the startup tasks
				if (nativeGetBuildType() && getGameName() != null) {
					if (gameServices == null) {
						gameServices = new GameServices(FeralGameActivity.this, new GameClient(FeralGameActivity.this, new c.d.a.b.a.a(cipherKey, getPackageName(), "android_id")), getGameName());
						serviceCallback = new ServiceCallback();
					}

					GameServices services = gameServices;
					ServiceCallback callback = serviceCallback;
					// Request creation, the cached-response check and queueing are done under the
					// GameServices monitor, which onDestroy also takes before unbinding.
					synchronized (services)
					{
						GameServices.Request request = services.new Request(services.client, new c.d.a.b.a.f(), callback, GameServices.RANDOM.nextInt(), services.packageName, services.versionCode);

						GameClient client = services.client;
						long now = System.currentTimeMillis();
						int lastResponse = client.lastResponse;
						// With one of the two cached response codes still inside its validity time
						// or retry limit, the callback's b is called at once. Its finished flag
						// makes that the only advance even when the queued request answers later.
						if ((lastResponse == 2584 || lastResponse == 21047) &&
								(now <= client.validityTimestamp || client.retryCount < client.maxRetries))
						{
							callback.b(2584);
						}

						services.pendingRequests.offer(request);
						nativePerformNotchCalibration(services);
					}
				}

				if (gameServices == null) {
					runNextStartupTask();
				}
			}
		});

		if (googlePlay != null)
		{
			// Queue startup tasks
			startupTasks.add(new Runnable() {
				@Override
				public void run() {
					// Init Google play once startup dialogs have been seen
					if (!signInStarted && isGoogleSignInEnabled())
					{
						googlePlay.connectIfNeeded();
						signInStarted = true;
					}

					// If no sign-in outcome is known yet, syncReady becomes true and this step
					// stops. onGooglePlayConnected or the drive access result resumes the queue
					// later.
					updateDriveSyncState(false);
					if (!syncReady)
					{
						runNextStartupTask();
					}
				}
			});

			startupTasks.add(new Runnable() {
				@Override
				public void run() {
					if (billing != null)
					{
						billing.refreshInAppPurchases();
					}

					runNextStartupTask();
				}
			});

			// Google Drive refresh before game launch
			startupTasks.add(new Runnable() {
				@Override
				public void run() {
                    // Cleared first so that a stale value from an earlier run cannot let
                    // onDriveSyncFinished advance startup.
                    driveSyncPending = false;

					if (driveSync != null)
					{
                        driveSyncPending = true;
						// Progress -1 is passed for the dialog, and the cancel button gets id 1.
						showProgressDialog(-1f, null, getResources().getString(R.string.GenericUI_GoogleDriveSynchronising_Body), null, getResources().getString(R.string.GenericUI_Cancel), 1);
						runWhenActive(false, new Runnable() {
							@Override
							public void run() {
								progressDialog.callback = new FeralCommonDialog.DialogCallback() {
									@Override
									public boolean onDialogButton(FeralCommonDialog dialog, int action, int button, Object[] data) {
										// Action 2 ends the wait: it marks the sync finished and
										// reports through the same listener the sync task uses,
										// and onDriveSyncFinished's flag keeps that to one
										// advance.
										if (action == 2) {
											SyncManager sync = driveSync;
											sync.finished = true;

											SyncManager.Listener listener = sync.listener;
											if (listener != null)
											{
												listener.onDriveSyncFinished(sync.changed);
											}
										}

										return false;
									}
								};
							}
						});

						// Runs on the sync backend executor under SyncManager.LOCK. The listener
						// is told here only when no download was started and nothing is busy. If
						// restoreFiles already set finished, this task does not call the listener.
						Runnable syncTask = new Runnable() {
							@Override
							public void run() {
								SyncManager sync = driveSync;
								synchronized (SyncManager.LOCK)
								{
									sync.staged.clear();
									sync.staged.addAll(sync.entries);
									boolean downloading = false;
									sync.syncMode = 0;
									sync.syncStarted = false;
									sync.finished = false;
									sync.changed = false;
									sync.restoreFiles(false);

									if (!sync.finished)
									{
										if (!sync.conflictFound && !sync.syncStarted && sync.backend.isConnected())
										{
											sync.syncStarted = true;
											sync.staged.clear();
											for (SyncManager.SyncEntry entry : sync.entries)
											{
												if (entry.file != null)
												{
													sync.staged.add(entry);
												}
											}
											downloading = sync.startSync();
										}

										if (!sync.conflictFound && !downloading)
										{
											SyncManager.Listener listener = sync.listener;
											if (listener != null)
											{
												listener.onDriveSyncFinished(sync.changed);
											}
										}
									}
								}
							}
						};

						CloudStorage backend = driveSync.backend;
						TaskExecutor async = new TaskExecutor(backend.executor);
						async.executor.submit(new TaskExecutor.RunnableTask(async.executor, syncTask));
					}

					// With a sync manager present, the queue is advanced only by
					// onDriveSyncFinished.
					if (driveSync == null)
					{
						runNextStartupTask();
					}
				}
			});
		}

		startupTasks.add(new Runnable() {
			@Override
			public void run() {
				// Advances at once without doing anything else.
				runNextStartupTask();
			}
		});

		if (pregameUiEnabled)
		{
			startupTasks.add(new Runnable() {
				@Override
				public void run() {
					// This step does not advance the queue itself.
					PregameDialog dialog = new PregameDialog();
					pregameDialog = dialog;
					dialog.host = FeralGameActivity.this;

					dialog.autoPlayEnabled = createPlayerOption;
					dialog.launchOptions = onlineOption;
					dialog.title = getGameTitle();
					pregameDialog.show(getFragmentManager(), "pregame_ui");
				}
			});
		}

		startupTasks.add(new Runnable() {
			@Override
			public void run() {
				// Last step. Reports completion to native code, or defers it while the activity is
				// stopped.
				notifyStartupComplete();
			}
		});

		// Start loading overlay support
		getFeralOverlay();

		// Start running the queued startup tasks
		runNextStartupTask();
	}

	public final void addOverlayPage(int tabId, int titleRes, FeralOverlay.TabFragment tab)
	{
		FeralOverlay menu = overlay;
		if (menu != null)
		{
			// The first page registered for a tab id is kept, and later ones are ignored. Without
			// an overlay nothing is added.
			if (!menu.tabs.containsKey(tabId))
			{
				tab.titleResId = titleRes;
				tab.overlay = menu;
				menu.tabs.put(tabId, tab);
			}
		}
	}

	public final void runNextStartupTask() {
		// Does nothing once startup is complete or while it is deferred, so late callbacks cannot
		// rerun steps.
		if (!startupComplete && !startupDeferred)
		{
			if (startupTasks.size() > 0)
			{
				final Runnable task = startupTasks.remove();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try
						{
							task.run();
						}
						catch (Exception e)
						{
							// A step that throws reports -1 to native code in place of the normal
							// completion call, and the remaining steps are not run.
							nativeStartupComplete(-1, false, overlay != null && overlay.getTab(1) != null, isDriveSyncEnabled());
						}
					}
				});
			}
			else
			{
				// An empty queue also reports -1, which happens when the last step has already run
				// and something calls this again.
				nativeStartupComplete(-1, false, overlay != null && overlay.getTab(1) != null, isDriveSyncEnabled());
			}
		}
	}

	/**
	 * Adds the settings entries of the given menu type to the options tab
	 */
	@SuppressLint("ResourceType")
	public final void addSettingsMenu(int type, int containerResId)
	{
		int xmlResId = 0;
		int titleResId = 0;
		// Fetching the options tab creates it if missing, even when the type adds nothing.
		SettingsTabsFragment optionsFragment = getOptionsDialog();
		String title = null;

		if (type == 1)
		{
			xmlResId = R.xml.standard_settings_generic;
			titleResId = R.string.GenericUI_MenuTitleGeneral;
			title = "general";
		}
		else if (type == 9)
		{
			// The internal settings page is added when nativeGetBuildType returns false or the
			// feralinternal preference is true.
			if (!nativeGetBuildType() || getPreferences().getBoolean("feralinternal", false))
			{
				optionsFragment.addEntry(R.xml.standard_settings_internal, containerResId, R.string.feral_settings_internal, null);
			}

			return;
		}

		if (xmlResId != 0)
		{
			optionsFragment.addEntry(xmlResId, containerResId, titleResId, title);
		}
	}

	// Called from native side to initiate shared content sharing
	// Either of localReference or data must be set, other must be null
	// localReference = full in app file path to existing resource
	// data = arbitrary data to dump to file to share
	@Keep
	public void doShareContentIntent(String contentType, String localReference, byte[] data)
	{
		boolean isFileSet = false;

		// Only one share at a time: the call is ignored while an earlier chooser has not returned.
		if (shareIntent == null)
		{
			// Preparing share intent
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType(contentType);

			// share file location
			File internal = ContentFiles.getDirectory(this, 1);
			File targetFile = null;

			// When both a path and data are given, the path wins and the data is ignored.
			if (localReference!=null)
			{
				File sourceFile = new File(localReference);

				if (sourceFile.canRead())
				{
					targetFile = new File(internal, sourceFile.getName());
					try
					{
						@SuppressWarnings("resource")
						FileInputStream inStream = new FileInputStream(sourceFile);
						@SuppressWarnings("resource")
						FileOutputStream outStream = new FileOutputStream(targetFile);

						FileChannel inChannel = inStream.getChannel();
						FileChannel outChannel = outStream.getChannel();
						inChannel.transferTo(0, inChannel.size(), outChannel);

						inStream.close();
						outStream.close();
						isFileSet = true;
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					// Not stored file
					if (!isFileSet)
					{
						targetFile = null;
					}
				}
			}
			else if (data != null)
			{
				try
				{
					targetFile = Utilities.Files.createTempFile("sharing_content_", ".bin", internal, 3);

					// Try store data to internal file, to allow safe sharing
					try
					{
						try (FileOutputStream outStream = new FileOutputStream(targetFile))
						{
							outStream.write(data);
						}
						isFileSet = true;
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					if (!isFileSet)
					{
						targetFile = null;
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			// The file must be resolvable to a content URI. Read permission is granted on it to
			// the receiving app.
			if (targetFile != null)
			{
				Uri uri = ContentFiles.getUri(this, targetFile);

				if (uri != null)
				{
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					// Storing intent to lock sharing options UI
					startActivityForResult(Intent.createChooser(intent, null), 1004);
					// Stored only after the chooser starts. Result code 1004 clears it.
					shareIntent = intent;
				}
			}
		}
	}

	@Keep
	public void openStorePage(String storePageId)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + storePageId));
		intent.setPackage("com.android.vending");
		// The view intent is pinned to the Play Store app package.
		startActivity(intent);
	}
	
	@Keep
	public boolean doViewIntent(String targetUri)
	{
		boolean success = false;
		
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(targetUri));
			
			startActivity(intent);
			success = true;
		}
		catch (ActivityNotFoundException exception)
		{
			// Returns false when no installed app can handle the URI.
			success = false;
		}
		
        return success;
	}

	@Keep
	public void doShareTextIntent(String text)
	{
		if (shareIntent == null)
		{
			// Preparing share intent
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.setType("text/plain");

			// Storing intent to lock sharing options UI
			startActivityForResult(Intent.createChooser(intent, null), 1004);
			shareIntent = intent;
		}
	}

	@Keep
	public void doEmailIntent(String address, String subject, String body, String[] attachments)
	{
        if (emailIntent == null)
        {
            // The SENDTO mailto: selector limits the choice to e-mail apps, while the ACTION_SEND
            // intent carries the extras and attachment.
            Intent selectorIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.setSelector(selectorIntent);

            if (body != null && !body.isEmpty())
            {
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            }

            if (attachments != null && attachments.length > 0)
            {
                File internal = ContentFiles.getDirectory(this, 0);
                File target = null;
                try
                {
                    // All attachments are zipped into one temporary zip. If zipping fails, the
                    // mail is sent without an attachment.
                    target = Utilities.Files.createTempFile("email_attachments_", ".zip", internal, 3);
                    target = Utilities.Files.zipFiles(target, attachments, null, null, null) ? target : null;
                } catch (IOException e)
                {
                    e.printStackTrace();
                    target = null;
                }

                if (target != null)
                {
                    Uri uri = ContentFiles.getUri(this, target);

                    if (uri != null)
                    {
                        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    else
                    {
                        // A zip that cannot be turned into a URI cancels the whole e-mail, not
                        // just the attachment.
                        emailIntent = null;
                    }
                }
            }

            if (emailIntent != null)
            {
                startActivityForResult(emailIntent, 1003);
                // The local variable shadows the field, which is set only once the activity has
                // started.
                this.emailIntent = emailIntent;
            }
        }
	}

	@Keep
	public void onCheckKeyboardVisibility()
	{
		Rect r = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

		// The visible frame shrinks when the soft keyboard shows, so native code gets its edges to
		// judge the keyboard's visibility.
		nativeEventKeyboardCheckVisibility(r.left, r.top, r.right, r.bottom);
	}

	public void showFeralNetOverlay()
	{
		// Called when the overlay is first created. onStartupDialog sets pregameUiEnabled before
		// that happens.
		if (pregameUiEnabled)
		{
			FeralOverlay_FeralNet feralNetTab = new FeralOverlay_FeralNet();
			feralNetTab.host = FeralGameActivity.this;
			addOverlayPage(0, R.string.FeralNetUI_PublicName, feralNetTab);
		}
	}

	public final void showOptionsItem(boolean group, int titleResId, int xmlResId, String key)
	{
		SettingsTabsFragment fragment = getOptionsDialog();
		if (group)
		{
			fragment.addGroup(titleResId);
		}
		else
		{
			fragment.addEntry(xmlResId, 0, titleResId, key);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

        audioDetector.requestAudioFocus();
		// The four broadcast filters are registered on the same receiver once per resume and
		// removed by one unregister call in onPause.
		if (!audioDetector.registered)
		{
			Context context = audioDetector.context;
			context.registerReceiver(audioDetector, new IntentFilter("android.intent.action.HEADSET_PLUG"));
			context.registerReceiver(audioDetector, new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED"));
			context.registerReceiver(audioDetector, new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED"));
			context.registerReceiver(audioDetector, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
			audioDetector.registered = true;
		}

        controllerDetector.active = true;
        controllerDetector.activity.runOnUiThread(new ControllerRefreshRunnable(controllerDetector));

        resumed = true;
        // Read before the pending runnables are replayed, so a flag set by one of them only counts
        // on the next resume.
        boolean driveSyncRequest = driveSyncRequested;

		PendingRunnable next = pendingRunnables.poll();
		while (next != null)
		{
			if (next.onUiThread)
			{
				runOnUiThread(next.runnable);
			}
			else
			{
				next.runnable.run();
			}
			next = pendingRunnables.poll();
		}

		// Purchases are refreshed on every resume once startup is done.
		if (billing != null && startupComplete)
		{
			billing.refreshInAppPurchases();
		}

		// Sign-in is restarted after startup only when an outcome was already recorded and no
		// sign-in is running; otherwise signInStarted is reset.
		if (driveSyncRequest &&
			googlePlay != null &&
			!signInStarted &&
			isGoogleSignInEnabled() &&
			startupComplete)
		{
			signInStarted = true;
			googlePlay.connectIfNeeded();
		}
		else
		{
			signInStarted = false;
		}

		if (overlay != null)
		{
			if (!overlay.isOverlayOpened())
			{
				overlay.animateOpen(false);
			}
		}
	}

	@Override
	public void onPause()
	{
        // One unregister removes every filter registered for this receiver in onResume.
        if (audioDetector.registered)
		{
            audioDetector.context.unregisterReceiver(audioDetector);
            audioDetector.registered = false;
		}

        controllerDetector.active = false;
        controllerDetector.activity.runOnUiThread(new ControllerRefreshRunnable(controllerDetector));

		resumed = false;
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			// Immersive sticky flags hide both system bars and lay content out beneath them each
			// time focus returns.
			int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

			getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

			runOnUiThread(new ImmersiveRunnable(this));
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			// Codes 1 and 2 are the permission request codes, matched by the same codes in
			// onActivityResult for the settings-screen path.
			case 1:
				googlePlay.checkObbFile();
				break;
			case 2:
				// Only the first grant result is checked, since one permission is requested per
				// call.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					googlePlay.connect();
				}
				else
				{
					googlePlay.checkObbFile();
				}
				break;
			default:
				break;
			}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode) {
			case 1:
				googlePlay.checkObbFile();
				break;
			case 2:
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				{
					googlePlay.connect();
				}
				else
				{
					googlePlay.checkObbFile();
				}
				break;
			case 1001:
			{
				FeralGooglePlayServices.SignInHelper signIn = googlePlay.signIn;
				if (signIn != null)
				{
					// The sign-in status is inspected, but the branch below does not depend on it.
					GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
					Status status = result.getStatus();
					if (!status.isSuccess())
					{
						int statusCode = status.getStatusCode();
						switch (statusCode)
						{
							case 12500:
							case 12501:
							case 12502:
								break;
							default:
								CommonStatusCodes.getStatusCodeString(statusCode);
								break;
						}
					}

					// The outcome follows the last signed-in account, not the status code, and
					// signingIn is cleared either way.
					GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(googlePlay.activity);
					if (account != null)
					{
						signIn.onSignedIn(account);
					}
					else
					{
						FeralGooglePlayServices.ActivityHost host = googlePlay.host;
						if (host != null)
						{
							host.onGooglePlayConnected(false, null);
						}
					}
					// Cleared after the outcome is handled so that a new sign-in attempt can
					// start.
					signIn.signingIn = false;
				}
			} break;
			case 1002: {
				// The drive access outcome is now known. A refusal also turns off the drive sync
				// preference and tells native code.
				driveSyncRequested = true;
				if (resultCode != Activity.RESULT_OK) {
					getPreferences().edit().putBoolean("UseDriveSaveSync", false).apply();
					nativeSetGoogleDriveEnabled(false);
				}
				// Resumes startup when the sign-in step is waiting for this answer.
				if (syncReady) {
					updateDriveSyncState(true);
				}
			} break;
			case 1003:
				emailIntent = null;
				nativeSendEmailComplete();
				break;
			case 1004:
				// Native code is told first, then the share lock is released for the next request.
				nativeShareContentComplate();
				shareIntent = null;
				break;
			default:
			{
				if (activityResultListeners.containsKey(requestCode))
				{
					ActivityResultListener listener = activityResultListeners.get(requestCode);

					if (listener != null)
					{
						listener.onResult(requestCode, resultCode, data);
					}
				}
			} break;
		}
	}

	/**
	 * Takes a View, so it can be bound as an onClick handler. It passes null to native code.
	 */
	public void doPerformNotchCalibration(View view)
	{
		nativePerformNotchCalibration(null);
	}

	@Override
	public boolean onDialogButton(FeralCommonDialog dialog, int action, int button,
								  Object[] data)
	{
		// Native dialog completion runs under dialogLock, the same lock held while dialogs are
		// created and dismissed.
		synchronized (dialogLock)
		{
			return nativeDialogComplete(dialog.dialogId, action, button, data);
		}
	}

	public final void notifyStartupComplete()
	{
		if (started)
		{
			startupComplete = true;
			startupDeferred = false;
			// The onlineOption is passed as the second argument, and the options flag is true when
			// overlay tab 1 exists.
			nativeStartupComplete(2, onlineOption, overlay != null && overlay.getTab(1) != null, isDriveSyncEnabled());
		}
		else
		{
			startupComplete = false;
			startupDeferred = true;
		}
	}

    @Keep
    public void onFeralNetLoginResult(int result, String detail)
    {
        if (pregameDialog != null)
        {
            pregameDialog.loggedIn = false;
            // Result 0 marks login busy and shows panel 2. Results 1 and 3 show panel 1 and post a
            // retry, with the flag set for 3. Result 2 leaves login not busy and the panel
            // unchanged.
            pregameDialog.loginBusy = result == 0;

            if (result == 0)
            {
				pregameDialog.loginBusy = true;
				pregameDialog.updateLoginPanel(2);
            }
            else if (result == 1 || result == 3)
            {
				pregameDialog.loginBusy = false;
				pregameDialog.updateLoginPanel(1);
				pregameDialog.getActivity().runOnUiThread(new RetryRunnable(pregameDialog, result == 3));
            }

            // A busy login closes the pregame dialog when the dialog allows auto-dismiss.
            if (pregameDialog.loginBusy && pregameDialog.shouldAutoDismiss())
            {
                pregameDialog.dismiss();
            }

            // Every non-zero result also shows a one-button alert. Result 3 produces the network
            // error message, and codes outside 1 to 3 give the unknown reason text.
            if (result != 0)
            {
                String msg = "FeralNet login failed due to: ";
                switch (result)
                {
					case 2:
						msg += "User is currently logged in on another device";
						break;
                    case 1:
						msg += "Incorrect user credentials";
                        break;
                    case 3:
						msg += "Network error";
                        break;
                    default:
						msg += "Unknown reason";
                        break;
                }

                showAlertDialog(null, msg, null, new String[] {getResources().getString(R.string.GenericUI_Continue)}, new int[] {0}, null, -1.0f);
            }
        }
    }

	@Keep
	public void onFeralNetStatus(boolean power)
	{
	}

	@Keep
	public void restartApp()
	{
		Context context = this;
		PackageManager packageManager = context.getPackageManager();
		if (packageManager != null)
		{
			Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
			if (intent != null)
			{
				// On Android 10 and later the task is finished and relaunched directly. Earlier
				// versions schedule the launch intent 100 ms ahead with an alarm.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					finishAffinity();
					startActivity(intent);
				}
				else
				{
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 4759203, intent, PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					if (alarmManager != null)
					{
						alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
					}
				}

				// The process is killed only when a launch intent was found, so a missing intent
				// leaves the app running.
				System.exit(0);
			}
		}
	}

	/**
	 * Receives the GameServices request outcome. a posts a UI runnable in mode 0 for response 2584
	 * and mode 1 for anything else; b advances startup once; c maps 3 to a(8119), which is mode 1,
	 * and any other code to a(2584), which is mode 0.
	 */
	public class ServiceCallback implements c.d.a.b.a.d
    {
        public boolean finished = false;
        public final FeralGameActivity activity = FeralGameActivity.this;

		@Override
		public void a(int responseCode)
		{
			if (!isFinishing())
			{
				Runnable runnable = null;
				switch (responseCode)
				{
					case 2584:
						runnable = new ServiceCallbackRunnable(ServiceCallback.this, 0);
						break;
					default:
						runnable = new ServiceCallbackRunnable(ServiceCallback.this, 1);
						break;
				}
				runOnUiThread(runnable);
			}
		}

        @Override
        public void b(int responseCode)
        {
			// Taken under dialogLock with the finished flag, so the immediate call from the
			// startup step and a later service answer advance the queue only once between them.
			synchronized (dialogLock)
			{
				if (!isFinishing() && !finished)
				{
					finished = true;
					runNextStartupTask();
				}
			}
        }

		@Override
		public void c(int responseCode)
		{
			if (!isFinishing())
			{
				a(responseCode == 3 ? 8119 : 2584);
			}
		}
    }

	public boolean isPowerSaveMode()
	{
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// False when the power service is unavailable.
		return powerManager != null && powerManager.isPowerSaveMode();
	}

    public final SettingsTabsFragment getOptionsDialog()
    {
        // Requires the overlay to exist. onStartupDialog creates it through getFeralOverlay before
        // the queue runs.
        SettingsTabsFragment optionsFragment = (SettingsTabsFragment)overlay.getTab(1);
        if (optionsFragment == null)
        {
            optionsFragment = new SettingsTabsFragment();
            addOverlayPage(1, R.string.GenericUI_MenuTitleOptions, optionsFragment);
        }

        return optionsFragment;
    }

	// Expose overlay only when needed
	@Keep
	public FeralOverlay getFeralOverlay()
	{
		// The first call creates the overlay and adds the FeralNet tab. Later calls rebind the
		// activity and post an update only when no overlay dialog is shown, the activity is
		// started and tabs exist.
		if (overlay == null)
		{
			overlay = new FeralOverlay();
			overlay.host = this;

			showFeralNetOverlay();
		}
		else if (!overlay.dialogShown)
		{
			if (started)
			{
				overlay.activity = this;
				if (overlay.tabs.size() > 0)
				{
					overlay.activity.runOnUiThread(new OverlayUpdateRunnable(overlay));
				}
			}
		}

		return overlay;
	}

	@Keep
	public boolean onRequestPlaystoreReview()
	{
		// Returns true when the prompt is shown. HasReviewed is stored only when action 1 is
		// chosen, so a cancel lets the next call ask again.
		boolean hasReviewed = getPreferences().getBoolean("HasReviewed", false);

		if (!hasReviewed)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					FeralCommonDialog.createSimpleDialog(FeralGameActivity.this, new FeralCommonDialog.DialogCallback() {
						@Override
						public boolean onDialogButton(FeralCommonDialog dialog, int action, int button, Object[] data) {
							if (action == 1) {
								getPreferences().edit().putBoolean("HasReviewed", true).apply();

								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
								intent.setPackage("com.android.vending");
								startActivity(intent);
							}

							return false;
						}
					},
						null,
						getLocalizedString(R.string.GenericUI_LeaveReview),
						getResources().getString(R.string.GenericUI_Yes),
						getResources().getString(R.string.GenericUI_Cancel));
				}
			});
		}

		return !hasReviewed;
	}

	public static native void nativeLowMemory();
	public static native boolean nativeDialogCompleteCustom(int callbackId, String contents);
	public static native boolean nativeDialogComplete(int dialogId, int action, int button, Object[] data);
	/**
	 * Receives -1 when a startup step throws or the queue is empty, and 2 from
	 * notifyStartupComplete.
	 */
	public static native void nativeStartupComplete(int error, boolean verified, boolean showOptions, boolean driveSyncEnabled);
	public static native String nativeStringReplace(String input);
	public static native boolean nativeGetBuildType();
	public static native boolean nativeSetDialogsOpen(boolean open);
	public static native void nativeFeralNetLogin(String user, String password);
    public static native String nativeFeralNetLoginGetUsername();
	public static native void nativeFeralNetLogout();
	public static native void nativeExternalAudioChanges(boolean tv, boolean bluetooth);
    public static native void nativeAudiofocusChanges(boolean focus);
    public static native void nativeSetGoogleDriveEnabled(boolean enable);
	public static native void nativeEventKeyboardClosed();
	public static native boolean nativeFeralNetAutoLogin();
	public static native void nativeEventKeyboardCheckVisibility(int left, int top, int right, int bottom);
	public static native void nativeDownloadURL(String url, String localFile);
	public static native void nativeSystemUiVisibilityChange(int visibility);
	public static native void nativeGooglePlayConnected(String eventGamePlayerId);
	public static native void nativeOverlayUpdated(boolean keyboard);
	public static native int nativeSetNotchSizeOverride(int sides);
	public static native void nativeTextInputComplete(boolean success, String text);
	public static native String nativeTextInputUpdate(String value, String hint, int selectionStart, int selectionEnd, int maxLength);
	public static native void nativeStartupState(long state, Object activity);
	public static native void nativeShareContentComplate();
	public static native void nativeSendEmailComplete();

	/**
	 * A deferred task paired with the thread choice it was given, replayed by onResume.
	 */
	public static class PendingRunnable
	{
		public Runnable runnable;
		public boolean onUiThread;

		public PendingRunnable(boolean uiThread, Runnable r)
		{
			runnable = r;
			onUiThread = uiThread;
		}

	}
}
