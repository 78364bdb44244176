/*
 * Builds implicit intents and starts them from the stored context. shareText wraps ACTION_SEND
 * with subject and text in a chooser; addEvent opens the calendar's insert screen with the event
 * fields filled in. Both go through start, which adds the flag that lets a non-activity context
 * launch them.
 */
package com.altero.pugpigbolt.android;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

/**
 * Hands content to other apps: text to a share target chosen by the reader, events to a calendar.
 * Files would go through the FileProvider of the given authority.
 */
public class Share {
    private final Context context;
    private final String authority;

    public Share(Context context, String authority) {
        this.context = context;
        this.authority = authority;
    }

    public void shareText(String subject, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser asks the reader each time instead of using a default app, and a null title
        // leaves the system's own title.
        start(Intent.createChooser(send, null));
    }

    /** Begin and end are in milliseconds since the epoch. */
    public void addEvent(String title, String description, String location, long begin, long end, boolean allDay) {
        // Example: a one-hour event starting at begin=1000 passes end=3601000. All-day events
        // still pass both times.
        start(new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay));
    }

    private void start(Intent intent) {
        // Without NEW_TASK, startActivity from a context that is not an activity throws, and the
        // stored context may be the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
