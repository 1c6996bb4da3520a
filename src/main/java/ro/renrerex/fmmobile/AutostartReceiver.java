package ro.renrerex.fmmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Target of MenuActivity's repeating alarm: starts the tracking service again (a no-op while it
 * runs) when the preferences allow tracking.
 */
public class AutostartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (new FMPreferences(context).canStartTrackingService()) {
            ContextCompat.startForegroundService(context, new Intent(context, TrackingService.class));
        }
    }
}
