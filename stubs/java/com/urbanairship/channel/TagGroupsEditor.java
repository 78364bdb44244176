// Stand-in for the Airship (Urban Airship) SDK, which no registry serves (see README): the members this app
// calls, keeping the state they set and writing what Airship would send to the log.
package com.urbanairship.channel;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Edits are applied in order, on apply. */
public class TagGroupsEditor {
    private final AirshipChannel channel;
    private final Map<String, Set<String>> edits = new HashMap<>();

    TagGroupsEditor(AirshipChannel channel) { this.channel = channel; }

    /** Sets the group to this one tag; an empty tag clears the group. */
    public TagGroupsEditor setTag(String group, String tag) {
        edits.put(group, tag.isEmpty() ? Collections.<String>emptySet() : Collections.singleton(tag));
        return this;
    }

    public TagGroupsEditor setTags(String group, Set<String> tags) {
        edits.put(group, new HashSet<>(tags));
        return this;
    }

    /**
     * Only the channel's local map changes and nothing is logged; the SDK would send these tag
     * edits to Airship.
     */
    public void apply() {
        for (Map.Entry<String, Set<String>> edit : edits.entrySet()) {
            if (edit.getValue().isEmpty()) channel.tagGroups.remove(edit.getKey());
            else channel.tagGroups.put(edit.getKey(), edit.getValue());
        }
    }
}
