/*
 * Broadcast receiver that logs each broadcast at error level and sets the result code to
 * RESULT_OK. It reads nothing from the intent.
 */
package ro.renrerex.fmmobile.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * old other library GCM labrary usage
 */
public class FMWakefulBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "BroadcastReceiverFM";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "message received!");
        // The result code only reaches the sender when the broadcast is ordered.
        setResultCode(Activity.RESULT_OK);
    }
}
