// Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location).
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;

    long interval = 3600000;
    /** Negative until set: then a sixth of the interval, as in Play services. */
    long fastestInterval = -1;
    int numUpdates = Integer.MAX_VALUE;

    /**
     * Every request is served by the device's GPS, so the priority changes nothing here.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }
}
