// Stand-in for com.google.android.gms.maps.UiSettings (Google Play services maps): the map's controls.
package com.google.android.gms.maps;

import android.view.View;

public final class UiSettings {

    private final View _zoomControls;

    UiSettings(View zoomControls) {
        _zoomControls = zoomControls;
    }

    /**
     * Shows or hides the map's "+" and "-" buttons.
     */
    public void setZoomControlsEnabled(boolean enabled) {
        _zoomControls.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
}
