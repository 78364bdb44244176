/*
 * Builds one tab per configured custom tab, each tagged with its CustomTab, and swaps the
 * container's fragment when a tab is selected. The static selectedTabName carries the choice
 * across instances: setSelectedTabName sets it from outside, showTab records every selection, and
 * onResume selects the matching tab or the first. Reselecting a tab scrolls its timeline or web
 * view to the top. Each tab also decides whether the toolbar shows.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityTabcontainerBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.fragment.TimelineFragment;
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment;
import com.altero.pugpigbolt.ui.fragment.WebViewFragment;

/**
 * The main screen: a tab for each custom tab of the configuration, showing the selected one's
 * content under the toolbar, which a tab can hide (toolbar_hidden).
 */
public class TabContainerActivity extends AppCompatActivity {
    /**
     * Static, so it survives this activity and steers the next instance; null matches no tab and
     * selects the first.
     */
    private static String selectedTabName = null;

    private ActivityTabcontainerBinding binding;

    /** Chooses the tab that shows when this screen next appears, as deep links do. */
    public static void setSelectedTabName(String name) {
        selectedTabName = name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_tabcontainer);
        binding.setTheme(App.getTheme());
        setSupportActionBar(binding.toolbar);

        for (BoltConfig.CustomTab tab : App.getConfig().tabs) {
            // Tabs are added unselected (false), so no fragment is created before the listener
            // exists; the first selection happens in onResume. The label is the tab's "title"
            // parameter, or its name.
            binding.tabs.addTab(binding.tabs.newTab().setText(tab.parameters.optString("title", tab.name)).setTag(tab), false);
        }
        binding.tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab((BoltConfig.CustomTab) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselection keeps the current fragment and only scrolls it; other fragment types
                // ignore it.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment instanceof TimelineGroupFragment) {
                    ((TimelineGroupFragment) fragment).scrollToTop();
                } else if (fragment instanceof TimelineFragment) {
                    ((TimelineFragment) fragment).scrollToTop();
                } else if (fragment instanceof WebViewFragment) {
                    ((WebViewFragment) fragment).scrollToTop();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first tab shows unless one was chosen; an unknown name is ignored.
        int index = 0;
        for (int i = 0; i < binding.tabs.getTabCount(); i++) {
            // The loop does not stop at a match, so if several tabs share the name the last one
            // wins.
            if (((BoltConfig.CustomTab) binding.tabs.getTabAt(i).getTag()).name.equals(selectedTabName)) {
                index = i;
            }
        }
        TabLayout.Tab tab = binding.tabs.getTabAt(index);
        // Calling select on a selected tab would fire onTabReselected and scroll it to the top, so
        // it is skipped and the shown tab keeps its position on every resume.
        if (tab != null && !tab.isSelected()) {
            tab.select();
        }
    }

    private void showTab(BoltConfig.CustomTab tab) {
        // Remembered so that a new instance of this screen opens on this tab.
        selectedTabName = tab.name;
        if (tab.toolbarHidden) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().show();
        }
        setTitle(tab.parameters.optString("title", tab.name));

        Fragment fragment = null;
        // A tab type with no case here leaves fragment null.
        switch (tab.type) {
            case timeline:
                fragment = TimelineGroupFragment.create(tab.name);
                break;
            case settings:
                fragment = SettingsFragment.create(tab.name);
                break;
            case saved_timeline:
                fragment = new SavedTimelineFragment();
                break;
            case webview:
                fragment = WebViewFragment.create(tab.name, tab.parameters.optString("url"), tab.parameters.optBoolean("scrollable", true));
                break;
        }
        if (fragment != null) {
            // Tagged with the tab name; replace removes the previous tab's fragment in the same
            // transaction.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tab.name).commit();
        } else {
            // With no fragment for this type, the previous tab's content is removed so it does not
            // stay under the new title.
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
            if (shown != null) {
                getSupportFragmentManager().beginTransaction().remove(shown).commit();
            }
        }
    }
}
