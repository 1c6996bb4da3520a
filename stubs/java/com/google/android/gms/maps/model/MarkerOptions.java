// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Play services maps).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng _position;
    private String _title;
    private String _snippet;

    public MarkerOptions position(LatLng position) {
        _position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        _title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        _snippet = snippet;
        return this;
    }

    /**
     * The icon is ignored, unlike Maps, where the options keep it for the marker.
     */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    /**
     * Ignored too; Maps keeps the anchor, which defaults to 0.5 and 1.
     */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public LatLng getPosition() {
        return _position;
    }

    public String getTitle() {
        return _title;
    }

    public String getSnippet() {
        return _snippet;
    }
}
