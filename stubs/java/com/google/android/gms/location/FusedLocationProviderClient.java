// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services
// location), backed by the device's GPS provider of the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    /** Requests live as long as the process, like those of Play services, whichever client made them. */
    private static final Map<LocationCallback, LocationListener> REQUESTS = new HashMap<>();

    private final LocationManager _locationManager;

    FusedLocationProviderClient(Context context) {
        // The application's manager: the device has one location service, whichever context asks.
        _locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        return new Task<>(_locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    /**
     * A new request for the same callback replaces the old one. Fixes come no faster than the
     * fastest interval and stop after the number of updates asked for.
     */
    public void requestLocationUpdates(final LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            private int _delivered;

            @Override
            public void onLocationChanged(Location location) {
                if (REQUESTS.get(callback) != this) return;
                if (++_delivered >= request.numUpdates) removeLocationUpdates(callback);
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        REQUESTS.put(callback, listener);
        long minTime = request.fastestInterval >= 0 ? request.fastestInterval : request.interval / 6;
        _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0f, listener, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = REQUESTS.remove(callback);
        if (listener != null) _locationManager.removeUpdates(listener);
    }
}
