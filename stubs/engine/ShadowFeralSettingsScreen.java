/*
 * Stand-in for the native game engine's settings store behind FeralSettingsScreen: values live in
 * Engine's preference map; a key the engine does not hold reads as null.
 */
package engine;

import com.belrebex.framework.Utilities.VariantData;
import com.belrebex.framework.fragments.FeralSettingsScreen;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaces FeralSettingsScreen's native preference calls: reads return copies from
 * Engine.preferences, with null for absent or null keys, and writes store copies keyed by name.
 */
@Implements(FeralSettingsScreen.class)
public class ShadowFeralSettingsScreen
{
    @Implementation
    protected static VariantData[] nativeGetPreferenceValues(String[] keys, int[] types)
    {
        Engine.record("nativeGetPreferenceValues", (Object) keys);
        VariantData[] values = new VariantData[keys.length];
        for (int i = 0; i < keys.length; i++)
        {
            VariantData stored = keys[i] == null ? null : Engine.preferences.get(keys[i]);
            if (stored != null)
            {
                values[i] = copy(stored);
            }
        }
        return values;
    }

    @Implementation
    protected static void nativeSetPreferenceValues(String[] keys, VariantData[] values, boolean checkRestart)
    {
        String[] written = new String[values.length];
        for (int i = 0; i < keys.length; i++)
        {
            Engine.preferences.put(keys[i], copy(values[i]));
            written[i] = values[i].getString();
        }
        Engine.record("nativeSetPreferenceValues", keys, written, checkRestart);
    }

    static VariantData copy(VariantData value)
    {
        VariantData copy = new VariantData(value.mType);
        copy.mInt = value.mInt;
        copy.mFloat = value.mFloat;
        copy.mString = value.mString;
        return copy;
    }
}
