// Stand-in for Google's Firebase SDK (see README): the members this app calls, writing what it would send to the log.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Firebase's RemoteMessage, which is built from a Bundle, this one is built from sender,
 * title, body and data.
 */
public class RemoteMessage {
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() { return title; }

        public String getBody() { return body; }
    }

    private final String from;
    private final Notification notification;
    private final Map<String, String> data;

    public RemoteMessage(String from, String title, String body, Map<String, String> data) {
        this.from = from;
        this.notification = title != null || body != null ? new Notification(title, body) : null;
        this.data = data != null ? data : new HashMap<String, String>();
    }

    public String getFrom() { return from; }

    public Notification getNotification() { return notification; }

    public Map<String, String> getData() { return data; }
}
