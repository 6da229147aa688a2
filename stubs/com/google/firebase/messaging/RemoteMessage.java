/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: one received message, read from the
 * extras of a message intent.
 *   "from", "collapse_key", "message_type", "google.to"   sender, collapse key, type, recipient
 *   "google.message_id" (or "message_id")                  message id
 *   "google.sent_time", "google.ttl"                       sent time (ms) and time to live (s)
 *   "gcm.notification.<field>"                             the notification part (fields title,
 *       title_loc_key, body, body_loc_key, icon, sound, tag, color, click_action); a message
 *       without any such key has no notification
 *   every other string extra                               the data part
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Bundle bundle;

    RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getTo() {
        return bundle.getString("google.to");
    }

    public String getCollapseKey() {
        return bundle.getString("collapse_key");
    }

    public String getMessageType() {
        return bundle.getString("message_type");
    }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        return id != null ? id : bundle.getString("message_id");
    }

    public long getSentTime() {
        return number("google.sent_time");
    }

    public int getTtl() {
        return (int) number("google.ttl");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("collapse_key")
                    && !key.equals("message_type") && !key.equals("message_id")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                return new Notification(bundle);
            }
        }
        return null;
    }

    /** Reads a number sent either as a number or as its decimal text; 0 when absent. */
    private long number(String key) {
        Object value = bundle.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value != null ? Long.parseLong(value.toString()) : 0;
    }

    public static class Notification {

        private final Bundle bundle;

        Notification(Bundle bundle) {
            this.bundle = bundle;
        }

        private String field(String name) {
            return bundle.getString(NOTIFICATION_PREFIX + name);
        }

        public String getTitle() {
            return field("title");
        }

        public String getTitleLocalizationKey() {
            return field("title_loc_key");
        }

        public String getBody() {
            return field("body");
        }

        public String getBodyLocalizationKey() {
            return field("body_loc_key");
        }

        public String getIcon() {
            return field("icon");
        }

        public String getSound() {
            return field("sound");
        }

        public String getTag() {
            return field("tag");
        }

        public String getColor() {
            return field("color");
        }

        public String getClickAction() {
            return field("click_action");
        }
    }
}
