/*
 * Rewrites URLs between two base prefixes, in both directions. Each public method first resolves
 * the URL against base, which is basePath on the content server, and then swaps a leading base
 * string for the other one. No state changes after construction.
 */
package com.altero.pugpigbolt.domain;

import com.altero.pugpig.util.URLUtils;

import java.net.URL;

/**
 * Maps URLs of the content server to the local proxy (noxyURL) and back (sourceURL). Relative
 * URLs are resolved against basePath on the content server first.
 */
public class URLRewriter {
    private final String sourceBaseUrl;
    private final String localBaseUrl;
    private final URL base;

    public URLRewriter(String sourceBaseUrl, String localBaseUrl, String basePath) {
        this.sourceBaseUrl = sourceBaseUrl;
        this.localBaseUrl = localBaseUrl;
        // The appended "/" makes basePath resolve inside the source base: a sourceBaseUrl ending
        // in /x with basePath "p/" gives a base ending in /x/p/.
        this.base = URLUtils.URLWithString(basePath, URLUtils.URLWithString(sourceBaseUrl + "/"));
    }

    /**
     * URLs of other sites come back resolved but otherwise unchanged; null gives null.
     */
    public String noxyURL(String url) {
        return swapBase(resolve(url), sourceBaseUrl, localBaseUrl);
    }

    public String sourceURL(String url) {
        return swapBase(resolve(url), localBaseUrl, sourceBaseUrl);
    }

    private String resolve(String url) {
        URL resolved = URLUtils.URLWithString(url, base);
        // A URL that cannot be parsed is passed on unchanged rather than dropped.
        return resolved != null ? resolved.toExternalForm() : url;
    }

    private static String swapBase(String url, String from, String to) {
        // The prefix must end on a boundary. With from ending in /x, paths ending /x/a or /x?q
        // match but one ending /xy does not, so a sibling path is never rewritten.
        if (url != null && url.startsWith(from) && (url.length() == from.length() || "/?#".indexOf(url.charAt(from.length())) >= 0)) {
            return to + url.substring(from.length());
        }
        return url;
    }
}
