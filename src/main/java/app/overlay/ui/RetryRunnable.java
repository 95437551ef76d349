/*
 * Shows or removes the retry button in host's dialog view. PregameDialog queues it through
 * runOnUiThread, and host.dialogView must be set by the time it runs.
 */
package app.overlay.ui;

import android.view.View;

import com.belrebex.xcom2_android.R;

public class RetryRunnable implements Runnable
{
    public final PregameDialog host;
    public final boolean showRetry;

    public RetryRunnable(PregameDialog host, boolean showRetry)
    {
        super();
        this.host = host;
        this.showRetry = showRetry;
    }

    @Override
    public void run()
    {
        host.dialogView.findViewById(R.id.btnFeralNetRetry).setVisibility(showRetry ? View.VISIBLE : View.GONE);
    }
}
