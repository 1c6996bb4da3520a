// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps): keeps the markers,
// polylines, camera and listeners it is given and draws them on a plain view (Web Mercator, no tiles).
// Listeners are fired by whoever plays the user's part: the getters hand them out.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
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

    private final Context _context;
    private final Surface _surface;
    private final UiSettings _uiSettings;
    private final List<MarkerImpl> _markers = new ArrayList<>();
    private final List<PolylineOptions> _polylines = new ArrayList<>();
    private CameraPosition _camera = new CameraPosition(new LatLng(0, 0), 2f);
    private boolean _myLocationEnabled;
    private InfoWindowAdapter _infoWindowAdapter;
    private OnMapClickListener _onMapClickListener;
    private OnMapLongClickListener _onMapLongClickListener;
    private OnMarkerClickListener _onMarkerClickListener;
    private OnInfoWindowClickListener _onInfoWindowClickListener;
    private MarkerImpl _infoMarker;
    private View _infoView;

    GoogleMap(Context context) {
        _context = context;
        _surface = new Surface(context);
        _uiSettings = new UiSettings(_surface.zoomControls);
    }

    View getView() {
        return _surface;
    }

    /**
     * Only the normal map is drawn.
     */
    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return _uiSettings;
    }

    /**
     * Draws the device's last GPS fix as a blue dot; throws without the location permission, as Maps does.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled) _surface.lastKnownLocation();
        _myLocationEnabled = enabled;
        _surface.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        MarkerImpl marker = new MarkerImpl(options);
        _markers.add(marker);
        _surface.invalidate();
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        _polylines.add(options);
        _surface.invalidate();
    }

    public void clear() {
        hideInfoWindow();
        _markers.clear();
        _polylines.clear();
        _surface.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        _camera = new CameraPosition(update.target != null ? update.target : _camera.target,
                Float.isNaN(update.zoom) ? _camera.zoom : update.zoom);
        _surface.requestLayout();
        _surface.invalidate();
    }

    /**
     * Moves at once; the callback, when given, is told the move finished.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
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
        return new ArrayList<Marker>(_markers);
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
     * The adapter's window, else its contents in the default frame, else the title and snippet in the
     * default frame; nothing for a marker without a title when no adapter gives a view. A tap on the
     * window fires the info window click listener.
     */
    private void showInfoWindow(final MarkerImpl marker) {
        hideInfoWindow();
        View window = null;
        if (_infoWindowAdapter != null) {
            window = _infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                View contents = _infoWindowAdapter.getInfoContents(marker);
                if (contents != null) window = frame(contents);
            }
        }
        if (window == null) {
            if (marker.getTitle() == null) return;
            LinearLayout contents = new LinearLayout(_context);
            contents.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(_context);
            title.setTextColor(Color.BLACK);
            title.setTypeface(null, Typeface.BOLD);
            title.setText(marker.getTitle());
            contents.addView(title);
            if (marker.getSnippet() != null) {
                TextView snippet = new TextView(_context);
                snippet.setTextColor(Color.GRAY);
                snippet.setText(marker.getSnippet());
                contents.addView(snippet);
            }
            window = frame(contents);
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_onInfoWindowClickListener != null) _onInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        _infoMarker = marker;
        _infoView = window;
        _surface.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    private View frame(View contents) {
        FrameLayout frame = new FrameLayout(_context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setStroke(2, Color.GRAY);
        background.setCornerRadius(8);
        frame.setBackground(background);
        int padding = Math.round(8 * _context.getResources().getDisplayMetrics().density);
        frame.setPadding(padding, padding, padding, padding);
        frame.addView(contents);
        return frame;
    }

    private void hideInfoWindow() {
        if (_infoView != null) _surface.removeView(_infoView);
        _infoView = null;
        _infoMarker = null;
    }

    private final class MarkerImpl extends Marker {

        private final BitmapDescriptor _icon;
        private final float _anchorU;
        private final float _anchorV;
        private Bitmap _bitmap;

        MarkerImpl(MarkerOptions options) {
            super(options);
            _icon = options.getIcon();
            _anchorU = options.getAnchorU();
            _anchorV = options.getAnchorV();
        }

        Bitmap bitmap() {
            if (_bitmap == null) _bitmap = _icon.getBitmap(_context);
            return _bitmap;
        }

        @Override
        public void remove() {
            if (_infoMarker == this) hideInfoWindow();
            _markers.remove(this);
            _surface.invalidate();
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

        @Override
        protected void onChanged() {
            if (!isVisible()) hideInfoWindow();
            _surface.requestLayout();
            _surface.invalidate();
        }
    }

    /**
     * The drawn map: polylines, markers and the device's dot over a plain background, the info window
     * above its marker and the zoom buttons in the bottom right corner.
     */
    private final class Surface extends FrameLayout {

        final LinearLayout zoomControls;
        private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Surface(Context context) {
            super(context);
            setWillNotDraw(false);
            zoomControls = new LinearLayout(context);
            zoomControls.setOrientation(LinearLayout.VERTICAL);
            zoomControls.addView(zoomButton(context, "+", 1));
            zoomControls.addView(zoomButton(context, "-", -1));
            zoomControls.setVisibility(GONE);
            addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.END));
        }

        private Button zoomButton(Context context, String text, final int step) {
            Button button = new Button(context);
            button.setText(text);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveCamera(CameraUpdateFactory.zoomTo(_camera.zoom + step));
                }
            });
            return button;
        }

        Location lastKnownLocation() {
            LocationManager manager = (LocationManager) getContext().getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        /**
         * Screen pixel of a point for the current camera.
         */
        private float[] toScreen(LatLng point) {
            double worldSize = 256 * getResources().getDisplayMetrics().density * Math.pow(2, _camera.zoom);
            double[] p = mercator(point, worldSize);
            double[] c = mercator(_camera.target, worldSize);
            return new float[]{(float) (p[0] - c[0] + getWidth() / 2.0), (float) (p[1] - c[1] + getHeight() / 2.0)};
        }

        private double[] mercator(LatLng point, double worldSize) {
            double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
            return new double[]{(point.longitude + 180) / 360 * worldSize,
                    (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize};
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (_infoView != null && _infoMarker != null) {
                float[] at = toScreen(_infoMarker.getPosition());
                int width = _infoView.getMeasuredWidth();
                int height = _infoView.getMeasuredHeight();
                int x = Math.round(at[0]) - width / 2;
                int y = Math.round(at[1] - _infoMarker.bitmap().getHeight() * _infoMarker._anchorV) - height;
                _infoView.layout(x, y, x + width, y + height);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(232, 228, 216));
            _paint.setStyle(Paint.Style.STROKE);
            for (PolylineOptions line : _polylines) {
                _paint.setColor(line.getColor());
                _paint.setStrokeWidth(line.getWidth());
                Path path = new Path();
                List<LatLng> points = line.getPoints();
                for (int i = 0; i < points.size(); i++) {
                    float[] at = toScreen(points.get(i));
                    if (i == 0) path.moveTo(at[0], at[1]);
                    else path.lineTo(at[0], at[1]);
                }
                canvas.drawPath(path, _paint);
            }
            _paint.setStyle(Paint.Style.FILL);
            for (MarkerImpl marker : _markers) {
                if (!marker.isVisible()) continue;
                Bitmap bitmap = marker.bitmap();
                float[] at = toScreen(marker.getPosition());
                canvas.drawBitmap(bitmap, at[0] - bitmap.getWidth() * marker._anchorU,
                        at[1] - bitmap.getHeight() * marker._anchorV, _paint);
            }
            if (_myLocationEnabled) {
                Location location = lastKnownLocation();
                if (location != null) {
                    float[] at = toScreen(new LatLng(location.getLatitude(), location.getLongitude()));
                    _paint.setColor(Color.rgb(66, 133, 244));
                    canvas.drawCircle(at[0], at[1], 8 * getResources().getDisplayMetrics().density, _paint);
                }
            }
        }
    }
}
