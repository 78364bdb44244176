/*
 * Supplies a 503 response as two strings: the header lines and an HTML body carrying the localised
 * offline message.
 */
package com.altero.pugpigbolt.ui.webview;

import android.text.Html;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * The page that the local proxy sends when the device is offline and nothing is cached.
 */
public class NoxyOfflineErrorHelper {
    /**
     * The status line and headers; the caller adds the blank line before the body.
     */
    public String getHeader() {
        // Each line ends in a bare newline; no-cache tells HTTP clients to revalidate rather than
        // reuse this error as content.
        return "HTTP/1.1 503 Service Unavailable\nContent-Type: text/html; charset=utf-8\nCache-Control: no-cache\n";
    }

    public String getBody() {
        // The message is HTML-escaped, so any markup characters in the translation show as text.
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head>"
                + "<body><p class=\"offline\">" + Html.escapeHtml(StringUtils.getLocalisableString(R.string.not_online_message)) + "</p></body></html>";
    }
}
