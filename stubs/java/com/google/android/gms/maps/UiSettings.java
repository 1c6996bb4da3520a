// Stand-in for com.google.android.gms.maps.UiSettings (Google Play services maps): the map's control flags.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean _zoomControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        _zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return _zoomControlsEnabled;
    }
}
