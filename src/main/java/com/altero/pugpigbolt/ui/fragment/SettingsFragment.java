/*
 * Builds a settings screen from the "menu" array of the settings tab named in its arguments,
 * rebuilding every row on each resume. addItem picks a row layout by the item's type; plain cells
 * either clear the cache in place or open the screen that intentForField gives, which is public
 * for other callers. menuItem finds an item's JSON across all settings tabs, for page titles and
 * the sections group. The text size row steps the app's active font size through the configured
 * list, clamped at both ends.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentSettingsBinding;
import com.altero.pugpigbolt.databinding.ViewSettingsBannerBinding;
import com.altero.pugpigbolt.databinding.ViewSettingsCellBinding;
import com.altero.pugpigbolt.databinding.ViewSettingsSectionBinding;
import com.altero.pugpigbolt.databinding.ViewSettingsTextresizeBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.AddSectionPreferencesActivity;
import com.altero.pugpigbolt.ui.LoginActivity;
import com.altero.pugpigbolt.ui.SettingsContentActivity;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The settings tab: the items of its tab's "menu" parameter, each {name, type, title}. Types:
 * section and banner (headings), textsize (steps through config.json's font_sizes), clear_cache
 * (shows and clears the download cache), and those with a screen of their own (intentForField):
 * settings_page, sections (with the timeline "group" it orders) and signin.
 */
public class SettingsFragment extends Fragment {
    /**
     * Argument key for the tab name; onResume looks the menu up again by this name.
     */
    private static final String TAB = "SETTINGS_TAB";

    private FragmentSettingsBinding binding;

    public static SettingsFragment create(String tabName) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(TAB, tabName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The screen that opens the settings item of this name and type, or null when the item has no
     * screen of its own.
     */
    public static Intent intentForField(String name, String type, Context context) {
        // Any type other than the three below, including section, banner, textsize and
        // clear_cache, gives null.
        switch (type) {
            case "settings_page":
                // The item name must equal a configured settings page's key; with no match the
                // item opens nothing.
                for (BoltConfig.SettingsConfig page : App.getConfig().settings) {
                    if (page.key.equals(name)) {
                        return new Intent(context, SettingsContentActivity.class)
                                .putExtra(SettingsContentActivity.URL, page.url)
                                .putExtra(SettingsContentActivity.TITLE, menuItem(name).optString("title", name));
                    }
                }
                return null;
            case "sections":
                // A missing or empty group becomes the first timeline tab's name, as group is no
                // longer empty after that; with no timeline tab it stays "".
                String group = menuItem(name).optString("group");
                for (BoltConfig.CustomTab tab : App.getConfig().tabs) {
                    if (group.isEmpty() && tab.type == BoltConfig.TabType.timeline) {
                        group = tab.name;
                    }
                }
                return new Intent(context, AddSectionPreferencesActivity.class).putExtra(AddSectionPreferencesActivity.GROUP, group);
            case "signin":
                return new Intent(context, LoginActivity.class);
            default:
                return null;
        }
    }

    /** The first menu item of this name in the settings tabs, or an empty one. */
    private static JSONObject menuItem(String name) {
        for (BoltConfig.CustomTab tab : App.getConfig().tabs) {
            // Only settings tabs are searched; other tabs, and a settings tab without a menu, skip
            // the inner loop.
            JSONArray menu = tab.type == BoltConfig.TabType.settings ? tab.parameters.optJSONArray("menu") : null;
            for (int i = 0; menu != null && i < menu.length(); i++) {
                if (name.equals(menu.optJSONObject(i).optString("name"))) {
                    return menu.optJSONObject(i);
                }
            }
        }
        // With no match an empty object is returned, so callers' optString defaults apply: a
        // page's title then falls back to its name.
        return new JSONObject();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_settings, container, false);
        binding.setTheme(App.getTheme());
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getAnalytics().setScreen(getActivity(), "/Settings", null, null);
        // Rebuilt on each return, as the sign-in state and the cache may have changed meanwhile.
        binding.items.removeAllViews();
        // A tab with no "menu" array leaves the screen empty.
        JSONArray menu = App.getConfig().tab(getArguments().getString(TAB)).parameters.optJSONArray("menu");
        for (int i = 0; menu != null && i < menu.length(); i++) {
            addItem(menu.optJSONObject(i));
        }
    }

    private void addItem(final JSONObject item) {
        final String name = item.optString("name");
        final String type = item.optString("type");
        String title = item.optString("title", name);
        LayoutInflater inflater = getLayoutInflater();
        switch (type) {
            case "section":
                ViewSettingsSectionBinding section = DataBindingUtil.inflate(inflater, R.layout.view_settings_section, binding.items, true);
                section.title.setText(title);
                break;
            case "banner":
                ViewSettingsBannerBinding banner = DataBindingUtil.inflate(inflater, R.layout.view_settings_banner, binding.items, true);
                banner.setTheme(App.getTheme());
                banner.title.setText(title);
                // The banner's detail is the app's version name string resource.
                banner.detail.setText(getString(R.string.app_version_name));
                break;
            case "textsize":
                addTextSize(DataBindingUtil.<ViewSettingsTextresizeBinding>inflate(inflater, R.layout.view_settings_textresize, binding.items, true), title);
                break;
            default:
                // All other types, unknown ones included, get a plain cell; an unknown type does
                // nothing on a tap, as intentForField gives null.
                final ViewSettingsCellBinding cell = DataBindingUtil.inflate(inflater, R.layout.view_settings_cell, binding.items, true);
                cell.title.setText(title);
                // clear_cache shows the current cache size; signin notes the signed-in state when
                // a third party has authorised the reader.
                if (type.equals("clear_cache")) {
                    showCacheSize(cell);
                } else if (type.equals("signin") && App.getAuth().isAuthorisedByThirdParty()) {
                    cell.detail.setText(StringUtils.getLocalisableString(R.string.settings_signed_in));
                }
                cell.getRoot().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cache is cleared in place and the size redrawn from the downloader,
                        // staying on this screen.
                        if (type.equals("clear_cache")) {
                            App.getDownloader().clearCache();
                            showCacheSize(cell);
                            return;
                        }
                        Intent intent = intentForField(name, type, getContext());
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                });
        }
    }

    private void showCacheSize(ViewSettingsCellBinding cell) {
        // Formatter gives a short form such as "1.5 MB".
        cell.detail.setText(Formatter.formatShortFileSize(getContext(), App.getDownloader().getCacheSize()));
    }

    /**
     * The active size is kept as a float, a little above a configured size such as 0.8, so it is
     * matched with a small allowance.
     */
    private static int activeSizeIndex() {
        return App.getConfig().fontSizeIndexForSize(App.activeFontSize() - 1e-6);
    }

    private void addTextSize(final ViewSettingsTextresizeBinding control, String title) {
        control.title.setText(title);
        final ArrayList<Double> sizes = App.getConfig().fontSizes;
        // Reads the active size back from App rather than trusting the step, so the label and
        // buttons show what was stored.
        final Runnable show = new Runnable() {
            @Override
            public void run() {
                int index = activeSizeIndex();
                // Sizes are fractions shown as percentages: 0.8 reads "80%".
                control.size.setText(Math.round(sizes.get(index) * 100) + "%");
                // Each button is disabled at its own end of the list.
                control.smaller.setEnabled(index > 0);
                control.larger.setEnabled(index < sizes.size() - 1);
            }
        };
        View.OnClickListener step = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both buttons, stepping +1 for larger and -1 for smaller from
                // the index of the current size.
                int index = activeSizeIndex() + (v == control.larger ? 1 : -1);
                // Clamped to the list: with four sizes, an index of 4 becomes 3 and -1 becomes 0,
                // so a tap at either end stores the end size again.
                App.setActiveFontSize(sizes.get(Math.max(0, Math.min(sizes.size() - 1, index))));
                show.run();
            }
        };
        control.smaller.setOnClickListener(step);
        control.larger.setOnClickListener(step);
        show.run();
    }
}
