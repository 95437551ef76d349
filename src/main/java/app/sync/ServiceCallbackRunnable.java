/*
 * Runs when the licence check reports back and shows a dialog on the callback's activity. For the
 * retry variant the dialog calls back into this object, whose button handler queues a new request
 * on the activity's game services with the same callback. The refused variant gets no handler.
 */
package app.sync;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.xcom2_android.R;

/**
 * Shows the licence check's outcome: variant 1 the licence-refused message, whose only button
 * just closes it (startup stays stopped); variant 0 the retry message, whose Continue queues the
 * check again. The dialog cannot be cancelled otherwise.
 */
public class ServiceCallbackRunnable implements Runnable, FeralCommonDialog.DialogCallback {
	public final FeralGameActivity.ServiceCallback callback;
	public final int variant;

	public ServiceCallbackRunnable(FeralGameActivity.ServiceCallback callback, int variant) {
		this.callback = callback;
		this.variant = variant;
	}

	@Override
	public void run() {
		FeralGameActivity activity = this.callback.activity;
		// No dialog is shown for an activity that is already finishing.
		if (activity.isFinishing())
			return;

		String body = activity.getString(this.variant == 1 ? R.string.state_failed_unlicensed : R.string.RemoteResources_CheckInternetConnection);
		FeralCommonDialog.createSimpleDialog(activity, this.variant == 1 ? null : this, body, null, activity.getString(R.string.GenericUI_Continue), null);
	}

	/**
	 * Continue of the retry message: queues a fresh check with the same callback, then closes.
	 */
	@Override
	public boolean onDialogButton(FeralCommonDialog dialog, int button, int value, Object[] components) {
		FeralGameActivity activity = this.callback.activity;
		GameServices services = activity.gameServices;
		// Without game services nothing is queued, but the dialog still closes.
		if (services != null) {
			synchronized (services) {
				// Each retry draws a fresh random number for the request, and the services lock is
				// held while offering to pendingRequests.
				services.pendingRequests.offer(services.new Request(services.client, new c.d.a.b.a.f(), this.callback, GameServices.RANDOM.nextInt(), services.packageName, services.versionCode));
			}
		}
		return false;
	}
}
