// Stand-in for com.google.android.gms.location.LocationResult (Google Play services location).
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {

    private final List<Location> _locations;

    LocationResult(List<Location> locations) {
        _locations = locations;
    }

    /**
     * Oldest first.
     */
    public List<Location> getLocations() {
        return _locations;
    }

    public Location getLastLocation() {
        return _locations.isEmpty() ? null : _locations.get(_locations.size() - 1);
    }
}
