// Stand-in for Firebase Cloud Messaging's RemoteMessage (not served): a message as a Bundle. The
// keys "from", "collapse_key", "message_type", "google.message_id" and "gcm.notification.title" /
// "gcm.notification.body" carry the envelope; every other key is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getCollapseKey() {
        return bundle.getString("collapse_key");
    }

    public String getMessageType() {
        return bundle.getString("message_type");
    }

    public String getMessageId() {
        return bundle.getString("google.message_id");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                    && !key.equals("collapse_key") && !key.equals("message_type")) {
                Object value = bundle.get(key);
                data.put(key, value == null ? null : value.toString());
            }
        }
        return data;
    }

    public Notification getNotification() {
        if (!bundle.containsKey("gcm.notification.title") && !bundle.containsKey("gcm.notification.body")) {
            return null;
        }
        return new Notification(bundle.getString("gcm.notification.body"));
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
