/*
 * Shows the loaded Sarcina stops on a Google map as icon markers with route polylines, lets the
 * user pick a stop and correct its position, and sends the corrected coordinates and address to
 * the server. onCreate reads the date and selected id from the intent, starts loading the map and
 * the stops, and asks for location updates; the processFinishSarcini, processFinishGeocode and
 * processFinishCliUpd overrides then redraw or edit the map. _punctDeAtinsIdSelectat is the shared
 * selection: marker clicks, map clicks and setMapData set it, and the geocode, save and edit
 * handlers use it to find the Sarcina and marker to change. _isEditModeEnabled decides whether a
 * map tap clears the selection or places the red marker used for manual positioning.
 */
package ro.renrerex.fmmobile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ro.renrerex.fmmobile.models.PunctMatrice;
import ro.renrerex.fmmobile.models.Sarcina;
import ro.renrerex.fmmobile.models.Status;
import ro.renrerex.fmmobile.models.StatusRS;

/**
 * Receives the map through onMapReady; until then the map field is null and setMapData returns
 * without drawing anything.
 */
public class RouteMapActivity extends RouteBaseActivity implements OnMapReadyCallback{
    public static final String TAG = "RouteMapActivity";
    public static final float MAP_DEFAULT_ZOOM = 7f;
    public static final float MAP_ROUTES_ZOOM = 10f;
    /**
     * Zoom used when setMapData centres the camera on the selected stop or on the first stop with
     * a valid location.
     */
    public static final float MAP_MARKERS_ZOOM = 11f;
    public static final float MAP_POINTS_ZOOM = 13f;

    /**
     * Markers from the last setMapData, in drawing order. It is null until the first draw, which
     * getSelectedMarker checks, and edit mode hides or shows every marker in it.
     */
    private List<Marker> _markers = null;
    private ImageButton _btnAddressGeocodingMap;
    private ImageButton _btnAddressSavingMap;
    private ImageButton _btnAddressEditMap;
    private TextView _route_map_txt_title;
    private EditText _txtAddressGeocodingMap;
    /**
     * Placed by map taps in edit mode. It is removed and set to null when edit mode is left or
     * after a client update, so the next tap creates a new one.
     */
    private Marker _redMarker;
    /**
     * punctDeAtinsID of the selected stop. Zero means none, because setMapData treats only values
     * above 0 as a selection.
     */
    private long _punctDeAtinsIdSelectat;

    /**
     * Switches map taps from clearing the selection to moving the red marker. setMapData resets it
     * to false on each redraw.
     */
    private boolean _isEditModeEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_route_map);

        try {
            //Build the Map.
            SupportMapFragment supportMapFragment=(SupportMapFragment)
                    getSupportFragmentManager().findFragmentById(R.id.map_route_map);
            if (supportMapFragment!=null)
                supportMapFragment.getMapAsync(this);

            // The date arrives as a yyyy-MM-dd string, the same format onBack writes. When it is
            // missing or empty, today's date is used.
            String dateCrt = getIntent().getStringExtra("dateCrt");
            if (!Utils.isNullOrEmpty(dateCrt))
                _dateCrt = Utils.stringToDate(dateCrt, "yyyy-MM-dd");
            else
                _dateCrt = new Date();

            // Defaults to 0 when absent, which makes setMapData select the first stop that has a
            // valid location.
            _punctDeAtinsIdSelectat = getIntent().getLongExtra("punctDeAtinsIdSelectat", 0);

            setupFilterState();

            runAsyncTaskSarcini();

            _btnAddressGeocodingMap = findViewById(R.id.btnAddressGeocodingMap);
            _btnAddressSavingMap    = findViewById(R.id.btnAddressSavingMap);
            _btnAddressEditMap      = findViewById(R.id.btnAddressEditMap);
            _txtAddressGeocodingMap = findViewById(R.id.txtAddressGeocodingMap);
            _route_map_txt_title    = findViewById(R.id.route_map_txt_title);

            //verificare permisiuni + activare partea de google maps
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Without fine location permission, only the permission request is made here.
                // Otherwise location updates start with showOnMap false, so fixes only refresh
                // _lastLocation.
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                ActivityCompat.requestPermissions( this, permissions, REQUEST_LOCATION);

            } else {
                requestLastLocation(false);
            }
        } catch (Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }


    /***
     * Override method of Activity that handle back press on navigation button
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Passes the root content view; onBack does not use its argument.
        onBack(findViewById(android.R.id.content));
    }

    /**
     * Reopens RouteActivity with the current date as yyyy-MM-dd and the selected id, then finishes
     * this activity.
     */
    public void onBack(View v) {
        try {
            Intent intent = new Intent(this, RouteActivity.class);
            intent.putExtra("dateCrt", Utils.dateToString(_dateCrt, "yyyy-MM-dd"));
            intent.putExtra("punctDeAtinsIdSelectat", _punctDeAtinsIdSelectat);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // Listeners are attached only when a map was delivered. The my-location step further down
        // runs in either case.
        _map = googleMap;
        if (_map != null)
        {
            _map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            _map.getUiSettings().setZoomControlsEnabled(true);
            _map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
            {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // Tapping an info window either moves the stop straight to its next status,
                    // when the StatusRS preference enables automatic changes, or opens
                    // StatsActivity with the Sarcina.
                    if (marker.getTag() instanceof Sarcina) {
                        Sarcina sarcina = (Sarcina)marker.getTag();
                        if (sarcina != null){
                            StatusRS statusRS = _preferences.get_StatusRS();
                            //change status automat
                            if (statusRS != null && statusRS.isAutoChangeStatus()){
                                // When no next status comes back for the stop's current status,
                                // the change is refused with a toast.
                                Status nextStatus = statusRS.getNextAutoStatus(sarcina.statusPunctDeAtinsID);
                                if (nextStatus != null){
                                    // Sends _lastLocation as it stands, which may be null before
                                    // any fix or may be a point set by an admin long press.
                                    runAsyncTaskStatUpd(sarcina.punctDeAtinsID, nextStatus.id, _lastLocation, "", false);
                                }
                                else
                                    Toast.makeText(RouteMapActivity.this, Language.getString(RouteMapActivity.this, R.string.MsgDenyChangeStatus), Toast.LENGTH_LONG).show();
                            }
                            else { //start Activity Stats
                                Intent intent = new Intent(RouteMapActivity.this, StatsActivity.class);
                                intent.putExtra("sarcina_update_status", sarcina);

                                // Coordinates are added only when a location is known; otherwise
                                // StatsActivity receives no last_lat or last_lon extras.
                                if (_lastLocation != null) {
                                    intent.putExtra("last_lat", _lastLocation.getLatitude());
                                    intent.putExtra("last_lon", _lastLocation.getLongitude());
                                }

                                intent.putExtra("fromActivity", StatsActivity.FROM_MAP_ACTIVITY);
                                startActivity(intent);
                            }
                        }
                    }
                }
            });

            _map.setOnMarkerClickListener( new GoogleMap.OnMarkerClickListener()
            {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    if (marker.getTag() instanceof Sarcina){
                        Sarcina sarcina = (Sarcina)marker.getTag();
                        if (sarcina != null) {
                            // Selecting a stop shows the address box, prefilled with adresaClient,
                            // for courier activity or when the stop has no valid location.
                            _punctDeAtinsIdSelectat = sarcina.punctDeAtinsID;

                            if (_preferences.get_activity() == Utils.ACTIVITY_COURIER || !sarcina.validLocation())
                                setupGeocodingControls(true, sarcina.adresaClient);
                            else
                                setupGeocodingControls(false, "");
                        }
                    }

                    // Returning false keeps the map's default handling, so the info window opens
                    // and the camera moves to the marker.
                    return false;
                }
            });

            _map.setOnMapClickListener(new GoogleMap.OnMapClickListener()
            {
                @Override
                public void onMapClick(LatLng latLng) {
                    // In edit mode the first tap creates the red marker and later taps move it.
                    // This happens only while the selected id still matches a Sarcina in the
                    // results.
                    if (_isEditModeEnabled){
                        Sarcina sarcina = _rsSarcini.getItemByID(_punctDeAtinsIdSelectat);
                        if (sarcina != null){
                            if (_redMarker == null)
                                _redMarker = _map.addMarker(new MarkerOptions()
                               .position(latLng)
                               .title(sarcina.denumirePOI)
                               .snippet(sarcina.punctDeAtinsID + "")
                               .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                            else
                                _redMarker.setPosition(latLng);
                        }
                    }
                    else {
                        // Outside edit mode, a tap on the empty map clears the selection and hides
                        // the address controls.
                        _punctDeAtinsIdSelectat = 0;
                        setupGeocodingControls(false, "");
                    }
                }
            });

            if (_preferences.is_user_role_admin()){ //functia de rerouting
                _map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                    @Override
                    public void onMapLongClick(LatLng latLng) {
                        // The long-pressed point becomes the last location. For example, a press
                        // at 44.5, 26.1 makes those the coordinates that askForRerouting and later
                        // status updates use.
                        _lastLocation = new Location("myLocation");
                        _lastLocation.setLatitude(latLng.latitude);
                        _lastLocation.setLongitude(latLng.longitude);

                        Toast.makeText(RouteMapActivity.this, "lat="+latLng.latitude +
                            " lon="+latLng.longitude, Toast.LENGTH_LONG).show();
                        askForRerouting();
                    }
                });
            }
        }

        //pentru locatie in timp real
        try {
            // The my-location layer is turned on only when permission is already granted. Any
            // exception here is reported through Utils.handleException.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                _map.setMyLocationEnabled(true);
        } catch (Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }

    /**
     * Visible fills the text box with the address and shows it with all three buttons. Hidden
     * clears the text and uses INVISIBLE, so the views keep their space in the layout.
     */
    private void setupGeocodingControls(boolean isVisible, String adresaClient){
        if (isVisible){
            _txtAddressGeocodingMap.setVisibility(View.VISIBLE);
            _txtAddressGeocodingMap.setText(adresaClient);
            _btnAddressGeocodingMap.setVisibility(View.VISIBLE);
            _btnAddressSavingMap.setVisibility(View.VISIBLE);
            _btnAddressEditMap.setVisibility(View.VISIBLE);
        }
        else {
            _txtAddressGeocodingMap.setText("");
            _txtAddressGeocodingMap.setVisibility(View.INVISIBLE);
            _btnAddressGeocodingMap.setVisibility(View.INVISIBLE);
            _btnAddressSavingMap.setVisibility(View.INVISIBLE);
            _btnAddressEditMap.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds the map from _rsSarcini.getResultsGrouped(). Each stop that passes the status
     * filter gets a marker tagged with its Sarcina and a polyline from its point list, and one
     * stop is focused.
     */
    private void setMapData(){
        if (_map == null){
            return;
        }

        // Every redraw leaves edit mode and sets the title back to the map title.
        _isEditModeEnabled = false;
        _route_map_txt_title.setText(Language.getString(this, R.string.Map));
        // clear removes all previous markers and polylines, so the marker list is recreated to
        // match what is on the map.
        _map.clear();
        _markers = new ArrayList<Marker>();

        if (_rsSarcini != null && _rsSarcini.hasResults()){
            boolean hasSelectedLocation = false;

            List<Sarcina> listaSarcini = _rsSarcini.getResultsGrouped();
            LocationInfoWindowAdapter infoWindowAdapter = new LocationInfoWindowAdapter(getLayoutInflater(), RouteMapActivity.this, listaSarcini);
            _map.setInfoWindowAdapter(infoWindowAdapter);

            for(int i = 0; i < listaSarcini.size(); i ++){
                //Daca avem filtrat alta valoare
                //incepem cu primul care este valid pe hartie
                Sarcina punctDeAtins = listaSarcini.get(i);

                if (punctDeAtins != null){
                    String snippet = punctDeAtins.punctDeAtinsID + "";

                    // A stop is drawn when no status filter is set, or when the filter accepts its
                    // statusPunctDeAtinsID.
                    if (!_preferences.has_filter_status() || (_preferences.has_filter_status() &&
                        _preferences.get_filter_status(punctDeAtins.statusPunctDeAtinsID)))
                    {
                        // The anchor at 0.1, 0.5 puts the stop's position near the left edge of
                        // the icon, at mid height.
                        MarkerOptions markerOptions = new MarkerOptions()
                            .position(punctDeAtins.getLocation())
                            .title(punctDeAtins.getTitleIcon() + " " + punctDeAtins.denumirePOI)
                            .snippet(snippet)
                            .icon(BitmapDescriptorFactory.fromBitmap(getMarkerIcon(punctDeAtins.getTitleIcon(), punctDeAtins.getBulletColor())))
                            .anchor(0.1f, 0.5f);

                        Marker marker = _map.addMarker(markerOptions);
                        if (marker != null) {
                            marker.setTag(punctDeAtins);

                            _markers.add(marker);

                            // With a preselected id, only the matching stop is focused. Otherwise
                            // the first stop with a valid location is focused and becomes the
                            // selection. For example, with id 0 and stops A (invalid) then B
                            // (valid), B's info window opens and B's id is stored.
                            if (_punctDeAtinsIdSelectat > 0) {// are punct selectat
                                if (punctDeAtins.punctDeAtinsID == _punctDeAtinsIdSelectat) {
                                    marker.showInfoWindow();
                                    // Here the address controls are shown only for courier
                                    // activity, whereas a marker click also shows them for a stop
                                    // without a valid location.
                                    setupGeocodingControls(_preferences.get_activity() == Utils.ACTIVITY_COURIER, punctDeAtins.adresaClient);
                                    _map.moveCamera(CameraUpdateFactory.newLatLngZoom(punctDeAtins.getLocation(), MAP_MARKERS_ZOOM));
                                    hasSelectedLocation = true;
                                }
                            }
                            else if (!hasSelectedLocation && punctDeAtins.validLocation()) { // atunci este primul punct
                                marker.showInfoWindow();
                                setupGeocodingControls(_preferences.get_activity() == Utils.ACTIVITY_COURIER, punctDeAtins.adresaClient);
                                _map.moveCamera(CameraUpdateFactory.newLatLngZoom(punctDeAtins.getLocation(), MAP_MARKERS_ZOOM));
                                _punctDeAtinsIdSelectat = punctDeAtins.punctDeAtinsID;
                                hasSelectedLocation = true;
                            }
                        }

                        //puncte de contur!
                        setMapDataPoints(punctDeAtins.getListaPuncte(), punctDeAtins.getRouteColor());
                    }
                }
            }
        }
    }

    /**
     * Builds an 80x80 ARGB_8888 icon: the drawable resource is drawn unscaled at the top-left, so
     * anything beyond 80 px is clipped. The prefix is then drawn on top in black, size 30.
     */
    private Bitmap getMarkerIcon(String prefix,int resource) {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(80, 80, conf);
        Canvas canvas = new Canvas(bmp);

        Paint pntText = new Paint();
        pntText.setTextSize(30);
        pntText.setColor(Color.BLACK);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resource);
        canvas.drawBitmap(bitmap, 0, 0, pntText);

        // The x offset depends on prefix length: 1 character starts at 17.5, 2 at 10, 3 at 5, 4 at
        // 0, and 5 at -7.5, partly left of the bitmap. Longer or empty prefixes stay at 0. The
        // text baseline is at y 35.
        float poz = 0;
        if (prefix.length() == 1)
            poz = 17.5f;
        else if (prefix.length() == 2)
            poz = 10;
        else if (prefix.length() == 3)
            poz = 5;
        else if (prefix.length() == 4)
            poz = 0;
        else if (prefix.length() == 5)
            poz = -7.5f;

        canvas.drawText(prefix, poz, 35, pntText);

        return bmp;
    }

    /**
     * Only points with a valid location go into the line, which is 6 px wide in the stop's route
     * colour. A null or empty list adds nothing, while a list of only invalid points adds a
     * polyline with no points.
     */
    private void setMapDataPoints(List<PunctMatrice> listaPuncte, int selectedColor){
        PolylineOptions rectOptions = new PolylineOptions();
        List<LatLng> points = new ArrayList<LatLng>();

        if (listaPuncte != null && listaPuncte.size() > 0){
            for(int i = 0; i < listaPuncte.size(); i ++) {
                PunctMatrice punctMatrice = listaPuncte.get(i);
                if (punctMatrice != null && punctMatrice.validLocation()) {
                    points.add(punctMatrice.getLocation());
                }
            }

            rectOptions.addAll(points);
            rectOptions.width(6);
            rectOptions.color(selectedColor);

            _map.addPolyline(rectOptions);
        }
    }

    /**
     * Runs only with fine location permission; otherwise it does nothing. The showOnMap flag is
     * captured by the callback.
     */
    @Override
    protected void requestLastLocation(boolean showOnMap){
        //if location != null -> m-am miscat
        Log.e("RouteMapActivity", "start process: " + (new Date()).toString());

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {

            // Asks for high-accuracy fixes about every 2.5 s, never faster than 2 s.
            // setNumUpdates(8) ends the request after eight results.
            LocationRequest locationRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(2500)
                .setFastestInterval(2000)
                .setNumUpdates(8);

            LocationCallback locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult)
                {
                    Location location = locationResult.getLastLocation();
                    Log.e("RouteMapActivity", "location found: " + (new Date()).toString() + " -> " + location.toString());

                    // A fix replaces _lastLocation only when there is none yet or the fix is more
                    // than 10 m away. For example, a fix 6 m away is dropped and one 15 m away is
                    // kept.
                    boolean willUpdate = true;
                    if (_lastLocation != null) {
                        float[] results = new float[2];
                        Location.distanceBetween(_lastLocation.getLatitude(), _lastLocation.getLongitude(), location.getLatitude(), location.getLongitude(), results);

                        willUpdate = results[0] > 10;
                    }

                    if (willUpdate)
                    {
                        Log.e("RouteMapActivity", "update location: " + (new Date()).toString() + " -> " + location.toString());
                        _lastLocation = location;
                    }

                    Log.e("RouteMapActivity", "end process: " + (new Date()).toString());

                    // showLastLocation runs after every fix when showOnMap is set, even when the
                    // fix was dropped.
                    if (showOnMap)
                        showLastLocation();
                }
            };

            Log.e("RouteMapActivity", "request location" + (new Date()).toString());
            // Results are delivered on the looper of the calling thread.
            _fusedLocationClient.requestLocationUpdates(
                locationRequest, locationCallback, Looper.myLooper());
        }
    }

    @Override
    protected void processFinishSarcini() {
        // The rerouting panel's visibility is updated on every load. The map is redrawn only when
        // results exist, so an empty load leaves the previous markers in place.
        setupReroutingVisibility(_rsSarcini.getReroutingVisibility());

        if (_rsSarcini.results != null && _rsSarcini.results.size() > 0) {
            setMapData();
        }
    }

    @Override
    protected void processFinishGeocode(String response){
        try {
            double lat = 0;
            double lng = 0;
            String adrParsed = "";

            // Parses the XML response. The Latitude, Longitude and Address child values of the
            // first Address element give the new position.
            DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new StringReader(response)));
            doc.getDocumentElement().normalize();

            NodeList nodesList = doc.getElementsByTagName("Address");
            if (nodesList != null && nodesList.getLength() > 0){
                Node node = nodesList.item(0);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    //informatii
                    Log.e("LAT", Utils.getElementValue("Latitude", element));
                    Log.e("LNG", Utils.getElementValue("Longitude", element));
                    Log.e("ADR", Utils.getElementValue("Address", element));

                    lat = Utils.stringToDouble(Utils.getElementValue("Latitude", element));
                    lng = Utils.stringToDouble(Utils.getElementValue("Longitude", element));
                    adrParsed = Utils.getElementValue("Address", element);
                }
            }
            //rezultatul astept sa fie diferit de null pentru o actualizare
            String adrNonParsed = "";
            if (_txtAddressGeocodingMap != null)
                adrNonParsed = _txtAddressGeocodingMap.getText().toString();

            // A latitude or longitude of exactly 0 counts as a failed lookup. This includes a
            // response with no Address element, because both values keep their initial 0.
            if (lat != 0 && lng != 0){
                // The position is written into the Sarcina tagged on the selected marker, and the
                // marker is moved. Nothing is sent to the server here; onClickSavingMap sends it.
                Marker m = getSelectedMarker(_punctDeAtinsIdSelectat);

                if (m != null && m.getTag() instanceof Sarcina){
                    Sarcina sarcina = (Sarcina)m.getTag();
                    if (sarcina != null){
                        sarcina.latitudine = lat;
                        sarcina.longitudine = lng;
                        // adresaLocatie takes the parsed address or, if that is empty, the typed
                        // text. adresaClient always takes the typed text.
                        if (!Utils.isNullOrEmpty(adrParsed)) {
                            sarcina.adresaLocatie = adrParsed;
                        }
                        else
                            sarcina.adresaLocatie = adrNonParsed;
                        sarcina.adresaClient  = adrNonParsed; //!important!;

                        //update marker position
                        m.setPosition(sarcina.getLocation());
                        m.showInfoWindow();
                        _map.moveCamera(CameraUpdateFactory.newLatLng(sarcina.getLocation()));
                    }
                }
            }
            else{
                // On failure, each child of the first AddressParsed element becomes a "name: text"
                // line of the message shown. No message appears if that element is absent.
                NodeList errNodesList = doc.getElementsByTagName("AddressParsed");
                String errorString = "";
                if (errNodesList != null && errNodesList.getLength() > 0){
                    Node errNode = errNodesList.item(0);
                    NodeList details = errNode.getChildNodes();
                    for(int i = 0; i < details.getLength(); i ++)
                        errorString += details.item(i).getNodeName() + ": " + details.item(i).getTextContent() + System.lineSeparator();

                    Utils.showMessage(getApplicationContext(), errorString);
                }
            }
        } catch (Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }

    @Override
    protected void processFinishCliUpd(String response){
        //dupa ce am modificat client-ul reactualizam din server
        runAsyncTaskSarcini();

        // The red marker is removed and set to null, so the next edit creates a new one.
        if (_redMarker != null){
            _redMarker.remove();
            _redMarker = null;
        }
    }

    private void setupReroutingVisibility(int visibility){
        // Takes a View visibility value, such as View.VISIBLE or View.GONE, straight from the
        // loaded result.
        LinearLayout layout = findViewById(R.id.route_map_lay_routing);
        layout.setVisibility(visibility);
    }

    /***
     * On address button click, get address from map text box
     * @param v
     */
    public void onClickGeocodingMap(View v){
        // Geocodes the text currently in the address box, using the company id, user name,
        // password and activity stored in preferences.
        runAsyncTaskGeocode(_preferences.get_comp_id(),
                            _txtAddressGeocodingMap.getText().toString(),
                            _preferences.get_user_name(""),
                            _preferences.get_user_pass(""),
                            _preferences.get_activity());
    }

    /***
     * Sends the coordinates and address of the selected point to the server.
     * In edit mode the coordinates are taken from the red marker.
     * @param v
     */
    public void onClickSavingMap(View v){

        if (_rsSarcini != null && _rsSarcini.hasResults() ){
            // the geocoded position is set on the selected marker's stop (a copy of the results' one)
            Marker selected = getSelectedMarker(_punctDeAtinsIdSelectat);
            // Prefers the Sarcina tagged on the selected marker, which carries any position set by
            // processFinishGeocode. The result set is used only when no drawn marker matches the
            // selection.
            Sarcina sarcina = selected != null ? (Sarcina) selected.getTag() : _rsSarcini.getItemByID(_punctDeAtinsIdSelectat);

            if (sarcina != null){
                //daca a fost activ modul de editare
                if (_isEditModeEnabled){
                    // Outside edit mode, or in edit mode with no red marker yet, the stop's
                    // current coordinates are sent unchanged.
                    if (_redMarker != null){
                        sarcina.latitudine = _redMarker.getPosition().latitude;
                        sarcina.longitudine = _redMarker.getPosition().longitude;

                        //daca se poate lua adresa
                        String adr = getAddress(sarcina.latitudine, sarcina.longitudine);
                        // When no address is found for the point, adresaLocatie keeps its previous
                        // value while the coordinates still change.
                        if (!Utils.isNullOrEmpty(adr))
                            sarcina.adresaLocatie = adr;
                    }
                }
                // Sent whenever a Sarcina is found, whether or not edit mode changed it.
                runAsyncTaskCliUpd(sarcina.idPOI,
                        sarcina.latitudine,
                        sarcina.longitudine,
                        sarcina.adresaLocatie, sarcina.clientId);
            }
        }
    }

    /**
     * Toggles edit mode for the selected stop; it does nothing unless both a matching Sarcina and
     * a drawn marker exist. Entering hides every marker and the info window and shows the stop's
     * name as the title. Leaving removes the red marker, shows the markers again and reopens the
     * info window.
     */
    public void onClickEditMap(View v){
        if (_rsSarcini != null && _rsSarcini.hasResults()){
            Sarcina sarcina = _rsSarcini.getItemByID(_punctDeAtinsIdSelectat);
            if (sarcina != null) {
                Marker infoMarker = getSelectedMarker(_punctDeAtinsIdSelectat);

                if (infoMarker != null) {
                    if (!_isEditModeEnabled) {
                        _isEditModeEnabled = true;
                        _route_map_txt_title.setText(sarcina.denumirePOI);

                        if (infoMarker.isInfoWindowShown()){
                            infoMarker.hideInfoWindow();
                        }

                        for (Marker m : _markers) {
                            m.setVisible(false);
                        }
                    }
                    else{
                        _isEditModeEnabled = false;
                        _route_map_txt_title.setText(Language.getString(this, R.string.Map));

                        if (_redMarker != null) {
                            _redMarker.remove();
                            _redMarker = null;
                        }

                        for (Marker m : _markers) {
                            m.setVisible(true);
                        }

                        if (!infoMarker.isInfoWindowShown()){
                            infoMarker.showInfoWindow();
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches _markers linearly by the punctDeAtinsID of each tagged Sarcina and returns the
     * first match. It returns null when the list is null, for example before the first draw, or
     * when no marker matches.
     */
    private Marker getSelectedMarker(long idPunct) {
    	if (_markers != null){
            for (Marker m : _markers) {
                if (m.getTag() instanceof Sarcina) {
                    Sarcina sarcina = (Sarcina) m.getTag();
                    if (sarcina != null && sarcina.punctDeAtinsID == idPunct) {
                        return m;
                    }
                }
            }
    	}
        return null;
     }
}
