/*
 * Stand-in for the native game engine's side of the overlay web tab (FeralOverlay_FeralNet): page properties
 * live in Engine's map.
 */
package engine;

import com.belrebex.framework.fragments.FeralOverlay_FeralNet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaces FeralOverlay_FeralNet's native property calls under Robolectric, recording each and
 * sharing Engine.properties, so a reset clears every page's properties.
 */
@Implements(FeralOverlay_FeralNet.class)
public class ShadowFeralOverlayFeralNet
{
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
