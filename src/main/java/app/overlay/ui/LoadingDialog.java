/*
 * A splash dialog that stretches its window over the whole screen and hides the system bars.
 */
package app.overlay.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

/**
 * The startup splash: a full-screen dialog with no content, drawn by its theme (themeResId). It
 * is shown when the window is attached and dismissed by FeralGameActivity.hideLoadingScreen.
 */
public class LoadingDialog extends BaseDialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        if (window != null)
        {
            // The window is stretched to the full screen so the theme's background covers it.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Hides the status and navigation bars while the splash is showing.
            window.getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        }

        return dialog;
    }
}
