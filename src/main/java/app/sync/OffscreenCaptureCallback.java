/*
 * Runs when the WebView reports its visual state ready, snapshots the offscreen view into a fresh
 * ARGB bitmap and passes the drawn canvas to the engine with the width that was asked for.
 */
package app.sync;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

import com.belrebex.framework.FeralOffscreenWebView;

/**
 * Once the page's current state is ready to draw, draws the view into a bitmap canvas of the
 * view's size (at least 1x1) and hands the canvas and the requested width to the engine.
 */
public class OffscreenCaptureCallback extends WebView.VisualStateCallback {
	public final FeralOffscreenWebView webView;
	public final int width;

	public OffscreenCaptureCallback(FeralOffscreenWebView webView, int width) {
		this.webView = webView;
		this.width = width;
	}

	@Override
	public void onComplete(long requestId) {
		// Bitmap.createBitmap rejects a zero size, so a 0x0 view still gets a 1x1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, webView.width), Math.max(1, webView.height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		webView.draw(canvas);
		FeralOffscreenWebView.onCaptureDraw(canvas, width);
	}
}
