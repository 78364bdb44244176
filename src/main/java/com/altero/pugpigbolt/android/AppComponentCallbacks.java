/*
 * Receives the system's memory and configuration callbacks. It logs only the memory ones, through
 * App's log with the raw trim level, and ignores configuration changes.
 */
package com.altero.pugpigbolt.android;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.altero.pugpigbolt.App;

/**
 * Logs the system's memory warnings; the app keeps no memory cache of its own to release.
 */
public class AppComponentCallbacks implements ComponentCallbacks2 {
    @Override
    public void onTrimMemory(int level) {
        App.getLog().d("Memory trim level %d", level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {}

    @Override
    public void onLowMemory() {
        App.getLog().w("Low memory");
    }
}
