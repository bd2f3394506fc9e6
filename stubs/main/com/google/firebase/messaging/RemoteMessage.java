/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging is not served).
 * Built from the extras of a delivered push message as FCM lays them out: "from", the data
 * entries, and the notification part under "gcm.notification.title" / "gcm.notification.body".
 * A test or the start command builds one from a Bundle to deliver a message.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static final String KEY_FROM = "from";
    public static final String KEY_NOTIFICATION_TITLE = "gcm.notification.title";
    public static final String KEY_NOTIFICATION_BODY = "gcm.notification.body";

    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString(KEY_FROM);
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // FCM keeps its own keys out of the data map
            if (value instanceof String && !KEY_FROM.equals(key) && !key.startsWith("gcm.")
                    && !key.startsWith("google.") && !"message_type".equals(key) && !"collapse_key".equals(key)) {
                data.put(key, (String) value);
            }
        }
        if (bundle.containsKey(KEY_NOTIFICATION_TITLE) || bundle.containsKey(KEY_NOTIFICATION_BODY)) {
            notification = new Notification(bundle.getString(KEY_NOTIFICATION_TITLE), bundle.getString(KEY_NOTIFICATION_BODY));
        } else {
            notification = null;
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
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
