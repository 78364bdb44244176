/*
 * Builds java.net.URL objects without checked exceptions. A null or malformed input becomes null,
 * so callers test for null instead of catching.
 */
package com.altero.pugpig.util;

import java.net.MalformedURLException;
import java.net.URL;

public class URLUtils {
    /**
     * Returns null for a null or malformed string rather than throwing.
     */
    public static URL URLWithString(String string) {
        return URLWithString(string, null);
    }

    /**
     * Resolves a relative string against base; an absolute string ignores base.
     */
    public static URL URLWithString(String string, URL base) {
        if (string == null) {
            return null;
        }
        try {
            return base != null ? new URL(base, string) : new URL(string);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
