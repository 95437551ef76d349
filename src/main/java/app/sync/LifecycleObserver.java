/*
 * Forwards the lifecycle callbacks of one game activity to the engine as numbered states. The
 * constructor registers with the application and reports the first state itself. Every callback
 * then goes through report, which drops events of any other activity, and the destroyed callback
 * also removes the registration.
 */
package app.sync;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.belrebex.framework.FeralGameActivity;

/**
 * Reports the activity's lifecycle to the engine through nativeStartupState(state, activity):
 * 1 created, 2 started, 3 resumed, 4 paused, 5 stopped, 6 state saved, 7 destroyed. It is made
 * in onCreate after the application already dispatched "created", so the constructor reports 1.
 * Other activities are ignored; after 7 it unregisters.
 */
public class LifecycleObserver implements Application.ActivityLifecycleCallbacks {
	public static final long CREATED = 1, STARTED = 2, RESUMED = 3, PAUSED = 4, STOPPED = 5, SAVED = 6, DESTROYED = 7;

	public final FeralGameActivity activity;

	public LifecycleObserver(FeralGameActivity activity) {
		this.activity = activity;
		activity.getApplication().registerActivityLifecycleCallbacks(this);
		FeralGameActivity.nativeStartupState(CREATED, activity);
	}

	/**
	 * Compares by identity, so events from any other activity in the same application never reach
	 * the engine.
	 */
	public void report(Activity a, long state) {
		if (a == activity)
			FeralGameActivity.nativeStartupState(state, a);
	}

	@Override
	public void onActivityCreated(Activity a, Bundle savedInstanceState) {
		report(a, CREATED);
	}

	@Override
	public void onActivityStarted(Activity a) {
		report(a, STARTED);
	}

	@Override
	public void onActivityResumed(Activity a) {
		report(a, RESUMED);
	}

	@Override
	public void onActivityPaused(Activity a) {
		report(a, PAUSED);
	}

	@Override
	public void onActivityStopped(Activity a) {
		report(a, STOPPED);
	}

	@Override
	public void onActivitySaveInstanceState(Activity a, Bundle outState) {
		report(a, SAVED);
	}

	@Override
	public void onActivityDestroyed(Activity a) {
		report(a, DESTROYED);
		// Unregistering lets the application drop its reference to this observer and, through it,
		// to the finished activity.
		if (a == activity)
			activity.getApplication().unregisterActivityLifecycleCallbacks(this);
	}
}
