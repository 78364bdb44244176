// Stand-in for the Airship (Urban Airship) SDK, which no registry serves (see README): the members this app
// calls, keeping the state they set and writing what Airship would send to the log.
package com.urbanairship.channel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AirshipChannel {
    final Map<String, Set<String>> tagGroups = new HashMap<>();

    public TagGroupsEditor editTagGroups() { return new TagGroupsEditor(this); }
}
