// Stand-in for the Airship (Urban Airship) SDK, which no registry serves (see README): the members this app
// calls, keeping the state they set and writing what Airship would send to the log.
package com.urbanairship.channel;

import android.util.Log;

public class NamedUser {
    private String id;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public void forceUpdate() { Log.i("UAirship", "named user " + id); }
}
