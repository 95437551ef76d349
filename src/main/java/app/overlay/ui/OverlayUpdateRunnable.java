/*
 * Holds one overlay so that calling FeralOverlay.showWhenReady on it can be handed to anything
 * that runs a Runnable.
 */
package app.overlay.ui;

import com.belrebex.framework.fragments.FeralOverlay;

public class OverlayUpdateRunnable implements Runnable
{
    public final FeralOverlay overlay;

    public OverlayUpdateRunnable(FeralOverlay overlay)
    {
        super();
        this.overlay = overlay;
    }

    @Override
    public void run()
    {
        FeralOverlay.showWhenReady(overlay);
    }
}
