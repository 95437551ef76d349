/*
 * Stand-in for NativeActivity's native glue under Robolectric: onCreate runs Activity's own
 * onCreate and loads no native code (NativeActivity's onCreate needs a device class loader).
 */
package engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
    @RealObject
    protected NativeActivity nativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState)
    {
        // Unlike Android's NativeActivity.onCreate, neither takes the window's surface and input
        // queue nor sets a native content view.
        reflector(ActivityReflector.class, nativeActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector
    {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
