/*
 * A tab page of the overlay that hosts a WebView. Page script reaches native property storage
 * through a JavaScript bridge named "feral", and the overlay routes numbered commands here to read
 * the current URL, load a URL or post a message to the page. A URL requested while the tab is
 * hidden is kept in pendingUrl and loaded when the tab becomes visible. A log-out button calls
 * native code and shows an alert.
 */
package com.belrebex.framework.fragments;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

import app.overlay.ui.WebMessageRunnable;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.xcom2_android.R;

public class FeralOverlay_FeralNet extends FeralOverlay.TabFragment implements View.OnClickListener
{
    public final static int NO_RESULT = 0;

    @SuppressLint("SetJavaScriptEnabled")
    public class WebViewInterface extends WebViewClient
    {
        /**
         * Load errors are ignored, so a failed page is left as the WebView shows it.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        @Keep
        public String registerProperty(String group, String key, String defaultValue)
        {
            // Maps the native boolean to "success" or null. The same pattern is used by
            // resetPropertyList and setPropertyValue.
            if (nativeRegisterProperty(group, key, defaultValue))
            {
                return "success";
            }
            return null;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        @Keep
        public String resetPropertyList()
        {
            if (nativeResetPropertyList())
            {
                return "success";
            }
            return null;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        @Keep
        public String getPropertyValue(String group, String key)
        {
            // Passes the native string through unchanged.
            return nativeGetPropertyValue(group, key);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        @Keep
        public String setPropertyValue(String group, String key, String value)
        {
            // The group "HideOverlay" is handled here and never reaches native code, and key and
            // value are ignored. animateOpen posts to the UI thread, which this background-thread
            // call needs.
            if (group.equals("HideOverlay"))
            {
                overlay.animateOpen(false);
                return "success";
            }

            if (nativeSetPropertyValue(group, key, value))
            {
                return "success";
            }
            return null;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        @Keep
        public String log(String msg)
        {
            // The message is dropped, but the call still reports success to the page.
            return "success";
        }
    }

    public static native boolean nativeRegisterProperty(String group, String key, String defaultValue);
    public static native boolean nativeResetPropertyList();
    public static native String nativeGetPropertyValue(String group, String key);
    public static native boolean nativeSetPropertyValue(String group, String key, String value);

    public WebView webView = null;
    /**
     * Cast to FeralGameActivity in onClick, so it must be that activity before the log-out button
     * is pressed.
     */
    public ActivityHost host = null;
    /**
     * The last non-empty URL requested. It is kept after loading, so each time the tab becomes
     * visible it is compared with the page again.
     */
    public String pendingUrl = null;

    public interface ActivityHost
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_feral_overlay_feralnet, container, false);

        view.findViewById(R.id.btnFeralNetLogOut).setOnClickListener(this);

        // The WebView setup runs for each new view, as onDestroyView clears the field.
        if (webView == null) {
            webView = view.findViewById(R.id.webView);
            // A transparent page lets the overlay's fading background show through.
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            WebSettings webViewSettings = webView.getSettings();

            webViewSettings.setAllowContentAccess(false);
            webViewSettings.setAllowFileAccessFromFileURLs(true);
            webViewSettings.setJavaScriptEnabled(true);

            webViewSettings.setAppCacheEnabled(false);
            webViewSettings.setBlockNetworkLoads(true);
            webViewSettings.setSupportZoom(false);
            webViewSettings.setBuiltInZoomControls(false);
            webViewSettings.setDatabaseEnabled(false);

            @SuppressLint("JavascriptInterface") WebViewInterface webViewInterface = new WebViewInterface();
            webView.setWebViewClient(webViewInterface);
            // Page script calls the bridge as feral.getPropertyValue(group, key) and so on.
            webView.addJavascriptInterface(webViewInterface, "feral");

            //Only enable web debugging on debuggable builds
            if ((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            {
                // This switch is process-wide and affects every WebView in the app.
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        webView = null;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnFeralNetLogOut:
            {
                FeralGameActivity fga = ((FeralGameActivity) host);
                FeralGameActivity.nativeFeralNetLogout();
                // Shows an alert with a single Continue button. Log-out happens at the next
                // launch, so the running session is unaffected.
                fga.showAlertDialog(null,
                        "You will be logged out on the NEXT launch of the game.\n" +
                                "Current game session will remains unchanged.",
                        null, new String[]{fga.getResources().getString(R.string.GenericUI_Continue)},
                        new int[]{0}, null, -1f);
            }
            break;
        }
    }

    /**
     * Command 100 returns the current URL (null without a view). Command 101 loads the URL in
     * args. Command 102 posts args to the page on the UI thread. Every other case returns null.
     */
    @Override
    public Object handleCommand(int command, Object args)
    {
        switch (command)
        {
            // Current URL
            case 100:
            {
                return (webView != null) ? webView.getUrl() : null;
            }

            case 101:
            {
                String url = (String)args;
                // The URL is stored even while the tab is hidden, to be loaded by
                // setUserVisibleHint.
                loadUrl(url);
            }
            break;

            case 102:
            {
                final String data = (String)args;
                if (webView != null)
                {
                    // Dropped when the view has been destroyed.
                    getActivity().runOnUiThread(new WebMessageRunnable(this, data));
                }
            }
            break;

            default:
                break;
        }
        return null;
    }

    public void loadUrl(String url)
    {
        // A null or empty URL leaves the previous pendingUrl in place. That is why
        // setUserVisibleHint can pass pendingUrl when nothing was requested.
        if (url == null || url.isEmpty())
        {
            return;
        }

        pendingUrl = url;

        // Compare with the current page in UI thread
        if (isVisible())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The runnable reads pendingUrl when it runs, so after two quick requests only
                    // the later URL is loaded. A page whose URL matches ignoring case is not
                    // reloaded.
                    if (webView.getUrl() == null || !webView.getUrl().equalsIgnoreCase(pendingUrl))
                    {
                        webView.loadUrl(pendingUrl);
                    }
                }
            });
        }
    }

    /**
     * The overlay calls this on show and hide. Acting only when resumed keeps a paused or
     * destroyed fragment from touching the WebView. pauseTimers and resumeTimers apply to all
     * WebViews in the process.
     */
    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);

        if (isResumed())
        {
            if (visible)
            {
                webView.onResume();
                webView.resumeTimers();
                // Loads whatever was requested while the tab was hidden.
                loadUrl(pendingUrl);
            }
            else
            {
                webView.pauseTimers();
                webView.onPause();
            }
        }
    }
}
