/*
 * Receives Firebase push messages and records each one through NotifManager.addNotif. If the
 * message is stored and names a vehicle, it broadcasts an intent inside the app carrying its
 * punctdeatinsid and sound. The sender, the notification fields and the data map are all passed on
 * unchanged. A message without data is never stored.
 */
package ro.renrerex.fmmobile.services;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Objects;

import ro.renrerex.fmmobile.models.firebase.NotifManager;
import ro.renrerex.fmmobile.models.firebase.NotifMessage;

public class FMFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMessaging";
    public static final String INTENT_FILTER = "INTENT_FILTER_NOTIFICATION_FM";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Log.d(TAG, "From: " + from);

        Map<String, String> data = null;
        // An empty payload leaves data null, so addNotif stores nothing and returns null.
        if (remoteMessage.getData().size() > 0) {
            data = remoteMessage.getData();
            Log.d(TAG, "Message data payload: " + data);
        }

        RemoteMessage.Notification n = remoteMessage.getNotification();
        // Title, body and sound stay "" when the message has no notification part.
        String title = "", sound = "", body = "";
        if (n != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
            // Objects.toString turns a null sound into "", so sound is never null.
            sound = Objects.toString(remoteMessage.getNotification().getSound(), "");
            Log.d(TAG, "Message Notification Body: " + body);
            Log.d(TAG, "Message Notification Title: " + title);
        }

        NotifMessage nm = NotifManager.addNotif(from, title, body, sound, data);

        // A message with a positive punctdeatinsid but no positive vehiculid is still stored, but
        // no broadcast is sent for it.
        if (nm != null && nm.getVehiculId() > 0) {
            final Intent intent = new Intent(INTENT_FILTER);
            // Setting the package limits delivery to receivers in that application package.
            intent.setPackage("ro.renrerex.fmmobile");
            intent.putExtra(NotifMessage.KEY_PUNCTDEATINSID, nm.getPunctDeAtinsId());
            intent.putExtra(NotifMessage.KEY_SOUND, sound);

            sendBroadcast(intent);
        }
    }
}
