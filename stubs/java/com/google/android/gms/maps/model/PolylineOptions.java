// Stand-in for com.google.android.gms.maps.model.PolylineOptions (Google Play services maps).
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> _points = new ArrayList<>();
    private float _width = 10.0f;
    private int _color = Color.BLACK;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) _points.add(point);
        return this;
    }

    public PolylineOptions width(float width) {
        _width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        _color = color;
        return this;
    }

    public List<LatLng> getPoints() {
        return _points;
    }

    public float getWidth() {
        return _width;
    }

    public int getColor() {
        return _color;
    }
}
