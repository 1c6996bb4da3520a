package ro.renrerex.fmmobile.services;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * old other library GCM labrary usage
 */
public class FMGcmListenerService extends GcmListenerService {

    private static final String TAG = "GcmListenerFM";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Only the "message" entry is read, and it is only logged. Nothing is stored or broadcast,
        // unlike in the Firebase service.
        String message = data.getString("message");
        Log.d(TAG, String.valueOf(message));
    }

}
