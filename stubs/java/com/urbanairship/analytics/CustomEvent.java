// Stand-in for the Airship (Urban Airship) SDK, which no registry serves (see README): the members this app
// calls, keeping the state they set and writing what Airship would send to the log.
package com.urbanairship.analytics;

import java.util.Map;
import java.util.TreeMap;

public class CustomEvent {
    public final String name;
    public final Map<String, String> properties;

    CustomEvent(String name, Map<String, String> properties) {
        this.name = name;
        this.properties = properties;
    }

    public static class Builder {
        private final String name;
        private final TreeMap<String, String> properties = new TreeMap<>();

        public Builder(String name) { this.name = name; }

        public Builder addProperty(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public CustomEvent build() { return new CustomEvent(name, properties); }
    }
}
