/*
 * Runnable that keeps one input-device listener registration in step with the detector's state.
 */
package app.sync;

import android.content.Context;
import android.hardware.input.InputManager;

import com.belrebex.framework.FeralGameControllerDetector;

/**
 * Makes the detector's input device listener match its active flag: registered while active,
 * unregistered otherwise. Runs on the UI thread; repeated runs change nothing.
 */
public class ControllerRefreshRunnable implements Runnable {
	public final FeralGameControllerDetector detector;

	public ControllerRefreshRunnable(FeralGameControllerDetector detector) {
		this.detector = detector;
	}

	@Override
	public void run() {
		InputManager inputManager = (InputManager) detector.activity.getSystemService(Context.INPUT_SERVICE);
		// listening records the current registration, so the listener is never registered twice or
		// unregistered when it is not registered. A null handler delivers callbacks on the calling
		// thread's looper.
		if (detector.active && !detector.listening) {
			inputManager.registerInputDeviceListener(detector, null);
			detector.listening = true;
		} else if (!detector.active && detector.listening) {
			inputManager.unregisterInputDeviceListener(detector);
			detector.listening = false;
		}
	}
}
