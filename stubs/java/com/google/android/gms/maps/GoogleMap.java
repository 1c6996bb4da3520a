// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps): keeps the markers,
// polylines, camera, listeners and shown info window it is given and draws nothing.
// Listeners are fired by whoever plays the user's part: the getters hand them out.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final UiSettings _uiSettings = new UiSettings();
    private final List<Marker> _markers = new ArrayList<>();
    private final List<PolylineOptions> _polylines = new ArrayList<>();
    private CameraPosition _camera = new CameraPosition(new LatLng(0, 0), 2f);
    private boolean _myLocationEnabled;
    private InfoWindowAdapter _infoWindowAdapter;
    private OnMapClickListener _onMapClickListener;
    private OnMapLongClickListener _onMapLongClickListener;
    /**
     * Only stored: when this listener returns false, nothing here centres the camera on the marker
     * or opens its info window, as Maps does by default.
     */
    private OnMarkerClickListener _onMarkerClickListener;
    private OnInfoWindowClickListener _onInfoWindowClickListener;
    private Marker _infoMarker;
    private View _infoView;

    GoogleMap() {
    }

    /**
     * The type is ignored, unlike Maps, which redraws the map in the chosen type.
     */
    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return _uiSettings;
    }

    /**
     * Only stored, with no permission check; Maps throws a SecurityException unless the app holds
     * a location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        _myLocationEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        Marker marker = new MarkerImpl(options);
        _markers.add(marker);
        return marker;
    }

    /**
     * Returns nothing, unlike Maps, which returns the Polyline it drew.
     */
    public void addPolyline(PolylineOptions options) {
        _polylines.add(options);
    }

    public void clear() {
        hideInfoWindow();
        _markers.clear();
        _polylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        // The zoom is kept as given, not clamped to the map's zoom range as in Maps.
        _camera = new CameraPosition(update.target != null ? update.target : _camera.target,
                Float.isNaN(update.zoom) ? _camera.zoom : update.zoom);
    }

    /**
     * Moves at once; the callback, when given, is told the move finished.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // The duration is ignored and onFinish runs before this returns; Maps calls it when the
        // animation ends, or calls onCancel if the animation is stopped.
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public CameraPosition getCameraPosition() {
        return _camera;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        _infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        _onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        _onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        _onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        _onInfoWindowClickListener = listener;
    }

    // Reading the map: what a user would see on it, and the listeners a user's touch would fire.

    public List<Marker> getMarkers() {
        return new ArrayList<>(_markers);
    }

    public List<PolylineOptions> getPolylines() {
        return new ArrayList<>(_polylines);
    }

    public OnMapClickListener getOnMapClickListener() {
        return _onMapClickListener;
    }

    public OnMapLongClickListener getOnMapLongClickListener() {
        return _onMapLongClickListener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return _onMarkerClickListener;
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return _onInfoWindowClickListener;
    }

    /**
     * The adapter's view for the shown info window; null when none is shown or no adapter gave one.
     */
    public View getInfoWindow() {
        return _infoView;
    }

    /**
     * The adapter's window, else its contents; a marker without a title shows nothing when no adapter
     * gives a view.
     */
    private void showInfoWindow(Marker marker) {
        View view = null;
        if (_infoWindowAdapter != null) {
            view = _infoWindowAdapter.getInfoWindow(marker);
            if (view == null) view = _infoWindowAdapter.getInfoContents(marker);
        }
        if (view == null && marker.getTitle() == null) return;
        _infoMarker = marker;
        _infoView = view;
    }

    private void hideInfoWindow() {
        _infoView = null;
        _infoMarker = null;
    }

    private final class MarkerImpl extends Marker {

        MarkerImpl(MarkerOptions options) {
            super(options);
        }

        @Override
        public void remove() {
            hideInfoWindow();
            _markers.remove(this);
        }

        @Override
        public void showInfoWindow() {
            if (_markers.contains(this) && isVisible()) GoogleMap.this.showInfoWindow(this);
        }

        @Override
        public void hideInfoWindow() {
            if (_infoMarker == this) GoogleMap.this.hideInfoWindow();
        }

        @Override
        public boolean isInfoWindowShown() {
            return _infoMarker == this;
        }
    }
}
