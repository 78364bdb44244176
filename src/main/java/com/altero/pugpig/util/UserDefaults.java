/*
 * Holds one shared static SharedPreferences, which is null until assigned.
 */
package com.altero.pugpig.util;

import android.content.SharedPreferences;

/**
 * The app's shared settings. App sets this at start, before anything reads it.
 */
public class UserDefaults {
    public static SharedPreferences settings;
}
