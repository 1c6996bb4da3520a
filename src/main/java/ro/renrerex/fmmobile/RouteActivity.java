/*
 * Shows one day's delivery tasks as a sortable, AWB-filterable list, beside a map that marks the
 * selected task and panels of status counts. Tasks load asynchronously through
 * runAsyncTaskSarcini. When that finishes, processFinishSarcini refills the list adapter, the
 * stats adapter and the counters, picks a default row and draws its marker. The selected row index
 * in _lastPosClicked is shared state read by map taps, geocoding results, client saves and the
 * Waze and Maps buttons. A map tap or a geocode result only changes the selected task in memory;
 * onClickSaving sends it through runAsyncTaskCliUpd, and processFinishCliUpd repaints the row and
 * the marker.
 */
package ro.renrerex.fmmobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.zxing.client.android.CaptureActivity;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ro.renrerex.fmmobile.models.Sarcina;

/**
 * Activity used to display the delivery routes
 */
public class RouteActivity extends RouteBaseActivity implements OnMapReadyCallback {
    /**
     * Log tag for the location-request trace messages written by requestLastLocation.
     */
    public static final String TAG = "RouteActivity";

    /**
     * List adapter; list positions and _lastPosClicked index into its current filtered, sorted
     * item list, not into _rsSarcini.results.
     */
    private RouteArrayAdapter _adapter;
    /**
     * Adapter of the statistics list; processFinishSarcini hands it each newly loaded task list.
     */
    private StatsArrayAdapterList _adapterStats;

    private TextView _txtCalendar;

    private ListView _listView;
    private TextView _txtCodeAWB;

    private ImageView _imgRoutesSort;
    private LinearLayout _lay_atinse;
    private LinearLayout _lay_livrate;

    /**
     * This toggle and _toggleLivrate act as one two-way switch: setupStatsLists leaves exactly one
     * of them checked in both branches and shows the matching panel.
     */
    private ToggleButton _toggleAtinse;
    private ToggleButton _toggleLivrate;
    /**
     * Index of the selected row in the adapter's list; -1 means nothing is selected yet, which
     * makes the map tap handler do nothing. processFinishSarcini resets it to 0, or to the row of
     * _punctDeAtinsIdSelectat.
     */
    private int _lastPosClicked = -1;
    /**
     * Task point to preselect, taken from the launching intent; 0 means none, and
     * processFinishSarcini clears it after the first load has used it.
     */
    private long _punctDeAtinsIdSelectat;
    /**
     * The geocoding panel: this address field and the two buttons below are shown or hidden
     * together by setMapData.
     */
    private EditText _txtAddressGeocoding;
    private ImageButton _btnAddressGeocoding;
    private ImageButton _btnAddressSaving;
    /**
     * AWB code filter handed to the adapter before each refill; the empty string means no
     * filtering.
     */
    private String _filterAWB = "";

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route);

        // Any exception during setup goes to Utils.handleException, so a failing step skips the
        // rest of the setup rather than ending the activity.
        try {
            // data selectata
            _txtCalendar = findViewById(R.id.txt_calendar);

            // The optional dateCrt extra is in the same yyyy-MM-dd form this activity writes when
            // it launches other screens; without it the day shown is today.
            Intent i = getIntent();
            String dateCrt = i.getStringExtra("dateCrt");
            if (!Utils.isNullOrEmpty(dateCrt))
                _dateCrt = Utils.stringToDate(dateCrt, "yyyy-MM-dd");
            else
                _dateCrt = new Date();

            setTxtDate();

            // Defaults to 0, meaning no task point is preselected.
            _punctDeAtinsIdSelectat = getIntent().getLongExtra("punctDeAtinsIdSelectat", 0);

            // lista de rute
            _listView = findViewById(R.id.list_routes);
            // Only the click listener is attached here; the adapter itself is set later in
            // on_start.
            onClickItemListView();

            // The map arrives asynchronously in onMapReady, so _map may still be null when
            // setMapData first runs; that call then only updates the geocoding panel.
            setMapInitial();

            _txtCodeAWB = findViewById(R.id.txtSearchCodAWB);
            // The filter is applied when the AWB field loses focus, not on each keystroke. The
            // text is read, the adapter's list is rebuilt from the full results in the saved sort
            // order, and the title count is refreshed.
            _txtCodeAWB.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // filtru dupa cod AWB
                        _filterAWB = ((TextView)v.findViewById(R.id.txtSearchCodAWB)).getText().toString();
                        _adapter.setFilter(_filterAWB);
                        _adapter.setListItems(_rsSarcini.getResultsSorted(_preferences.get_order_desc()));
                        _adapter.notifyDataSetChanged();
                        setNoOfRoutesTitle(_adapter.getCountComenzi());
                    }
                }
            });

            _imgRoutesSort = findViewById(R.id.imgRoutesSort);
            // The icon mirrors the saved order: up for ascending, down for descending.
            if (!_preferences.get_order_desc())
                _imgRoutesSort.setImageResource(R.drawable.up);
            else
                _imgRoutesSort.setImageResource(R.drawable.down);

            _lay_atinse = findViewById(R.id.lay_atinse);
            _lay_livrate = findViewById(R.id.lay_livrate);

            _toggleAtinse = findViewById(R.id.toggleAtinse);
            _toggleLivrate = findViewById(R.id.toggleLivrate);

            // Default panel by activity type; on_start then calls setupStatsLists with the saved
            // preference, which overrides this choice.
            if (_preferences.get_activity() == Utils.ACTIVITY_COURIER) {
                _toggleAtinse.setChecked(true);
                _toggleLivrate.setChecked(false);
            } else {
                _toggleAtinse.setChecked(false);
                _toggleLivrate.setChecked(true);
            }

            // isChecked is read after the click has flipped it, so unchecking this toggle shows
            // the livrate panel and checking it shows the atinse panel.
            _toggleAtinse.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.e("atinse", _toggleAtinse.isChecked() + "");
                    setupStatsLists(!_toggleAtinse.isChecked());
                }
            });

            // Checked after the click means the livrate panel is shown; unchecked means the atinse
            // panel is shown.
            _toggleLivrate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.e("livrate", _toggleLivrate.isChecked() + "");
                    setupStatsLists(_toggleLivrate.isChecked());
                }
            });

            // lista de statistici
            ListView listView = findViewById(R.id.list_stats);
            // The stats adapter is built before on_start starts the async load, because
            // processFinishSarcini updates it.
            _adapterStats = new StatsArrayAdapterList(this, _preferences, _rsSarcini.results);
            listView.setAdapter(_adapterStats);

            _btnAddressGeocoding = findViewById(R.id.btnAddressGeocoding);
            _btnAddressSaving = findViewById(R.id.btnAddressSaving);
            _txtAddressGeocoding = findViewById(R.id.txtAddressGeocoding);

            // on_start uses _listView, both panels, both toggles and the geocoding views found
            // above, so it must run after them.
            on_start();

            // request permissions & location
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            } else {
                requestLastLocation(false);
            }
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Builds the list adapter with the current filter, task results and last location, then
     * reapplies the dateCrt extra and starts the task and status requests. The adapter must exist
     * before the task request finishes, since processFinishSarcini fills it. The stats panel is
     * restored from the saved preference last.
     */
    public void on_start() {
        // messages
        setLanguage();

        // adapter
        _adapter = new RouteArrayAdapter(this, _filterAWB, _rsSarcini.results, _preferences, _lastLocation);
        _listView.setAdapter(_adapter);

        Intent i = getIntent();
        String dateCrt = i.getStringExtra("dateCrt");
        if (!Utils.isNullOrEmpty(dateCrt)) {
            _dateCrt = Utils.stringToDate(dateCrt, "yyyy-MM-dd");
            setTxtDate();
        }

        // requests
        runAsyncTaskSarcini();
        // The status request takes the company id from preferences and the session token.
        runAsyncTaskStatusuri(_preferences.get_comp_id(), _myToken);

        // activitate
        setupFilterState();
        setupStatsLists(_preferences.get_livrat_visible());
    }

    /**
     * Receives a View visibility value from _rsSarcini.getReroutingVisibility() and applies it to
     * the rerouting button as is.
     */
    private void setupReroutingVisibility(int showRerouting)
    {
        ImageButton btnRerouting = findViewById(R.id.imgRerouting);
        btnRerouting.setVisibility(showRerouting);
    }

    /**
     * Shows one panel and hides the other with GONE, so it takes no space. The toggles are synced
     * and the choice is stored, so on_start restores the same panel next time.
     */
    private void setupStatsLists(boolean showLivrate)
    {
        if (showLivrate) {
            _lay_livrate.setVisibility(View.VISIBLE);
            _lay_atinse.setVisibility(View.GONE);

            _toggleAtinse.setChecked(false);
            _toggleLivrate.setChecked(true);

            _preferences.set_livrat_visible(true);
        }
        else {
            _lay_atinse.setVisibility(View.VISIBLE);
            _lay_livrate.setVisibility(View.GONE);

            _toggleLivrate.setChecked(false);
            _toggleAtinse.setChecked(true);

            _preferences.set_livrat_visible(false);
        }
    }
    
    /**
     * On resume, set the default locale.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // language
            _myLang = Language.setDefaultLocale(this);
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }
    
    /**
     * Navigates backwards when the device's "Back" button was pressed.
     */
    @Override
    public void onBackPressed() {
        // super runs first; onBack then starts the menu screen and closes this activity's affinity
        // group.
        super.onBackPressed();
        View v = findViewById(android.R.id.content);
        onBack(v);
    }
    
    /**
     * Navigates back.
     * @param v The view element.
     */
    public void onBack(View v) {
        try {
            // MenuActivity gets the noSplash extra set to "1". finishAffinity then removes this
            // activity and the ones below it in the task that share its affinity.
            Intent intent = new Intent(this, MenuActivity.class);
            intent.putExtra("noSplash", "1");
            startActivity(intent);
            finishAffinity();
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }
    
    /**
     * Navigates to a map with all the routes.
     * @param v The view element.
     */
    public void onClickMap(View v) {
        try {
            Intent intent = new Intent(this, RouteMapActivity.class);
            // Nothing happens when there are no tasks for the day; otherwise the map screen gets
            // the shown day as yyyy-MM-dd.
            if (_rsSarcini != null && _rsSarcini.hasResults()) {
                String dateCrt = Utils.dateToString(_dateCrt, "yyyy-MM-dd");
                intent.putExtra("dateCrt", dateCrt);
                startActivity(intent);
            }
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }
    
    /**
     * Retrieve the device's last known location.
     * @param v The view element.
     */
    public void onClickLocation(View v) {
        try {
            // Requires fine-location permission; passing true makes each location callback also
            // call showLastLocation.
            if (isAccessFineLocationGranted()) {
                requestLastLocation(true);
            }
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }
    
    /**
     * Clicking on the list view will update the map with the respective marker.
     */
    private void onClickItemListView() {
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // position indexes the adapter's filtered, sorted list, so the marker drawn is the
                // row the user tapped; the index is kept for map taps, saves and navigation.
                List<Sarcina> listItems = _adapter.getListItems();
                if (listItems != null && listItems.size() > 0) {
                    setMapData(listItems.get(position), true, false);
                    _lastPosClicked = position;
                    view.setSelected(true);
                }
            }
        });
    }
    
    /**
     * Sets the current date as text.
     */
    protected void setTxtDate() {
        // The base class runs first, then the label shows _dateCrt in the date format that
        // Utils.getDateFormat returns for _myLang.
        super.setTxtDate();
        _txtCalendar.setText(Utils.dateToString(_dateCrt, Utils.getDateFormat(_myLang)));
    }
    
    /**
     * Map related methods.
     */
    private void setMapInitial() {
        // A missing map fragment leaves _map null, and every map step in setMapData is then
        // skipped.
        SupportMapFragment mapFragment = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map_route));
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Stores the map and installs the tap handler. A tap moves the selected task to the tapped
     * point and copies the geocoding text into its location address, in memory only; onClickSaving
     * sends the change to the server.
     */
    public void onMapReady(GoogleMap map) {
        _map = map;
        if (_map != null) {
            _map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            _map.getUiSettings().setZoomControlsEnabled(true); // false to disable scaling buttons
            _map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Stays -1 until a row is selected, so taps before that are ignored.
                    if (_lastPosClicked >= 0) {
                        Sarcina item = _adapter.getItem(_lastPosClicked);
                        if (item != null) {
                            item.latitudine = latLng.latitude;
                            item.longitudine = latLng.longitude;
                            if (_txtAddressGeocoding != null)
                                item.adresaLocatie = _txtAddressGeocoding.getText().toString();

                            setMapData(item, false, true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Update map with existing item(s).
     * @param item The data.
     * @param centerCamera True to center the map camera.
     * @param fromMapClick True if updated by map click.
     */
    private void setMapData(Sarcina item, boolean centerCamera, boolean fromMapClick) {
        // Each call clears all markers first, so the map holds at most the marker of the given
        // task.
        if (_map != null) {
            // clear the entire map
            _map.clear();

            if (item != null) {
                // A task without a valid location gets no marker, but the geocoding panel below
                // still opens for it.
                if (item.validLocation()) {
                    MarkerOptions markerOpt = new MarkerOptions();

                    // location
                    markerOpt.position(item.getLocation());

                    // snippet text
                    String snippetText = item.getAdresaMarker();
                    // The title, snippet and custom info window are set only when the task has
                    // marker address text; otherwise the marker is added without them.
                    if (!Utils.isNullOrEmpty(snippetText)) {
                        markerOpt.title(item.denumirePOI);
                        markerOpt.snippet(snippetText);
                        // getInfoWindow returns null, so the map keeps its default frame and
                        // places getInfoContents inside it: a bold, centered black title above a
                        // gray snippet, both narrowed by their text scale.
                        _map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                            @Override
                            public View getInfoContents(Marker marker) {
                                LinearLayout info = new LinearLayout(getApplicationContext());
                                info.setOrientation(LinearLayout.VERTICAL);

                                TextView title = new TextView(getApplicationContext());
                                title.setTextColor(Color.BLACK);
                                title.setGravity(Gravity.CENTER);
                                title.setTypeface(null, Typeface.BOLD);
                                title.setText(marker.getTitle());
                                title.setTextScaleX(0.9f);

                                TextView snippet = new TextView(getApplicationContext());
                                snippet.setTextColor(Color.GRAY);
                                snippet.setText(marker.getSnippet());
                                snippet.setTextScaleX(0.8f);

                                info.addView(title);
                                info.addView(snippet);

                                return info;
                            }

                            @Override
                            public View getInfoWindow(Marker marker) {
                                return null;
                            }
                        });
                    }

                    // add marker
                    Marker marker = _map.addMarker(markerOpt);

                    if (centerCamera) {
                        // changing the maps center to put it on the upper end of the map
                        double yRatio = 0.001 + (90.0 / (Math.pow(2, 17)));
                        LatLng posCrt = new LatLng(item.latitudine + yRatio, item.longitudine);

                        // center the map
                        _map.moveCamera(CameraUpdateFactory.newLatLngZoom(posCrt, 15f));
                        // animating the zoom process
                        _map.animateCamera(CameraUpdateFactory.zoomTo(15), 200, null);
                    }

                    // showing the default info window
                    if (marker != null)
                        marker.showInfoWindow();
                }
            }
        }

        // address geocoding
        if (item != null && (_preferences.get_activity() == Utils.ACTIVITY_COURIER || !item.validLocation())) {
            // show layout geocoding
            _txtAddressGeocoding.setVisibility(View.VISIBLE);
            // Reached when the task exists and either the activity is courier or the task has no
            // valid location. The field is prefilled with the client address and both buttons are
            // shown.
            _txtAddressGeocoding.setText(item.adresaClient);
            _btnAddressGeocoding.setVisibility(View.VISIBLE);
            _btnAddressSaving.setVisibility(View.VISIBLE);
        } else {
            // hide layout geocoding
            _txtAddressGeocoding.setText("");
            // INVISIBLE keeps the panel's layout space, unlike GONE; the field is emptied first.
            _txtAddressGeocoding.setVisibility(View.INVISIBLE);
            _btnAddressGeocoding.setVisibility(View.INVISIBLE);
            _btnAddressSaving.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Request for the last updated location.
     */
    @SuppressLint("MissingPermission")
    protected void requestLastLocation(boolean centerMap) {
        Log.e(TAG, "start process: " + (new Date()).toString());

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // High-accuracy request for at most 8 fixes, about every 2.5 s and never faster than
            // every 2 s; the request ends by itself after the eighth fix.
            LocationRequest locationRequest = new LocationRequest()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(2500)
                    .setFastestInterval(2000)
                    .setNumUpdates(8);

            LocationCallback locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    Location locationFound = locationResult.getLastLocation();
                    Log.e(TAG, "location found: " + (new Date()).toString() + " -> " + locationFound.toString());

                    // The first fix is always kept. A later fix replaces the stored one only when
                    // it lies more than 10 m away: a fix 6 m away keeps the old location, one 15 m
                    // away replaces it.
                    boolean updateLocation = _lastLocation == null;
                    if (!updateLocation) {
                        float[] distanceResult = new float[2];
                        // distanceBetween writes the distance in meters into distanceResult[0];
                        // with a length of 2, index 1 receives the initial bearing.
                        Location.distanceBetween(_lastLocation.getLatitude(), _lastLocation.getLongitude(),
                                locationFound.getLatitude(), locationFound.getLongitude(), distanceResult);
                        if (distanceResult[0] > 10) // more than 10 meters
                            updateLocation = true;
                    }

                    if (updateLocation) {
                        // set the last known location
                        Log.e(TAG, "update location: " + (new Date()).toString() + " -> " + locationFound.toString());
                        _lastLocation = locationFound;
                    }

                    Log.e(TAG, "end process: " + (new Date()).toString());

                    // update the adapter location
                    if (_adapter != null) {
                        // The adapter gets the stored location even when the new fix was rejected.
                        _adapter.setLocation(_lastLocation);
                    }

                    // Show on map
                    if (centerMap)
                        showLastLocation();
                }
            };

            // Callbacks run on the Looper of the calling thread. Objects.requireNonNull throws if
            // that thread has no Looper, so this must be called from a Looper thread such as the
            // main thread.
            Log.e(TAG, "request location" + (new Date()).toString());
            //noinspection all
            _fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback,
                    Objects.requireNonNull(Looper.myLooper()));
        }
    }
    
    /**
     * Geocode the typed address.
     * @param v The view element.
     */
    public void onClickGeocoding(View v) {
        // Sends the text in the geocoding field with the company id, user credentials and activity
        // type; the reply is handled by processFinishGeocode.
        runAsyncTaskGeocode(_preferences.get_comp_id(), _txtAddressGeocoding.getText().toString(),
                _preferences.get_user_name(""), _preferences.get_user_pass(""), _preferences.get_activity());
    }

    /**
     * Update client.
     * @param v The view element.
     */
    public void onClickSaving(View v) {
        // Sends the selected task's POI id, current coordinates, location address and client id,
        // as changed by a map tap or a geocode result. The reply is handled by
        // processFinishCliUpd.
        Sarcina itemRouting = _adapter.getItem(_lastPosClicked);
        if (itemRouting != null) {
            runAsyncTaskCliUpd(itemRouting.idPOI, itemRouting.latitudine, itemRouting.longitudine, itemRouting.adresaLocatie, itemRouting.clientId);
        }
    }

    /**
     * Go back one day when clicked.
     * @param v The view element.
     */
    public void onCalendarLeft(View v) {
        // Moves the day back by one, shows it and reloads; processFinishSarcini then replaces the
        // list and resets the selection.
        _dateCrt = Utils.addDays(_dateCrt, -1);
        setTxtDate();
        runAsyncTaskSarcini();
    }
    
    /**
     * Go forward one day when clicked.
     * @param v The view element.
     */
    public void onCalendarRight(View v) {
        // Moves the day forward by one, shows it and reloads the tasks for that day.
        _dateCrt = Utils.addDays(_dateCrt, 1);
        setTxtDate();
        runAsyncTaskSarcini();
    }

    /**
     * Show calendar dialog.
     * @param v The view element.
     */
    public void onShowCalendar(View v) {
        showDatePicker();
    }
    
    /**
     * Shows the additional activities if pressed.
     * @param v The view element.
     */
    public void onMoreMenuRoutes(final View v) {
        try {
            PopupMenu popup = new PopupMenu(this, v);
            MenuInflater inflater = popup.getMenuInflater();
            // Inflates the routes menu into the popup; items with ids not handled below do
            // nothing.
            inflater.inflate(R.menu.more_menu_routes, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                // Every click returns true, marking it as handled, even for ids the switch does
                // not list.
                switch (item.getItemId()) {
                    case R.id.actionRouting:
                        onRouting(v);
                        break;

                    case R.id.actionRefresh:
                        onRefresh(v);
                        break;

                    case R.id.actionInfo:
                        onInfo(v);
                        break;

                    case R.id.actionDocuments:
                        onDocuments(v);
                        break;

                    case R.id.actionRamps:
                        onRamps(v);
                        break;

                    default:
                        break;
                    }
                    return true;
                }
            });
            popup.show();
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Refresh, requery data and reset specific activity items (search by AWB code, etc.).
     * @param v This view.
     */
    @Override
    public void onRefresh(View v) {
        // After the base refresh, the AWB filter and its text field are cleared, so the next
        // refill shows all tasks.
        super.onRefresh(v);

        _filterAWB = "";
        _txtCodeAWB.setText("");
    }

    /**
     * Show the information activity.
     * @param v This view.
     */
    public void onInfo(View v) {
        Intent intent = new Intent(this, InfoActivity.class);
        // Each of these navigation methods passes the shown day as a yyyy-MM-dd string in the
        // dateCrt extra.
        String dateCrt = Utils.dateToString(_dateCrt, "yyyy-MM-dd");
        intent.putExtra("dateCrt", dateCrt);
        startActivity(intent);
    }
    
    /**
     * Navigates to the routing list with all the informations.
     * @param v The view element.
     */
    public void onRouting(View v) {
        Intent intent = new Intent(this, RoutingActivity.class);
        String dateCrt = Utils.dateToString(_dateCrt, "yyyy-MM-dd");
        intent.putExtra("dateCrt", dateCrt);
        startActivity(intent);
    }
    
    /**
     * Navigates to the documents for the driver.
     * @param v The view element.
     */
    public void onDocuments(View v) {
        Intent intent = new Intent(this, DocumentsActivity.class);
        String dateCrt = Utils.dateToString(_dateCrt, "yyyy-MM-dd");
        intent.putExtra("dateCrt", dateCrt);
        startActivity(intent);
    }
    
    /**
     * Navigates to the list of ramps.
     * @param v The view element.
     */
    public void onRamps(View v) {
        Intent intent = new Intent(this, RampsActivity.class);
        @SuppressLint("SimpleDateFormat")
        String dateCrt = Utils.dateToString(_dateCrt, "yyyy-MM-dd");
        intent.putExtra("dateCrt", dateCrt);
        startActivity(intent);
    }
    
    /**
     * Change sorting order.
     * @param v The view element.
     */
    public void onRoutesSort(View v) {
        // Flips the stored order and its icon, down for descending and up for ascending. The
        // adapter list is then rebuilt with the same AWB filter in the new order.
        if (!_preferences.get_order_desc()) {
            // desc
            _preferences.set_order_desc(true);
            _imgRoutesSort.setImageResource(R.drawable.down);
        } else {
            // asc
            _preferences.set_order_desc(false);
            _imgRoutesSort.setImageResource(R.drawable.up);
        }

        _adapter.setFilter(_filterAWB);
        _adapter.setListItems(_rsSarcini.getResultsSorted(_preferences.get_order_desc()));
        _adapter.notifyDataSetChanged();
    }

    /**
     * Starts the scanner activity.
     * @param v The view element.
     */
    public void onClickScanner(View v) {
        // The scanner preview needs camera permission; without it requestCameraPermission runs
        // instead, and the scan is not started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // permission has been granted, preview can be displayed
            startScannerActivity();
        } else {
            requestCameraPermission();
        }
    }

    /**
     * Process the scanner results for orders.
     * @param requestCode The request code.
     * @param resultCode The result code returned.
     * @param i The activity result intent.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        // scanner request
        if (requestCode == 9003) {
            // The scan is applied only when the capture screen returns RESULT_CANCELED with an
            // intent. The code comes from the static CaptureActivity.LAST_RESULT; the intent's
            // "last result" extra is only logged.
            if (resultCode == CaptureActivity.RESULT_CANCELED && i != null) {
                String result = i.getStringExtra("last result");
                if (result != null)
                    Log.e("last result", result);

                _filterAWB = CaptureActivity.LAST_RESULT;

                if (!Utils.isNullOrEmpty(_filterAWB)) {
                    // txt AWB
                    _txtCodeAWB.setText(_filterAWB);
                    // Cleared after copying, so a later return without a new scan does not reuse
                    // the old code.
                    CaptureActivity.LAST_RESULT = "";
                }

                // An empty code leaves the filter empty, so the list is refilled unfiltered and
                // the title count updated.
                _adapter.setFilter(_filterAWB);
                _adapter.setListItems(_rsSarcini.getResultsSorted(_preferences.get_order_desc()));
                _adapter.notifyDataSetChanged();
                setNoOfRoutesTitle(_adapter.getCountComenzi());
            }
        } else {
            // Other request codes are passed to the base class.
            super.onActivityResult(requestCode, resultCode, i);
        }
    }

    public void onClickWaze(View v) {
        // Nothing happens when the list is empty.
        if (_adapter != null && _adapter.getCount() > 0) {
            Sarcina sarcina = _adapter.getItem(_lastPosClicked); // item selectat (DIRECT)
            // With a valid location, both coordinates are formatted to six decimals and any comma
            // becomes a dot, since a decimal-comma locale would print 44,500000. %1s inserts each
            // string unchanged.
            if (sarcina != null && sarcina.validLocation()) {
                // coordonate stat/plecare -> latitudine/longitudine (latitude-longitude)
                String uri = String.format(getResources().getConfiguration().locale, "waze://?ll=%1s,%2s&navigate=yes",
                        Utils.doubleToString(sarcina.latitudine, "0.000000").replace(",", "."),
                        Utils.doubleToString(sarcina.longitudine, "0.000000").replace(",", "."));
                startWaze(uri);
            } else {
                // address
                String address = "";
                if (sarcina != null) {
                    try {
                        // The location address is preferred, with the client address as fallback,
                        // URL-encoded as UTF-8; the IOException catch covers the checked
                        // UnsupportedEncodingException of URLEncoder.encode.
                        String adresa = Utils.isNullOrEmpty(sarcina.adresaLocatie) ? sarcina.adresaClient : sarcina.adresaLocatie;
                        if (!Utils.isNullOrEmpty(adresa))
                            address = URLEncoder.encode(adresa, "UTF-8");
                    } catch (IOException ignored) {
                    }
                }

                if (!Utils.isNullOrEmpty(address)) {
                    String uri = String.format(getResources().getConfiguration().locale, "waze://?q=%1s&navigate=yes", address);
                    startWaze(uri);
                } else {
                    // With neither coordinates nor an address, a non-cancelable dialog offers to
                    // open Waze with an empty query and navigation off.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(Language.getString(this, R.string.OpenWaze));
                    builder.setMessage(Language.getString(this, R.string.ErrInvalidRouteLocation));
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setCancelable(false);
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startWaze("waze://?q=&navigate=no"); // show no route location
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    public void onClickMaps(View v) {
        if (_adapter != null && _adapter.getCount() > 0) {
            Sarcina sarcina = _adapter.getItem(_lastPosClicked); // item selectat (DIRECT)
            if (sarcina != null && sarcina.validLocation()) {
                // coordonate stat/plecare -> latitudine/longitudine (latitude-longitude)
                String uri;
                // Client tasks get a directions URL to their own coordinates; other tasks use the
                // URL the adapter builds for the selected row.
                if (sarcina.isClient()) {
                    uri = String.format(getResources().getConfiguration().locale, "http://maps.google.com/maps?daddr=%1s,%2s",
                            Utils.doubleToString(sarcina.latitudine, "0.000000").replace(",", "."),
                            Utils.doubleToString(sarcina.longitudine, "0.000000").replace(",", "."));
                } else {
                    uri = _adapter.getGoogleMapsUrl(getResources().getConfiguration().locale, _lastPosClicked);
                }

                startMaps(uri);
            } else {
                // address
                String address = "";
                if (sarcina != null) {
                    try {
                        // Same address choice as for Waze: the location address first, then the
                        // client address, URL-encoded as UTF-8.
                        String adresa = Utils.isNullOrEmpty(sarcina.adresaLocatie) ? sarcina.adresaClient : sarcina.adresaLocatie;
                        if (!Utils.isNullOrEmpty(adresa))
                            address = URLEncoder.encode(adresa, "UTF-8");
                    } catch (IOException ignored) {
                    }
                }

                if (!Utils.isNullOrEmpty(address)) {
                    String uri = String.format(getResources().getConfiguration().locale, "http://maps.google.com/maps?q=%1s", address);
                    startMaps(uri);
                } else {
                    // With no location and no address, the dialog's Yes opens maps through
                    // startMaps with an empty string.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(Language.getString(this, R.string.OpenMaps));
                    builder.setMessage(Language.getString(this, R.string.ErrInvalidRouteLocation));
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setCancelable(false);
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startMaps(""); // show no route location
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }
    
    /**
     * Show a date picker dialog.
     */
    private void showDatePicker() {
        // Use the current date as the default date in the picker
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so the month
        // passes through unchanged.
        cal.setTime(_dateCrt);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, datePickerListener, year, month, day);
        datePickerDialog.show();
    }
    
    private final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        // When dialog box is closed, the below method is called.
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            String strYear = String.valueOf(selectedYear);
            // The picker's month is zero-based, so +1 gives the calendar month; index 0 becomes
            // "1", matching MM in the pattern.
            String strMonth = String.valueOf(selectedMonth + 1);
            String strDay = String.valueOf(selectedDay);
            
            // The parts are joined without zero padding; when parsing, SimpleDateFormat ignores
            // the letter count of numeric fields separated by slashes, so single digits parse
            // correctly.
            String temp = strDay + "/" + strMonth + "/" + strYear;
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            
            try {
                // A parse failure is only printed; _dateCrt stays as it was and nothing reloads.
                _dateCrt = sdf.parse(temp);
                setTxtDate();
                runAsyncTaskSarcini();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private void setTxtValues()
    {
        // Nothing is updated until tasks have loaded.
        if (_rsSarcini == null || _rsSarcini.results == null)
            return;

        int statusID = 0;
        int ratate = 0;
        int intarzieri = 0;
        int neatinse = 0;
        int atinse = 0;
        int maidevreme = 0;
        int total_rute = _rsSarcini.getNumberComenzi();
        double reallzaretarget = 0;
        for (int i = 0; i < _rsSarcini.results.size(); i++) {
            // Only rows with a positive order id are counted. Status 1 adds to ratate, 2 to
            // intarzieri, 3 to atinse, 4 to neatinse and 5 to maidevreme; any other status is
            // skipped.
            if (_rsSarcini.results.get(i).getComandaId() > 0) {
                statusID = _rsSarcini.results.get(i).statusID;
                if (statusID == 1)
                    ratate += 1;
                else if (statusID == 2)
                    intarzieri += 1;
                else if (statusID == 3)
                    atinse += 1;
                else if (statusID == 4)
                    neatinse += 1;
                else if (statusID == 5)
                    maidevreme += 1;
            }
        }
        // 100 minus the percentage of ratate plus neatinse in total_rute; for total 20, ratate 2
        // and neatinse 3, this gives 100 - 500 / 20 = 75.0, shown as "75.0 %". With no orders it
        // stays 0.
        if (total_rute > 0)
            reallzaretarget = 100 - (double) ((ratate + neatinse) * 100) / total_rute;

        TextView txt_total_rute = findViewById(R.id.txt_total_rute);
        TextView txt_rute_atinse = findViewById(R.id.txt_rute_atinse);
        TextView txt_rute_intarzieri = findViewById(R.id.txt_rute_intarzieri);
        TextView txt_rute_neatinse = findViewById(R.id.txt_rute_neatinse);
        TextView txt_rute_maidevreme = findViewById(R.id.txt_rute_maidevreme);
        TextView txt_rute_ratate = findViewById(R.id.txt_rute_ratate);
        TextView txt_rute_percent_target = findViewById(R.id.txt_rute_percent_target);

        txt_total_rute.setText(String.format(Locale.getDefault(), "%d", total_rute));
        txt_rute_atinse.setText(String.format(Locale.getDefault(), "%d", atinse));
        txt_rute_intarzieri.setText(String.format(Locale.getDefault(), "%d", intarzieri));
        txt_rute_neatinse.setText(String.format(Locale.getDefault(), "%d", neatinse));
        txt_rute_maidevreme.setText(String.format(Locale.getDefault(), "%d", maidevreme));
        txt_rute_ratate.setText(String.format(Locale.getDefault(), "%d", ratate));
        // "%%" prints a literal percent sign after the one-decimal value.
        txt_rute_percent_target.setText(String.format(Locale.getDefault(), "%1$.1f %%", reallzaretarget));
    }
    
    /**
     * Set localized texts.
     */
    private void setTextViewLanguage(int txtTextViewID, int strResourceID) {
        ((TextView)findViewById(txtTextViewID)).setText(Language.getString(this, strResourceID));
    }
    
    /**
     * Fills the labels with localized strings through Language.getString, then resets the title to
     * its form without a count until processFinishSarcini sets one.
     */
    @SuppressLint("SetTextI18n")
    private void setLanguage() {
        // title
        setTextViewLanguage(R.id.rotes_txt_title, R.string.title_txt_2);
        setTextViewLanguage(R.id.atinse, R.string.atinse);
        setTextViewLanguage(R.id.totallocatii, R.string.totallocatii);
        setTextViewLanguage(R.id.totallivrari, R.string.totallivrari);
        setTextViewLanguage(R.id.maidevreme, R.string.maidevreme);
        setTextViewLanguage(R.id.intarzieri, R.string.intarzieri);
        setTextViewLanguage(R.id.neatinse, R.string.neatinse);
        setTextViewLanguage(R.id.ratate, R.string.ratate);
        setTextViewLanguage(R.id.reallzaretarget, R.string.reallzaretarget);
        setTextViewLanguage(R.id.txt_refresh, R.string.More);
        setTextViewLanguage(R.id.txt_filter, R.string.filter);

        // no of routes
        setNoOfRoutesTitle(0);
    }
    
    /**
     * A positive count is inserted into the format resource; 0 or less shows the plain title.
     */
    private void setNoOfRoutesTitle(int noOfRoutes) {
        TextView title = findViewById(R.id.title_todays_routes);
        if (noOfRoutes > 0) {
            String format = Language.getString(this, R.string.title_todays_routes_format);
            String strVal = String.format(format, noOfRoutes);
            title.setText(strVal);
        } else {
            title.setText(Language.getString(this, R.string.title_todays_routes));
        }
    }

    /**
     * Shows the order count from _rsSarcini.getNumberComenzi in the deliveries total.
     */
    private void setNoOfDeliveries(int noOfDeliveries)
    {
        TextView value = findViewById(R.id.txt_total_livrari);
        value.setText(String.format(Locale.getDefault(), "%d", noOfDeliveries));
    }

    /**
     * Called when the async task finishes the sarcini request
     */
    @Override
    protected void processFinishSarcini () {
        // The filter is set before the list, so the adapter holds both when notifyDataSetChanged
        // redraws; the title then takes the adapter's count.
        _adapter.setFilter(_filterAWB);
        _adapter.setListItems(_rsSarcini.getResultsSorted(_preferences.get_order_desc()));
        _adapter.notifyDataSetChanged();
        setNoOfRoutesTitle(_adapter.getCountComenzi());

        // Rerouting visibility, stats, the delivery total and the counters are refreshed from the
        // same new results.
        setupReroutingVisibility(_rsSarcini.getReroutingVisibility());
        _adapterStats.setSarcini(_rsSarcini.results);
        _adapterStats.notifyDataSetChanged();

        setNoOfDeliveries(_rsSarcini.getNumberComenzi());
        setTxtValues();

        if (_rsSarcini.results != null && _rsSarcini.hasResults()) {
            // default selection
            _lastPosClicked = 0;
            Log.e("punctDeAtinsIdSelectat",""+_punctDeAtinsIdSelectat);
            // A preselect id from the intent replaces row 0 when the adapter finds it within
            // range. It is then reset to 0, so later reloads, such as after a date change, start
            // at the first row.
            if (_punctDeAtinsIdSelectat > 0) {
                int _posPunctAtins = _adapter.getPositionByPunctDeAtinsId(_punctDeAtinsIdSelectat);
                if (_posPunctAtins >= 0 && _posPunctAtins < _rsSarcini.results.size()) {
                    _lastPosClicked = _posPunctAtins;
                }
                _punctDeAtinsIdSelectat = 0;
            }
            // requestFocusFromTouch takes the list out of touch mode, so setSelection gives a
            // selected row view that can be highlighted and the first marker is drawn for that
            // row.
            _listView.requestFocusFromTouch();
            _listView.setSelection(_lastPosClicked);
            if (_listView.getSelectedView() != null) {
                // Mark Current Selected and Mark Previous UnSelected
                _listView.getSelectedView().setSelected(true);
            }

            // default selection map
            setMapData(_adapter.getItem(_lastPosClicked), true, false);
        } else {
            // clear the map
            if (_map != null)
                _map.clear();
        }
    }

    /**
     * Called when the async task finishes the geocode request.
     * @param result The server result.
     */
    @Override
    protected void processFinishGeocode(String result) {
        // Parses the geocoding reply as XML. When it holds nonzero coordinates they are applied to
        // the selected task; otherwise the parsed address parts are shown as a message. Any
        // parsing or processing error goes to Utils.handleException.
        try {
            double latitudine;
            double longitudine;
            String adresa = "";
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Rejecting DOCTYPE declarations blocks external entity resolution. A parser without
            // this feature throws ParserConfigurationException, which is ignored, and parsing goes
            // on.
            try {
                // no DOCTYPE, so no external entities
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(result)));
            doc.getDocumentElement().normalize();
            // Only the first Address element is used; its Latitude, Longitude and Address child
            // values are read through Utils.getElementValue.
            NodeList nList = doc.getElementsByTagName("Address");
            // nList is not null if address was found
            if (nList != null && nList.getLength() > 0) {
                Node nNode = nList.item(0);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    Log.e("LAT", Utils.getElementValue("Latitude", eElement));
                    Log.e("LNG", Utils.getElementValue("Longitude", eElement));
                    Log.e("ADR", Utils.getElementValue("Address", eElement));
                    latitudine = Utils.stringToDouble(Utils.getElementValue("Latitude", eElement));
                    longitudine = Utils.stringToDouble(Utils.getElementValue("Longitude", eElement));
                    adresa = Utils.getElementValue("Address", eElement);
                } else {
                    latitudine = 0.0;
                    longitudine = 0.0;
                }
            } else {
                latitudine = 0.0;
                longitudine = 0.0;
            }

            // address used in service
            String adresaClient = "";
            // The typed text becomes the client address and the fallback location address below.
            if (_txtAddressGeocoding != null)
                adresaClient = _txtAddressGeocoding.getText().toString();

            // A coordinate of exactly 0.0 on either axis counts as no result and leads to the
            // parsed-address message instead.
            if (latitudine != 0.0 && longitudine != 0.0) {
                Sarcina item = _adapter.getItem(_lastPosClicked);
                if (item != null) {
                    // update latitude/longitude
                    item.latitudine = latitudine;
                    item.longitudine = longitudine;
                    // The location address takes the geocoded address, or the typed text when the
                    // reply has none. These changes stay in memory until onClickSaving sends them.
                    if (!Utils.isNullOrEmpty(adresa))
                        item.adresaLocatie = adresa;
                    else
                        item.adresaLocatie = adresaClient;
                    // address request
                    item.adresaClient = adresaClient;

                    setMapData(item, true, true);
                }
            } else {
                // show the parsed address
                nList = doc.getElementsByTagName("AddressParsed");
                if (nList != null && nList.getLength() > 0) {
                    // Each child of the first AddressParsed element becomes a "name: text" line of
                    // the message.
                    NodeList childNode = nList.item(0).getChildNodes();
                    String msgParsed = "";
                    for (int i = 0; i < childNode.getLength(); i++) {
                        msgParsed += childNode.item(i).getNodeName() + ": " + childNode.item(i).getTextContent() + System.lineSeparator();
                    }
                    Utils.showMessage(getApplicationContext(), msgParsed);
                }
            }
        }  catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    @Override
    protected void processFinishCliUpd(String result) {
        // The selected row is repainted only when it is on screen. getChildAt takes an index among
        // visible children, so row 12 with row 9 first visible is child 3. For an off-screen row
        // the view is null and only the marker is updated.
        Sarcina item = _adapter.getItem(_lastPosClicked);
        if (item != null) {
            View view = _listView.getChildAt(_lastPosClicked - _listView.getFirstVisiblePosition());
            if (view != null) {
                TextView adresa = view.findViewById(R.id.adresa);
                TextView adresaPoi = view.findViewById(R.id.ADRESAPOI);
                // The location address goes into ADRESAPOI; the adresa text turns red for a task
                // without a valid location and white otherwise.
                if (adresa != null && adresaPoi != null) {
                    // text value from server
                    adresaPoi.setText(item.adresaLocatie);
                    // mark the color
                    if (!item.validLocation())
                        adresa.setTextColor(Color.parseColor("#FF0000"));
                    else
                        adresa.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
            // update the marker
            setMapData(item, true, false);
        }
    }
}
