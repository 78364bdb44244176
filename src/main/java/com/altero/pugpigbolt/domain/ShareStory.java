package com.altero.pugpigbolt.domain;

import android.content.Intent;
import android.provider.CalendarContract;

import com.altero.pugpigbolt.App;

/**
 * Hands a story to other apps: its share URL to a share target, or its dates to a calendar.
 */
public class ShareStory {
    /**
     * A story without a share URL is not shared.
     */
    public void shareItem(Story story) {
        if (story.isShareable()) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, story.getTitle());
            send.putExtra(Intent.EXTRA_TEXT, story.getShareUrl());
            start(Intent.createChooser(send, null));
            App.getAnalytics().trackShare(story.getFeedId(), story, story.indexInTimeline);
        }
    }

    /**
     * Only a story with a title and both dates is an event.
     */
    public void addToCalendar(Story story) {
        if (story.isCalendarEvent()) {
            Intent insert = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, story.getTitle())
                    .putExtra(CalendarContract.Events.DESCRIPTION, story.getDescription())
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, story.getLocation())
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, story.getStartDate())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, story.getEndDate())
                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, story.isAllDay());
            start(insert);
        }
    }

    private void start(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(intent);
    }
}
