// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Play services maps).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng _position;
    private String _title;
    private String _snippet;
    private BitmapDescriptor _icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
    private float _anchorU = 0.5f;
    private float _anchorV = 1.0f;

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

    public MarkerOptions icon(BitmapDescriptor icon) {
        _icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        _anchorU = u;
        _anchorV = v;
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

    public BitmapDescriptor getIcon() {
        return _icon;
    }

    public float getAnchorU() {
        return _anchorU;
    }

    public float getAnchorV() {
        return _anchorV;
    }
}
