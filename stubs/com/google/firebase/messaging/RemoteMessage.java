// Stand-in for Firebase's RemoteMessage: a push message as the service receives it. No Google
// server sends any here; the host builds one with the public constructors.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;
    private final String collapseKey;

    /**
     * Host side: a message from sender (or "/topics/..."), with its data payload, an optional
     * notification part and an optional collapse key.
     */
    public RemoteMessage(String from, Map<String, String> data, Notification notification, String collapseKey) {
        // Firebase's RemoteMessage is not built from these fields: it takes a Bundle or comes from
        // RemoteMessage.Builder.
        this.from = from;
        this.data = data != null ? Collections.unmodifiableMap(new HashMap<>(data)) : Collections.emptyMap();
        this.notification = notification;
        this.collapseKey = collapseKey;
    }

    public String getFrom() {
        return from;
    }

    /** The data payload; empty, never null, when there is none. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    /**
     * Firebase's Notification also carries an icon, click action, channel and more, while only the
     * title and body exist here.
     */
    public static class Notification {
        private final String title;
        private final String body;

        /** Host side: the notification part with its title and body. */
        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
