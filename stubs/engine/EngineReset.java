/*
 * Lets Robolectric reset the engine stand-in after each test: it calls the reset of every
 * ShadowProvider (listed in META-INF/services), not the @Resetter of shadows named in the config.
 */
package engine;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class EngineReset implements ShadowProvider
{
    @Override
    public void reset(ClassTracker tracker)
    {
        Engine.reset();
    }

    @Override
    public String[] getProvidedPackageNames()
    {
        // Empty, so this provider adds no packages to instrument and is used only for its reset.
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows()
    {
        return Collections.emptyList();
    }
}
