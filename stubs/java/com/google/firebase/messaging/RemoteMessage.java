// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase push server): a push message
// built, as Firebase builds it, from the bundle it arrives in: "from" is the sender, the keys
// "gcm.notification.title", ".body" and ".sound" make the notification part, and every other key
// not starting with "gcm." or "google." is a data entry.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private static final String NOTIFICATION = "gcm.notification.";

    private final Bundle _bundle;
    private Map<String, String> _data;

    public RemoteMessage(Bundle bundle) {
        _bundle = bundle;
    }

    public String getFrom() {
        return _bundle.getString("from");
    }

    public Map<String, String> getData() {
        if (_data == null) {
            _data = new HashMap<>();
            for (String key : _bundle.keySet()) {
                if (!key.equals("from") && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                    _data.put(key, _bundle.getString(key));
                }
            }
        }
        return _data;
    }

    /**
     * Null when the message has no notification part.
     */
    public Notification getNotification() {
        for (String key : _bundle.keySet()) {
            if (key.startsWith(NOTIFICATION)) return new Notification(_bundle);
        }
        return null;
    }

    public static class Notification {

        private final Bundle _bundle;

        private Notification(Bundle bundle) {
            _bundle = bundle;
        }

        public String getTitle() {
            return _bundle.getString(NOTIFICATION + "title");
        }

        public String getBody() {
            return _bundle.getString(NOTIFICATION + "body");
        }

        public String getSound() {
            return _bundle.getString(NOTIFICATION + "sound");
        }
    }
}
