package com.altero.pugpigbolt.ui.fragment;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * The settings tab.
 */
public class SettingsFragment extends Fragment {
    /**
     * The screen that opens the settings item of this name and type, or null when the item has no
     * screen of its own.
     */
    public static Intent intentForField(String name, String type, Context context) {
        return null;
    }
}
