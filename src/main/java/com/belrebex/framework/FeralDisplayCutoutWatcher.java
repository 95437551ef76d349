/*
 * The constructor applies the mode once. The static apply can be called again later, as
 * ImmersiveRunnable does, and picks up a changed preference because it reads the preference on
 * every call.
 */
package com.belrebex.framework;

import android.view.Window;
import android.view.WindowManager;

/**
 * Applies the "RenderUnderNotch" preference (default false) to the window: true lets the game
 * draw into the short edges around a display cutout, false keeps it out of the cutout area.
 */
public class FeralDisplayCutoutWatcher
{
	public final FeralGameActivity activity;

	public FeralDisplayCutoutWatcher(FeralGameActivity activity)
	{
		this.activity = activity;
		apply(activity);
	}

	public static void apply(FeralGameActivity activity)
	{
		Window window = activity.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.layoutInDisplayCutoutMode = activity.getPreferences().getBoolean("RenderUnderNotch", false)
			? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
			: WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
		// Writing the params back with setAttributes is what makes the new mode take effect on the
		// window.
		window.setAttributes(params);
	}
}
