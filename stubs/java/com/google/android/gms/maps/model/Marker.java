// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps): a marker on a
// GoogleMap. The map that adds it supplies what depends on the map (removal and the info window).
package com.google.android.gms.maps.model;

public abstract class Marker {

    private final MarkerOptions _options;
    private LatLng _position;
    private Object _tag;
    private boolean _visible = true;

    protected Marker(MarkerOptions options) {
        _options = options;
        _position = options.getPosition();
    }

    public LatLng getPosition() {
        return _position;
    }

    public void setPosition(LatLng position) {
        _position = position;
    }

    public String getTitle() {
        return _options.getTitle();
    }

    public String getSnippet() {
        return _options.getSnippet();
    }

    public Object getTag() {
        return _tag;
    }

    public void setTag(Object tag) {
        _tag = tag;
    }

    public boolean isVisible() {
        return _visible;
    }

    public void setVisible(boolean visible) {
        _visible = visible;
        if (!visible) hideInfoWindow();
    }

    public abstract void remove();

    public abstract void showInfoWindow();

    public abstract void hideInfoWindow();

    public abstract boolean isInfoWindowShown();
}
