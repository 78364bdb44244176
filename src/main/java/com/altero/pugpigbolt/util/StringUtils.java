/*
 * Returns a string resource's text, preferring an override found under the resource's entry name
 * over the value packaged with the app.
 */
package com.altero.pugpigbolt.util;

import com.altero.pugpigbolt.App;

import java.util.HashMap;
import java.util.Map;

public class StringUtils {
    /**
     * The active bundle's strings for the device language, keyed by resource name. They replace
     * the app's own strings of the same name.
     */
    public static Map<String, String> localizedOverrides = new HashMap<>();

    public static String getLocalisableString(int resId) {
        // The entry name is the key into localizedOverrides; for example, R.string.app_name has
        // the name app_name.
        String name = App.getContext().getResources().getResourceEntryName(resId);
        // The map is public and not final, so a null map is treated as holding no overrides.
        String override = localizedOverrides != null ? localizedOverrides.get(name) : null;
        return override != null ? override : App.getContext().getString(resId);
    }
}
