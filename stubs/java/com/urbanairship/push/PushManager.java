// Stand-in for the Airship (Urban Airship) SDK, which no registry serves (see README): the members this app
// calls, keeping the state they set and writing what Airship would send to the log.
package com.urbanairship.push;

public class PushManager {
    private boolean notificationsEnabled;
    private String channelId;

    public void setUserNotificationsEnabled(boolean enabled) { notificationsEnabled = enabled; }
    public boolean getUserNotificationsEnabled() { return notificationsEnabled; }

    /** Null until a messaging token has registered the channel. */
    public String getChannelId() { return channelId; }

    void register(String token) { channelId = Integer.toHexString(token.hashCode()); }
}
