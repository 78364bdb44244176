/*
 * Gives web pages read access to app state through JavaScript calls. authorisationStatus answers
 * with a JSON string that the page must parse, and trackAnalyticsEvent passes the page's JSON to
 * analytics unchanged. getUpdateScriptFor is the app-side half: its script tells the page which of
 * these calls to repeat.
 */
package com.altero.pugpigbolt.ui.webview;

import android.webkit.JavascriptInterface;

import com.altero.pugpigbolt.App;

/**
 * What a page may call as window.pugpigBridgeService. When the app's data changes, it runs
 * getUpdateScriptFor(name) in the page, and the page calls the method of that name to read it
 * again. Calls arrive on a WebView thread.
 */
public class PugpigBridgeService {
    public static String getUpdateScriptFor(String name) {
        // The guard makes the script do nothing on pages that define no pugpigBridgeUpdate
        // function. The name is placed between single quotes as given.
        return "if (window.pugpigBridgeUpdate) { window.pugpigBridgeUpdate('" + name + "'); }";
    }

    @JavascriptInterface
    public String authorisationStatus() {
        // Builds the JSON by hand from two booleans, for example {"isAuthorised": true,
        // "hasAccess": false}. Both values are read from App.getAuth() on every call, so the page
        // always sees the current state.
        return "{\"isAuthorised\": " + App.getAuth().isAuthorised() + ", \"hasAccess\": " + App.getAuth().hasAccess() + "}";
    }

    @JavascriptInterface
    public void trackAnalyticsEvent(String json) {
        App.getAnalytics().trackSendJSONAnalyticsEvent(json, null);
    }

    /** Only a page that shows a story can open its images; see ContentFragment. */
    @JavascriptInterface
    public void openImageGallery(String url) {
    }

    /** Only a page with a view for its messages can start audio; see the fragments. */
    @JavascriptInterface
    public void playAudio(String json) {
    }
}
