/*
 * Feeds device positions from the Google Play services fused location provider into the base
 * PositionProvider. startUpdates builds a request from the accuracy preference and the inherited
 * interval, distance and angle settings, and hands each delivered location to processLocation on
 * the calling thread's looper. stopUpdates removes the same shared callback, so updates stop only
 * for that registration. requestSingleLocation instead reports the last known location straight to
 * the listener as a Position.
 */
package ro.renrerex.fmmobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Objects;

public class GooglePositionProvider extends PositionProvider {

    private final FusedLocationProviderClient fusedLocationClient;
    /**
     * A single final instance is needed so removeLocationUpdates matches the callback registered
     * in startUpdates.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                // A result may hold several locations; each goes through processLocation in the
                // order given.
                for (Location location : locationResult.getLocations()) {
                    processLocation(location);
                }
            }
        }
    };

    public GooglePositionProvider(Context context, PositionListener listener) {
        super(context, listener);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void startUpdates() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(getPriority(preferences.get_accuracy_gps()));
        // When a distance or angle threshold is set, the interval setting is ignored and a fixed
        // 2000 ms request is used; for example, distance 50 with interval 60000 still asks for
        // updates about every 2 seconds.
        if ((distance > 0) || (angle > 0)) {
            locationRequest.setInterval(2000); // min 2 sec
        } else {
            locationRequest.setInterval(interval);
        }

        // Looper.myLooper() is null on a thread without a looper, and requireNonNull then throws,
        // so this must be called from a looper thread such as the main thread.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Objects.requireNonNull(Looper.myLooper()));
    }

    @Override
    public void stopUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void requestSingleLocation() {
        fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // With no cached location the result is null, and the listener is not called at
                // all.
                if (location != null) {
                    listener.onPositionUpdate(new Position(
                            deviceId,
                            location,
                            PositionProvider.getBatteryLevel(context),
                            deviceCode,
                            Utils.getAppVersion(context)));
                }
            }
        });
    }

    private static int getPriority(String tracking) {
        // Matching ignores case, so "HIGH" maps to high accuracy, and "medium" or any unknown
        // value maps to balanced power.
        switch (tracking.toLowerCase()) {
            case "high":
                return LocationRequest.PRIORITY_HIGH_ACCURACY;
            case "low":
                return LocationRequest.PRIORITY_LOW_POWER;
            case "medium":
            default:
                return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }

    }

    private static int getNumUpdates(String tracking) {
        // Uses the same keys as getPriority: high gives 8, low gives 2, and anything else gives 4.
        switch (tracking.toLowerCase()) {
            case "high":
                return 8;
            case "low":
                return 2;
            case "medium":
            default:
                return 4;
        }

    }

}
