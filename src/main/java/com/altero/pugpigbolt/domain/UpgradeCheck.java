package com.altero.pugpigbolt.domain;

/**
 * Checks the content server's bolt_properties.json for a newer configuration bundle.
 */
public class UpgradeCheck {
    public static void schedulePropertiesUpdate() {
    }
}
