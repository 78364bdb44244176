/*
 * Declares the six message handlers a timeline bridge must implement, each receiving the raw JSON
 * payload string for the subclass to parse.
 */
package com.altero.pugpigbolt.ui.webview;

/**
 * What a timeline page sends through window.postMessage, each message naming one of these
 * methods with a JSON payload.
 */
public abstract class LegacyTimelineBridge {
    public abstract void viewArticle(String json);
    public abstract void setSaved(String json);
    public abstract void trackAnalyticsEvent(String json);
    public abstract void shareStory(String json);
    public abstract void addToCalendar(String json);
    public abstract void timelineIsReady(String json);
}
