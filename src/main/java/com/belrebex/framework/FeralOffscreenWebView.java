/*
 * A WebView meant to render off screen: its size is set by hand and its background is transparent.
 * Scripts get an object named feral that forwards page property reads and writes to native code.
 * JavaScript and file access from file URLs are on, while network loads, zoom and storage features
 * are off. resize sets the layout params and also lays the view out directly, so the new bounds
 * apply without waiting for a parent layout pass.
 */
package com.belrebex.framework;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

public class FeralOffscreenWebView extends WebView
{
    /**
     * Last size given to resize; the constructor starts it at 100 by 100.
     */
    public int width, height;

    public static native boolean onCaptureDraw(Object canvasObject, int nDirtyLeft);
    /**
     * The four property hooks back the JavaScript interface below, which turns their boolean
     * results into strings.
     */
    public static native String  nativeGetPropertyValue(String pageName, String propertyName);
    public static native boolean nativeRegisterProperty(String pageName, String propertyName, String propertyValue);
    public static native boolean nativeResetPropertyList();
    public static native boolean nativeSetPropertyValue(String pageName, String propertyName, String propertyValue);

    public FeralOffscreenWebView(Context context)
    {
        super(context);

        WebSettings settings = getSettings();
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(false);
        settings.setBlockNetworkLoads(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDatabaseEnabled(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setSafeBrowsingEnabled(false);

        // 100 percent scale, with wide viewport and overview mode off, so pages lay out at the
        // view's own width.
        setInitialScale(100);
        resize(100, 100);

        WebViewInterface client = new WebViewInterface();
        setWebViewClient(client);
        // One object serves as both page client and script interface. Only its
        // @JavascriptInterface methods can be called from pages as feral.*.
        addJavascriptInterface(client, "feral");

        setBackgroundColor(Color.TRANSPARENT);
    }

    public void resize(int width, int height)
    {
        // Existing params are updated in place, and new ones are created only when the view has
        // none.
        ViewGroup.LayoutParams pm = getLayoutParams();
        if (pm != null)
        {
            pm.width = width;
            pm.height = height;
        } else
        {
            pm = new ViewGroup.LayoutParams(width, height);
        }
        setLayoutParams(pm);
        this.width = width;
        this.height = height;
        this.layout(0, 0, width, height);
    }

    public class WebViewInterface extends WebViewClient
    {
        public WebViewInterface()
        {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {

        }

        @Keep
        @JavascriptInterface
        public String getPropertyValue(String pageName, String propertyName)
        {
            return nativeGetPropertyValue(pageName, propertyName);
        }

        @Keep
        @JavascriptInterface
        public String registerProperty(String pageName, String propertyName, String propertyValue)
        {
            // Scripts receive the string "success" or null.
            return nativeRegisterProperty(pageName, propertyName, propertyValue) ? "success" : null;
        }

        @Keep
        @JavascriptInterface
        public String resetPropertyList()
        {
            return nativeResetPropertyList() ? "success" : null;
        }

        @Keep
        @JavascriptInterface
        public String setPropertyValue(String pageName, String propertyName, String propertyValue)
        {
            return nativeSetPropertyValue(pageName, propertyName, propertyValue) ? "success" : null;
        }

        @Keep
        @JavascriptInterface
        public String log(String message)
        {
            // The message is discarded, and every call reports success.
            return "success";
        }
    }
}
