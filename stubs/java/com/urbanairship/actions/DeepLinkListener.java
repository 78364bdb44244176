// Stand-in for the Airship (Urban Airship) SDK, which no registry serves (see README): the members this app
// calls, keeping the state they set and writing what Airship would send to the log.
package com.urbanairship.actions;

public interface DeepLinkListener {
    boolean onDeepLink(String deepLink);
}
