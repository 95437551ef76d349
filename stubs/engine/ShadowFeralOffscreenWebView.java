/*
 * Stand-in for the native game engine's side of FeralOffscreenWebView: page properties live in
 * Engine's map, and a captured frame is recorded.
 */
package engine;

import com.belrebex.framework.FeralOffscreenWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Replaces FeralOffscreenWebView's native calls under Robolectric; each records itself in Engine,
 * properties sit in Engine.properties keyed "page/property", and a capture succeeds only with a
 * canvas.
 */
@Implements(FeralOffscreenWebView.class)
public class ShadowFeralOffscreenWebView extends ShadowWebView
{
    @Implementation
    protected static boolean onCaptureDraw(Object canvasObject, int nDirtyLeft)
    {
        Engine.record("onCaptureDraw", canvasObject == null ? null : canvasObject.getClass().getSimpleName(), nDirtyLeft);
        return canvasObject != null;
    }

    @Implementation
    protected static String nativeGetPropertyValue(String pageName, String propertyName)
    {
        Engine.record("nativeGetPropertyValue", pageName, propertyName);
        return Engine.getProperty(pageName, propertyName);
    }

    @Implementation
    protected static boolean nativeRegisterProperty(String pageName, String propertyName, String propertyValue)
    {
        Engine.record("nativeRegisterProperty", pageName, propertyName, propertyValue);
        return Engine.registerProperty(pageName, propertyName, propertyValue);
    }

    @Implementation
    protected static boolean nativeResetPropertyList()
    {
        Engine.record("nativeResetPropertyList");
        Engine.properties.clear();
        return true;
    }

    @Implementation
    protected static boolean nativeSetPropertyValue(String pageName, String propertyName, String propertyValue)
    {
        Engine.record("nativeSetPropertyValue", pageName, propertyName, propertyValue);
        return Engine.setProperty(pageName, propertyName, propertyValue);
    }
}
