/*
 * A preference page whose values live in the native engine. onCreate inflates the XML, optionally
 * placing a restart group first, and walks the tree to collect leaf preferences and rewrite their
 * summaries. When the page starts or becomes visible, loadValues pulls all values in one native
 * call. Each change is turned into a VariantData and buffered in pendingValues. On stop or when
 * hidden, saveValues pushes only the buffered changes, with a flag saying whether any of them
 * needs a restart.
 */
package com.belrebex.framework.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.util.ArrayMap;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.Utilities;
import com.belrebex.framework.Utilities.VariantData;
import com.belrebex.framework.layoutComponents.HideablePreferenceCategory;
import com.belrebex.framework.layoutComponents.NumberEditPreference;
import com.belrebex.framework.layoutComponents.SeekBarPreference;
import com.belrebex.xcom2_android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FeralSettingsScreen extends PreferenceFragment implements Preference.OnPreferenceChangeListener
{
    // Preferences to init
    public List<Preference> preferenceList;

    // Language preference key
    public String localePreferenceKey;

    // Current modified settings
    public Map<String, Utilities.VariantData> pendingValues;
    /**
     * 0 means no preferences: onCreate, onStart, onStop and setUserVisibleHint then skip all work.
     */
    public int preferencesResId = 0;
    /**
     * When this and preferencesResId are both nonzero, onCreate places this layout's preferences
     * ahead of the main ones.
     */
    public int restartPreferencesResId = 0;
    /**
     * Union of two string-array resources. saveValues raises the restart flag if any pending key
     * is in this list.
     */
    public List<String> restartRequiredKeys;

    /**
     * Returns one value per key in the same order, where a null entry means nothing to apply.
     * loadValues passes -1 as every type.
     */
    public native static VariantData[] nativeGetPreferenceValues(String[] keys, int[] types);
    public native static void nativeSetPreferenceValues(String[] keys, VariantData[] values, boolean checkRestart);

    /**
     * A null argument starts at the root screen and resets preferenceList, while recursive calls
     * append to it. Nested PreferenceScreens are not descended into, and hidden categories are
     * removed rather than scanned.
     */
    public final void initPreferences(PreferenceGroup pGroup)
    {
        if(pGroup == null)
        {
            pGroup = getPreferenceScreen();
            preferenceList = new ArrayList<>();
        }

        // Scan all preferences
        int numPrefs = pGroup.getPreferenceCount();
        String summary;
        String newSummary;

        for (int i = 0; i < numPrefs; i++)
        {
            Preference pref = pGroup.getPreference(i);

            if (pref instanceof PreferenceGroup)
            {
                // Hides the group as needed
                boolean hide = false;
                if (pref instanceof HideablePreferenceCategory)
                {
                    hide = ((HideablePreferenceCategory) pref).hidden;
                    if (hide)
                    {
                        // Removing the child shifts the next one into index i, so both counters
                        // step back. At the root, children [A, Hidden, B] have B moved to index 1,
                        // which the loop visits next.
                        getPreferenceScreen().removePreference(pref);
                        --numPrefs;
                        --i;
                    }
                }

                if (!(pref instanceof PreferenceScreen) && !hide)
                {
                    initPreferences((PreferenceGroup) pref);
                }
            }
            else
            {
                // String lookup
                summary = (String)pref.getSummary();
                if(summary != null && !summary.isEmpty())
                {
                    // Each line break is doubled before the native string replacement, so "a\nb"
                    // becomes "a\n\nb".
                    newSummary = summary.replace("\n", "\n\n");
                    newSummary = FeralGameActivity.nativeStringReplace(newSummary);

                    pref.setSummary(newSummary);
                    // Remember manual summary for later
                    if ((pref instanceof EditTextPreference && newSummary.contains("%s")) ||
                            (pref instanceof ListPreference && newSummary.contentEquals(((ListPreference) pref).getEntry())))
                    {
                        pref.getExtras().putString("manual_summary", newSummary);
                    }
                }

                // Every leaf gets this listener and an entry in preferenceList, whose order fixes
                // the key order sent to native code.
                pref.setOnPreferenceChangeListener(this);
                preferenceList.add(pref);
            }
        }
    }


    public final void loadValues()
    {
        // Clearing first means a reload discards edits that were not yet saved.
        pendingValues.clear();

        if (preferenceList.size() > 0)
        {
            String keys[] = new String[preferenceList.size()];
            int types[] = new int[preferenceList.size()];
            for(int i=0;i<keys.length;++i)
            {
                keys[i] = preferenceList.get(i).getKey();
                types[i] = -1;
            }

            VariantData[] values = nativeGetPreferenceValues(keys, types);
            if(values != null)
            {
                for(int i=0;i<keys.length;++i)
                {
                    VariantData value = values[i];
                    if(value != null)
                    {
                        Preference pref = preferenceList.get(i);

                        if (pref instanceof TwoStatePreference)
                        {
                            // Boolean
                            boolean checked = !value.isValid() ? false : value.getBoolean();
                            ((TwoStatePreference) pref).setChecked(checked);
                        }
                        else if (pref instanceof SeekBarPreference)
                        {
                            // Float
                            ((SeekBarPreference) pref).setValue(value.getFloat());
                        }
                        else if (pref instanceof NumberEditPreference)
                        {
                            NumberEditPreference numberPref = (NumberEditPreference) pref;
                            int val = value.getInteger();
                            // Without allowNegative, a stored -5 is shown as "0".
                            if (!numberPref.allowNegative && val < 0)
                            {
                                // Negative values are not allowed
                                val = 0;
                            }
                            numberPref.setText(Integer.toString(val));
                        }
                        else if (pref instanceof EditTextPreference)
                        {
                            // String
                            String val = value.getString();
                            ((EditTextPreference) pref).setText(val);
                            updateSummary(pref, val);
                        }
                        else if (pref instanceof ListPreference)
                        {
                            // List
                            ListPreference list = (ListPreference) pref;
                            String val;
                            // Type 0 gives the integer as text (2 becomes "2"), and type 2 gives
                            // the string. Any other type selects the list's first entry value.
                            switch (value.mType)
                            {
                            case 0:
                                val = Integer.toString(value.getInteger());
                                break;

                            case 2:
                                val = value.getString();
                                break;

                            default:
                                val = (String) list.getEntryValues()[0];
                                break;
                            }

                            list.setValue(val);
                            updateSummary(pref, val);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends every pending change in a single native call. The keys and values arrays come from the
     * same ArrayMap, so index i of each belongs together.
     */
    public final void saveValues()
    {
        // Save to engine only *changed* values, using native setter
        String[] keys;
        boolean changed = false;
        if (pendingValues.size() > 0)
        {
            keys = pendingValues.keySet().toArray(new String[0]);
            for(String key : keys)
            {
                // One restart-required key is enough to set the flag for the whole batch.
                if(restartRequiredKeys.contains(key))
                {
                    changed = true;
                    break;
                }
            }
            VariantData[] data = pendingValues.values().toArray(new VariantData[0]);
            nativeSetPreferenceValues(keys, data, changed);
        }
        pendingValues.clear();
    }

    /**
     * Returns true, so every change is accepted. The summary is updated with the raw value before
     * any conversion.
     */
    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue)
    {
        updateSummary(pref, newValue);

        VariantData data = null;
        if (pref instanceof ListPreference && newValue instanceof String)
        {
            String numberStr = ((String) newValue);
            // A list value such as "3" that matches the integer pattern is stored as type 0 with
            // value 3 instead of as a string.
            if (!numberStr.isEmpty() && Utilities.INTEGER_PATTERN.matcher(numberStr).matches())
            {
                // Force int type if possible
                newValue = Integer.parseInt(numberStr, 10);
            }
        }

        // Booleans are stored as type 0 with 1 or 0. Floats are type 1 and strings type 2, and any
        // other value type adds no pending entry.
        if (newValue instanceof Boolean)
        {
            data = new VariantData(0);
            data.mInt = ((Boolean)newValue ? 1 : 0);
        }
        else if (newValue instanceof Integer)
        {
            data = new VariantData(0);
            data.mInt = (Integer)newValue;
        }
        else if (newValue instanceof Float)
        {
            data = new VariantData(1);
            data.mFloat = ((Float)newValue);
        }
        else if (newValue instanceof String)
        {
            data = new VariantData(2);
            data.mString = (String) newValue;

                // The locale is applied at once, unlike other settings, which wait for saveValues.
                if (pref.getKey().equals(localePreferenceKey))
                {
                    FeralGameActivity a = (FeralGameActivity) getActivity();
                    if (a != null)
                        a.setCurrentLocale(data.getString());
                }
                else if (pref.getKey().equals("CommandLineText"))
                {
                    // Only the exact text "feralinternal" sets this flag in the default
                    // SharedPreferences.
                    if (newValue.equals("feralinternal"))
                    {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        prefs.edit().putBoolean("feralinternal", true).apply();
                    }
                }
        }

        if(data != null)
        {
            pendingValues.put(pref.getKey(), data);
        }
        return true;
    }

    /**
     * Acts only on preferences given a template by initPreferences. %s in the template is replaced
     * by the value, so "Size: %s" with "12" becomes "Size: 12", and a null value gives an empty
     * string.
     */
    public void updateSummary(Preference pref, Object newValue)
    {
        Bundle prefExtras = pref.getExtras();
        // Tries to display some values in the summary
        if (prefExtras.containsKey("manual_summary"))
        {
            String summary = prefExtras.getString("manual_summary");

            // Substitute current value in string
            summary = String.format(summary, newValue == null ? "" : newValue);
            pref.setSummary(summary);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String[] standardRestartKeys = getActivity().getResources().getStringArray(R.array.standard_settings_restart_required);
        String[] restartKeys = getActivity().getResources().getStringArray(R.array.settings_restart_required);
        // Both resource lists are merged into one mutable list.
        restartRequiredKeys = new ArrayList<>(Arrays.asList(standardRestartKeys));
        restartRequiredKeys.addAll(Arrays.asList(restartKeys));

        pendingValues = new ArrayMap<>();

        if(preferencesResId != 0)
        {
            addPreferencesFromResource(preferencesResId);
            if(restartPreferencesResId != 0)
            {
                PreferenceScreen prefScreen = getPreferenceScreen();

                // Cache all original preferences of the current screen
                List<Preference> originalPrefs = new ArrayList<>(prefScreen.getPreferenceCount());
                // The main preferences are cached, removed, and added back after the restart
                // layout is inflated into the same screen, so the restart preferences appear
                // first.
                for (int p = 0; p < prefScreen.getPreferenceCount(); p++)
                    originalPrefs.add(prefScreen.getPreference(p));

                // Then clear the screen
                prefScreen.removeAll();

                addPreferencesFromResource(restartPreferencesResId);

                prefScreen = getPreferenceScreen();
                for (Preference pref : originalPrefs)
                {
                    prefScreen.addPreference(pref);
                }
            }

            // Runs after the final layout is assembled, so both sets of preferences are scanned.
            initPreferences(null);
        }

        // Key of the language preference
        localePreferenceKey = getActivity().getResources().getString(R.string.PreferenceLanguage);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (preferencesResId != 0)
            loadValues();
    }

    @Override
    public void onStop()
    {
        // Saving happens before super.onStop.
        if (preferencesResId != 0)
            saveValues();

        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);

        // Paging the fragment in reloads the values, and paging it out saves them, but only while
        // resumed.
        if (isResumed() && preferencesResId != 0)
        {
            if (visible)
            {
                loadValues();
            }
            else
            {
                saveValues();
            }
        }
    }
}
