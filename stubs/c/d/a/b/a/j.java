/*
 * Stand-in for the licensing library's obfuscated preferences: values go into SharedPreferences
 * through an obfuscator (a). Not the real library.
 */
package c.d.a.b.a;

import android.content.SharedPreferences;

public class j
{
    private final SharedPreferences preferences;
    private final a obfuscator;
    private SharedPreferences.Editor editor;

    public j(SharedPreferences preferences, a obfuscator)
    {
        this.preferences = preferences;
        this.obfuscator = obfuscator;
    }

    /** Puts a value; it is written by a(). */
    public void c(String key, String value)
    {
        if (editor == null)
        {
            editor = preferences.edit();
        }
        editor.putString(key, obfuscator.a(value, key));
    }

    /** Reads a value; a missing one, or one that does not read back, gives defaultValue. */
    public String b(String key, String defaultValue)
    {
        String stored = preferences.getString(key, null);
        if (stored == null)
        {
            return defaultValue;
        }
        try
        {
            return obfuscator.b(stored, key);
        }
        catch (k e)
        {
            return defaultValue;
        }
    }

    /** Commits the values put since the last commit. */
    public void a()
    {
        if (editor != null)
        {
            editor.commit();
            editor = null;
        }
    }
}
