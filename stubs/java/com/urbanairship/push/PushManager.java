// Stand-in for the Airship (Urban Airship) SDK, which no registry serves (see README): the members this app
// calls, keeping the state they set and writing what Airship would send to the log.
package com.urbanairship.push;

public class PushManager {
    private boolean notificationsEnabled;

    public void setUserNotificationsEnabled(boolean enabled) { notificationsEnabled = enabled; }

    /** Always null: the stand-in registers no channel with a push server. */
    public String getChannelId() { return null; }
}
