/*
 * Settings tab with an expandable list and the selected settings screen beside it. addGroup and
 * addEntry build a flat entries list; onCreateView turns it into list groups, each followed by its
 * entries as children, and makes a FeralSettingsScreen for every non-group entry. selectEntry
 * swaps the chosen entry's screen into the settingsScreen container. Until the fragment is added,
 * selectEntry only records selectedIndex, which onCreateView applies later. handleCommand lets the
 * overlay jump to an entry by its tag.
 */
package app.overlay.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.belrebex.framework.fragments.FeralOverlay;
import com.belrebex.framework.fragments.FeralSettingsScreen;
import com.belrebex.xcom2_android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingsTabsFragment extends FeralOverlay.TabFragment
                                  implements ExpandableListView.OnGroupClickListener,
                                             ExpandableListView.OnChildClickListener
{
    /**
     * One row of the flat list: a group header when isGroup is set, otherwise a settings page with
     * its resource ids, an optional tag for lookup and the screen created in onCreateView.
     */
    public static class SettingsEntry
    {
        public int titleRes;
        public boolean isGroup;
        public int preferencesResId;
        public int restartPreferencesResId;
        public String tag;
        public FeralSettingsScreen screen;
    }

    public final List<SettingsEntry> entries = new ArrayList<>();
    /**
     * Index into entries of the current selection, or -1 for none. It also holds a selection
     * queued before the view exists.
     */
    public int selectedIndex = -1;
    public ExpandableListView settingsList;

    @Override
    public Object handleCommand(int command, Object arg)
    {
        switch(command)
        {
            // Command 200 switches the overlay to tab 1 and, given a String, selects the first
            // entry whose tag equals it; an unmatched tag leaves the selection unchanged.
            case 200:
            {
                overlay.showTab(1);
                if (arg instanceof String)
                {
                    // Look for our entry
                    String linkTo = (String)arg;
                    int numEntries = entries.size();
                    for (int c = 0; c < numEntries; ++c)
                    {
                        SettingsEntry entry = entries.get(c);
                        if (null != entry.tag && entry.tag.equals(linkTo))
                        {
                            selectEntry(c);
                            break;
                        }
                    }
                }
                break;
            }
        }

        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        List<Map<String, Object>> group = new ArrayList<>();
        List<List<Map<String, Object>>> child = new ArrayList<>();

        List<Map<String, Object>> currentChild = null;
        int numEntries = entries.size();
        for (int c = 0; c < numEntries; ++c)
        {
            SettingsEntry entry = entries.get(c);
            Map<String, Object> curData = new ArrayMap<>(2);

            curData.put("TITLE", getActivity().getString(entry.titleRes));
            // ENTRY_ID keeps the index into entries, so onChildClick can map a clicked row back to
            // its entry.
            curData.put("ENTRY_ID", c);

            if (entry.isGroup)
            {
                group.add(curData);

                // A group starts a new child list, which later entries fill until the next group.
                currentChild = new ArrayList<>();
                child.add(currentChild);
            }
            else
            {
                // Create our settings screen
                FeralSettingsScreen settingsScreen = new FeralSettingsScreen();
                settingsScreen.preferencesResId = entry.preferencesResId;
                // 0 means no restart screen, so the screen's own value is left in place.
                if (0 != entry.restartPreferencesResId)
                    settingsScreen.restartPreferencesResId = entry.restartPreferencesResId;
                entry.screen = settingsScreen;

                // A non-group entry that comes before any group gets a screen but no list row.
                // addEntry avoids this by adding a group first.
                if (null != currentChild)
                    currentChild.add(curData);
            }
        }

        // Inflate the settings layout
        View layout = inflater.inflate(R.layout.fragment_feral_overlay_settings, container, false);

        settingsList = layout.findViewById(R.id.settingsList);
        settingsList.setGroupIndicator(null);
        ExpandableListAdapter expandableListAdapter = new SimpleExpandableListAdapter(
            getActivity(),
            group, R.layout.expandablelistview_group_item, new String[] { "TITLE" }, new int[] { android.R.id.text1 },
            child, R.layout.expandablelistview_item, new String[] { "TITLE" }, new int[] { android.R.id.text1 });
        settingsList.setAdapter(expandableListAdapter);
        settingsList.setOnGroupClickListener(this);
        settingsList.setOnChildClickListener(this);

        int numGroups = expandableListAdapter.getGroupCount();
        // Every group is expanded, so flat list positions match entries indices: for entries [G0,
        // A, B, G1, C], positions 0 to 4 line up. setItemChecked in selectEntry relies on this
        // match.
        for (int c = 0; c < numGroups; ++c)
            settingsList.expandGroup(c);

        // If we have an index queued up
        if (-1 != selectedIndex && entries.size() > 0)
        {
            int index = selectedIndex;
            // Cleared first because selectEntry ignores an index equal to selectedIndex.
            selectedIndex = -1;
            selectEntry(index);
        }

        return layout;
    }

    public void addEntry(
        int screenRes,
        int restartScreenRes,
        int titleRes,
        String tag )
    {
        // Makes the list begin with a group, titled the same as this first entry.
        if (entries.size() == 0)
            addGroup(titleRes);

        SettingsEntry newEntry = new SettingsEntry();
        newEntry.isGroup = false;
        newEntry.titleRes = titleRes;
        newEntry.preferencesResId = screenRes;
        newEntry.restartPreferencesResId = restartScreenRes;
        newEntry.screen = null;
        newEntry.tag = tag;
        entries.add(newEntry);
    }

    public void addGroup(int titleRes)
    {
        SettingsEntry newEntry = new SettingsEntry();
        newEntry.isGroup = true;
        newEntry.titleRes = titleRes;
        newEntry.preferencesResId = 0;
        newEntry.restartPreferencesResId = 0;
        newEntry.tag = null;
        newEntry.screen = null;
        entries.add(newEntry);
    }

    public void selectEntry(int index)
    {
        // An index equal to the current one, negative or out of range does nothing.
        if (selectedIndex != index && (index >= 0) && index < entries.size())
        {
            selectedIndex = index;
            SettingsEntry newEntry = entries.get(selectedIndex);
            if (null != newEntry)
            {
                FeralSettingsScreen settingsScreen = newEntry.screen;

                // Selecting a group moves the selection to the entry right after it:
                // selectEntry(0) on [G0, A] ends with selectedIndex 1 and A's screen shown. If
                // that next entry is also a group, no screen is shown, but selectedIndex has still
                // moved.
                if (null == settingsScreen && newEntry.isGroup && (selectedIndex + 1) < entries.size())
                {
                    // Try next
                    newEntry = entries.get(++selectedIndex);
                    if (null != newEntry && !newEntry.isGroup)
                        settingsScreen = newEntry.screen;
                }

                // While the tab is not added, the index is kept for onCreateView to apply.
                if (null != settingsScreen && isAdded())
                {
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                    ft.replace(R.id.settingsScreen, settingsScreen);
                    ft.commit();

                    // Show the item we selected.
                    settingsList.setItemChecked(selectedIndex, true);
                }
            }
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        long packedPos = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
        long flatPos = settingsList.getFlatListPosition(packedPos);
        // The row's data is the ArrayMap built in onCreateView, so its ENTRY_ID gives the index
        // into entries.
        Object obj = settingsList.getItemAtPosition((int)flatPos);
        if (obj instanceof ArrayMap)
        {
            ArrayMap map = (ArrayMap<String, Object>)obj;
            selectEntry((Integer)map.get("ENTRY_ID"));
        }
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
    {
        // Consumes group clicks, so headers neither select anything nor collapse.
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // With no selection yet, entry 0 is picked; when it is a group, the selection moves to its
        // first child.
        if (-1 == selectedIndex)
        {
            if (entries.size() > 0)
            {
                // Select default entry
                selectEntry(0);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed())
        {
            // Passes the tab's visibility on to the selected screen, but only once the fragment is
            // resumed and never for index 0.
            if (selectedIndex > 0 && selectedIndex < entries.size())
            {
                SettingsEntry newEntry = entries.get(selectedIndex);
                if (null != newEntry.screen)
                {
                    newEntry.screen.setUserVisibleHint(isVisibleToUser);
                }
            }
        }
    }
}
