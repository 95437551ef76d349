/*
 * Posts one string to net.webView as a WebMessage. WebView.postWebMessage exists from API 23,
 * which matches the TargetApi annotation, and like other WebView calls it must run on the
 * WebView's UI thread.
 */
package app.overlay.ui;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebMessage;

import com.belrebex.framework.fragments.FeralOverlay_FeralNet;

public class WebMessageRunnable implements Runnable
{
    public final FeralOverlay_FeralNet net;
    public final String message;

    public WebMessageRunnable(FeralOverlay_FeralNet net, String message)
    {
        super();
        this.net = net;
        this.message = message;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void run()
    {
        // Send message to the web page
        net.webView.postWebMessage(new WebMessage(message), Uri.EMPTY);
    }
}
