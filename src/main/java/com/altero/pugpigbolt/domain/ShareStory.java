/*
 * Turns a story either into a share of its title and share URL, counted in analytics with the
 * story's feed and its index in the timeline, or into a calendar event. Each action does nothing
 * for a story that does not qualify.
 */
package com.altero.pugpigbolt.domain;

import com.altero.pugpigbolt.App;

/**
 * Shares a story: its share URL to a share target, or its dates to a calendar.
 */
public class ShareStory {
    /**
     * A story without a share URL is not shared.
     */
    public void shareItem(Story story) {
        if (story.isShareable()) {
            App.getShare().shareText(story.getTitle(), story.getShareUrl());
            // The analytics call sits inside the check, so a story that cannot be shared is never
            // counted.
            App.getAnalytics().trackShare(story.getFeedId(), story, story.indexInTimeline);
        }
    }

    /**
     * Only a story with a title and both dates is an event.
     */
    public void addToCalendar(Story story) {
        if (story.isCalendarEvent()) {
            App.getShare().addEvent(story.getTitle(), story.getDescription(), story.getLocation(), story.getStartDate(), story.getEndDate(), story.isAllDay());
        }
    }
}
