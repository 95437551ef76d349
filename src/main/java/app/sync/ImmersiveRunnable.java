/*
 * Puts the activity's window back into sticky immersive full screen, with the status and
 * navigation bars hidden and content laid out behind them, then reapplies the display cutout mode
 * so both window settings are current together.
 */
package app.sync;

import android.view.View;

import com.belrebex.framework.FeralDisplayCutoutWatcher;
import com.belrebex.framework.FeralGameActivity;

/**
 * Reapplies the full-screen system UI flags (the same as onWindowFocusChanged) and the cutout
 * mode from the RenderUnderNotch preference.
 */
public class ImmersiveRunnable implements Runnable {
	public final FeralGameActivity activity;

	public ImmersiveRunnable(FeralGameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		FeralDisplayCutoutWatcher.apply(activity);
	}
}
