/*
 * Stand-in for the native game engine (the library MainActivity loads). Not the engine: the
 * shadows in this package answer the project's native methods as the engine would, and record
 * each call here (name and arguments) so that the start command and the tests can read them.
 * Preferences and web properties live in maps; a login is kept by user name only.
 */
package engine;

import com.belrebex.framework.Utilities.VariantData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Engine
{
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public static final Map<String, VariantData> preferences = new ConcurrentHashMap<>();
    public static final Map<String, String> properties = new ConcurrentHashMap<>();
    /** True for a release build, which keeps the licence check in force. */
    public static boolean releaseBuild = true;
    public static String loggedInUser;

    private Engine()
    {
    }

    /** Records a call as "name(arg, ...)", arrays written out. */
    public static void record(String name, Object... args)
    {
        String text = Arrays.deepToString(args);
        calls.add(name + "(" + text.substring(1, text.length() - 1) + ")");
    }

    /** The recorded calls of one native method, in order. */
    public static List<String> calls(String name)
    {
        List<String> found = new ArrayList<>();
        synchronized (calls)
        {
            for (String call : calls)
            {
                if (call.startsWith(name + "("))
                {
                    found.add(call);
                }
            }
        }
        return found;
    }

    public static void reset()
    {
        calls.clear();
        preferences.clear();
        properties.clear();
        releaseBuild = true;
        loggedInUser = null;
    }

    static String getProperty(String group, String key)
    {
        return properties.get(group + "/" + key);
    }

    static boolean registerProperty(String group, String key, String defaultValue)
    {
        if (defaultValue != null)
        {
            properties.putIfAbsent(group + "/" + key, defaultValue);
        }
        return true;
    }

    static boolean setProperty(String group, String key, String value)
    {
        if (value == null)
        {
            properties.remove(group + "/" + key);
        }
        else
        {
            properties.put(group + "/" + key, value);
        }
        return true;
    }
}
