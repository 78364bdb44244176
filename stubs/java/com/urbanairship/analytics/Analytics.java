// Stand-in for the Airship (Urban Airship) SDK, which no registry serves (see README): the members this app
// calls, keeping the state they set and writing what Airship would send to the log.
package com.urbanairship.analytics;

import android.util.Log;

public class Analytics {
    private final boolean enabled;

    public Analytics(boolean enabled) { this.enabled = enabled; }

    public void addEvent(CustomEvent event) {
        if (enabled) Log.i("UAirship", "event " + event.name + " " + event.properties);
    }

    public void trackScreen(String screen) {
        if (enabled) Log.i("UAirship", "screen " + screen);
    }
}
