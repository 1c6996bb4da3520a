/*
 * Runs a screen for either one route stop or one client. For a stop it picks a new status, and
 * when the stop's order has a document it also edits that document's article lines, takes barcode
 * scans, handles the signature and opens the signed PDF. For a client it saves the current GPS fix
 * as the client's coordinates. setupActivityControls decides the mode once from the intent extras,
 * and isClient() then picks the branch everywhere else. The map and location callbacks keep a red
 * target marker, a blue position marker, the reverse-geocoded address and the distance up to date.
 * Every network call is an inner AsyncTask that hands its raw text to processFinish with a call
 * index, and processFinish parses it into the shared response fields and refreshes the views.
 */
package ro.renrerex.fmmobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.android.gms.common.api.CommonStatusCodes;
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

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ro.renrerex.fmmobile.models.Articol;
import ro.renrerex.fmmobile.models.ArticoleRQ;
import ro.renrerex.fmmobile.models.ArticoleRS;
import ro.renrerex.fmmobile.models.Client;
import ro.renrerex.fmmobile.models.ClientiRS;
import ro.renrerex.fmmobile.models.Sarcina;
import ro.renrerex.fmmobile.models.SearchRS;
import ro.renrerex.fmmobile.models.Semnatura;
import ro.renrerex.fmmobile.models.SemnaturiRS;
import ro.renrerex.fmmobile.models.StatusRS;
import ro.renrerex.fmmobile.models.TipArticol;
import ro.renrerex.fmmobile.models.TipArticoleRS;

/**
 * Implements AsyncResponse so that each inner task can pass its result to processFinish, and
 * OnMapReadyCallback so the map fragment calls onMapReady once the map can be drawn on.
 */
public class StatsActivity extends RouteBaseActivity implements AsyncResponse, OnMapReadyCallback {
    public static final String TAG = "StatsActivity";
    /**
     * The status key is tested before the client key in setupActivityControls, so if both extras
     * are present the screen runs in stop mode and the Client extra is ignored.
     */
    public static final String EXTRA_UPDATE_STATUS = "sarcina_update_status";
    public static final String EXTRA_UPDATE_CLIENT = "client_update_location";
    /**
     * Coordinates passed by the caller seed _lastLocation in onCreate, so the blue marker and
     * distance can show before the first live fix arrives.
     */
    public static final String EXTRA_LAST_LAT = "last_lat";
    public static final String EXTRA_LAST_LON = "last_lon";
    /**
     * Values of the "fromActivity" extra: 0 sends the user back to RouteActivity after a status
     * change, and any other value sends them to RouteMapActivity.
     */
    public static final int FROM_ROUTE_ACTIVITY = 0;
    public static final int FROM_MAP_ACTIVITY = 1;

    /**
     * Each task below passes its own fixed index to processFinish, which switches on it to pick
     * the parser. A new task must get a value that differs from every other index tested there.
     */
    protected final int CALL_INDEX_GET_CLIENT = 11;
    protected final int CALL_INDEX_GET_ARTICLES = 12;
    protected final int CALL_INDEX_GET_ARTICLES_TYPES = 13;
    protected final int CALL_INDEX_GET_ARTICLES_UPDATE = 14;
    protected final int CALL_INDEX_GET_SIGN = 15;
    protected final int CALL_INDEX_DEL_SIGN = 16;
    protected final int CALL_INDEX_GET_SIGN_DOC = 17;
    /**
     * Downloaded signed PDFs go into this subfolder of the app's external files directory, named
     * from the prefix, the order id and the current time, e.g. order 42 gives
     * "sign42_<milliseconds>.pdf".
     */
    private final String FOLDER_SEMNATURI = "Semnaturi";
    private final String FILE_SEMNATURA = "sign";
    /**
     * _redMarker marks the target (stop or client) and _blueMarker marks the device position. Each
     * paint method removes its marker before adding a new one, so the map never shows two of
     * either kind.
     */
    private Marker _blueMarker;
    private Marker _redMarker;
    private Sarcina _sarcina;
    private Client _client;
    private StatsArrayAdapter _adapterStats;
    private ArticlesAdapter _adapterArticole;
    /**
     * One handle per task type. The runAsyncTask* methods cancel the previous task of the same
     * type before starting a new one, so only the latest request of each kind can reach
     * processFinish.
     */
    private ClientAsyncTask _asyncTaskClient = null;
    private ArticlesAsyncTask _asyncTaskArticles = null;
    private ArticleTypesAsyncTask _asyncTaskArticleTypes = null;
    private ArticlesUpdateAsyncTask _asyncTaskArticlesUpdate = null;
    private SignsAsyncTask _asyncTaskSigns = null;
    private SignDelAsyncTask _asyncTaskSignDel = null;
    private SignDocAsyncTask _asyncTaskSignDoc = null;
    /**
     * Set only in stop mode from the "fromActivity" extra, defaulting to FROM_ROUTE_ACTIVITY.
     */
    private int _fromActivity;
    /**
     * Assigned on the download task's background thread just before the PDF is written.
     * openFilePDF reads it, so a PDF can only be opened after a download has run.
     */
    private File _folderSemnaturi;
    /**
     * Set to true only by the Yes answer in onDocumentSign. When the signature delete then
     * succeeds and this is still true, SignActivity opens right away to sign again.
     */
    private boolean _resign = false;
    /**
     * These start as empty response objects so the adapters, spinner lists and EAN lookups have
     * something to read before the first server reply.
     */
    private StatusRS _rs = new StatusRS();
    private ArticoleRS _rsArticole = new ArticoleRS();
    private TipArticoleRS _rsTipArticole = new TipArticoleRS();
    /**
     * The current signature of the order, or null when unsigned. While it is non-null, article
     * edits, deletes and scans are refused and the document title opens the PDF.
     */
    private Semnatura _semnatura = null;

    /**
     * True only in client mode. In stop mode _client stays null and _sarcina carries the data
     * instead.
     */
    private boolean isClient() {
        return _client != null;
    }

    /**
     * Loads the layout, asks for the map asynchronously, wires the controls for the chosen mode,
     * then seeds the last known position and either requests location permission or starts
     * location updates. Any exception is passed to Utils.handleException so the screen still
     * opens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);
        try {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_stats);
            if (mapFragment != null)
                mapFragment.getMapAsync(this);

            setupActivityControls();

            if (getIntent().hasExtra(EXTRA_LAST_LAT) && getIntent().hasExtra(EXTRA_LAST_LON)) {
                double lat = getIntent().getDoubleExtra(EXTRA_LAST_LAT, 0.0);
                double lon = getIntent().getDoubleExtra(EXTRA_LAST_LON, 0.0);
                // Only coordinates with both latitude and longitude above zero are kept. A pair
                // such as (0.0, 0.0), the getDoubleExtra default, or any point with a negative
                // value leaves _lastLocation unchanged.
                if (lat > 0 && lon > 0) {
                    _lastLocation = new Location("");
                    _lastLocation.setLatitude(lat);
                    _lastLocation.setLongitude(lon);
                }
            }
            // Without fine location permission this only asks for it, and no location updates
            // start here. With permission granted, updates begin at once.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            else
                requestLastLocation(true);

        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Reads the Sarcina or Client extra and sets up the matching views. Stop mode shows the status
     * list and, when the order has a document, the document section. Client mode hides the status
     * list and shows a save button. Titles, the target address button and the current location
     * button are filled in for both modes.
     */
    private void setupActivityControls() {
        String txt = "";
        ListView listStats = findViewById(R.id.listStats);
        Button btnSave = findViewById(R.id.btnClientSave);
        if (getIntent().hasExtra(EXTRA_UPDATE_STATUS)) {
            _sarcina = (Sarcina) getIntent().getSerializableExtra(EXTRA_UPDATE_STATUS);
            // A stop is only loaded when its punctDeAtinsID is positive. Otherwise _sarcina stays
            // set but no status list or document section is prepared.
            if (_sarcina != null && _sarcina.punctDeAtinsID > 0) {
                _dateCrt = _sarcina.dataSosireProgramata;
                long sarcinaID = _sarcina.punctDeAtinsID;
                int selectedID = _sarcina.getStatusPunctDeAtinsID();
                _fromActivity = getIntent().getIntExtra("fromActivity", FROM_ROUTE_ACTIVITY);
                // The adapter starts from the active statuses of whatever _rs holds (an empty
                // response at this point) and gets the real list either from the cache just below
                // or from processFinish.
                listStats.setAdapter(_adapterStats = new StatsArrayAdapter(this, _rs.getStatusuriActive(),
                        sarcinaID, selectedID, _sarcina.hasRelatives));
                // The status list is fetched from the server only when the stored copy in
                // preferences is empty. Otherwise the cached StatusRS is shown without a network
                // call.
                if (Utils.isNullOrEmpty(_preferences.get_statusuri(""))) {
                    runAsyncTaskStatusuri(_preferences.get_comp_id(), _myToken);
                } else {
                    _rs = _preferences.get_StatusRS();
                    _adapterStats.setListItems(_rs.results);
                    _adapterStats.notifyDataSetChanged();
                }

                // orders documents
                if (_sarcina.hasDocument()) {
                    LinearLayout layoutDoc = findViewById(R.id.layout_document);
                    layoutDoc.setVisibility(View.VISIBLE);
                    Button btnDocument = findViewById(R.id.btnDocumentTitle);
                    btnDocument.setText(_sarcina.getDocumentTitle());
                    // The title button opens the PDF only when the order is signed, and does
                    // nothing while _semnatura is null.
                    btnDocument.setOnClickListener(v -> {
                        if (null != _semnatura) {
                            runAsyncTaskSignDoc(_sarcina.comandaId);
                        }
                    });

                    // The article list and its adapter must exist before the fetch, because
                    // processFinish writes the results straight into _adapterArticole.
                    setupListViewArticles();
                    runAsyncTaskArticles(_sarcina.comandaId);
                    runAsyncTaskArticleTypes();

                }

                // Stop mode hides the coordinate save button; a status is chosen from the list
                // instead.
                if (btnSave != null) {
                    btnSave.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (getIntent().hasExtra(EXTRA_UPDATE_CLIENT)) {
                _client = (Client) getIntent().getSerializableExtra(EXTRA_UPDATE_CLIENT);
                if (_client != null) {
                    if (listStats != null) {
                        listStats.setVisibility(View.INVISIBLE);
                    }
                    if (btnSave != null) {
                        btnSave.setVisibility(View.VISIBLE);
                        btnSave.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Saving needs a location fix, and a tap before the first fix does
                                // nothing. The reverse-geocoded _foundAddress replaces the
                                // client's stored address when one was found.
                                if (_lastLocation != null) {
                                    String address = _client.adresa;
                                    if (!Utils.isNullOrEmpty(_foundAddress))
                                        address = _foundAddress;
                                    runAsyncTaskCliUpd(_client.punctInteresId, _lastLocation.getLatitude(), _lastLocation.getLongitude(), address, _client.clientId);
                                }
                            }
                        });
                    }
                }
            }
        }

        // Title text: in client mode the client's description goes into the ChangeCoordinates
        // format, in stop mode the AWB code goes into ChangeStatusOrder, and it stays empty if
        // neither object is set.
        TextView txtView = findViewById(R.id.stats_txt_title);
        if (txtView != null) {
            if (isClient())
                txt = String.format(getString(R.string.ChangeCoordinates), _client.descriere);
            else if (_sarcina != null)
                txt = String.format(getString(R.string.ChangeStatusOrder), _sarcina.codAWB);
            txtView.setText(txt);
        }

        txt = getString(isClient() ? R.string.PressSaveCoordinatesButton : R.string.PressNewStatusButton);
        txtView = findViewById(R.id.title_press_button);
        if (txtView != null)
            txtView.setText(txt);

        // In stop mode this needs _sarcina to be non-null, since setClientLocationTexts reads its
        // address.
        setClientLocationTexts();

        Button btn = findViewById(R.id.btnClientAddress);
        if (btn != null) {
            txt = "";
            if (isClient())
                txt = _client.descriere;
            else if (_sarcina != null)
                txt = _sarcina.denumirePOI;
            btn.setText(txt);
            // Repaints the red marker and centres the camera on it while keeping the current zoom,
            // without opening the info window.
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    paintRedMarker(false, true, true);
                }
            });
        }

        btn = findViewById(R.id.btnCurrentLocation);
        if (btn != null) {
            // "?" stands in for the distance until setCurrentLocationTexts can compute it from a
            // known position.
            btn.setText(String.format(getString(R.string.CurrentLocationM), "?"));
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Re-requests location updates only when permission is already granted;
                    // otherwise the tap does nothing.
                    if (isAccessFineLocationGranted())
                        requestLastLocation(true);
                }
            });
        }
    }

    /**
     * Calls finish() after the default back handling, so the activity is closed on back.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public void onBack(View v) {
        finish();
    }

    /**
     * Reloads the signature state on every return to the foreground, e.g. after SignActivity
     * closes, so the sign button and title styling match the server. In client mode it does
     * nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (!isClient() && _sarcina.hasDocument())
                runAsyncTaskSigns(_sarcina.comandaId);
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * In client mode this reloads the client. In stop mode it always refetches the statuses
     * (skipping the cache) and, for orders with a document, also the articles, article types and
     * signature.
     */
    @Override
    public void onRefresh(View v) {
        if (isClient()) {
            runAsyncTaskClient(_client.clientId);
        } else {
            runAsyncTaskStatusuri(_preferences.get_comp_id(), _myToken);
            if (_sarcina != null && _sarcina.hasDocument()) {
                runAsyncTaskArticles(_sarcina.comandaId);
                runAsyncTaskArticleTypes();
                runAsyncTaskSigns(_sarcina.comandaId);
            }
        }
    }

    /**
     * Binds the article adapter to the current results, adds a header row and an empty-list view,
     * and attaches a two-item swipe menu whose actions open the edit or delete dialogs.
     */
    private void setupListViewArticles() {
        _adapterArticole = new ArticlesAdapter(this, _rsArticole.results);
        SwipeMenuListView listView = findViewById(R.id.listArticles);
        listView.setAdapter(_adapterArticole);
        listView.setEmptyView(findViewById(R.id.emptyListArticles));

        ViewGroup headerView = (ViewGroup) getLayoutInflater()
                .inflate(R.layout.article_list_header, listView, false);
        listView.addHeaderView(headerView);

        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create an action that will be showed on swiping an item in the list
                // set item background
                // set item width

                SwipeMenuItem editItem = new SwipeMenuItem(
                        getApplicationContext());
                editItem.setBackground(R.color.colorBgNotifications);
                editItem.setWidth(200);
                editItem.setTitle(Language.getString(StatsActivity.this, R.string.edit));
                editItem.setTitleSize(12);
                editItem.setTitleColor(Color.WHITE);
                editItem.setIcon(R.drawable.ic_action_edit);
                // add to menu
                menu.addMenuItem(editItem);

                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(R.color.colorBgNotifications);
                deleteItem.setWidth(200);
                deleteItem.setTitle(Language.getString(StatsActivity.this, R.string.delete));
                deleteItem.setTitleSize(12);
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setIcon(R.drawable.ic_action_remove);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        listView.setMenuCreator(creator);

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index follows the order in which the creator added the items: 0 is edit and 1 is
                // delete. Both dialogs refuse to act while the document is signed.
                final Articol articol = _adapterArticole.getItem(position);
                switch (index) {
                    case 0:
                        editDocumentDialog(articol);
                        break;
                    case 1:
                        deleteDocumentDialog(articol);
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });
    }

    /**
     * Stores the map, enables zoom controls and paints the target marker, centring on it. Tapping
     * any marker's info window passes the marker's snippet to startMaps, because the snippets hold
     * map URLs.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        _map = googleMap;
        if (_map != null) {
            _map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            _map.getUiSettings().setZoomControlsEnabled(true);

            paintRedMarker(false, true, true);
            _map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    String uri = marker.getSnippet();
                    if (!Utils.isNullOrEmpty(uri)) {
                        startMaps(uri);
                    }
                }
            });
        }
    }

    /**
     * Picks the client or stop version from the mode, so callers need not check isClient().
     */
    private void paintRedMarker(boolean showInfoWindow, boolean moveCameraToLocation, boolean keepCurrentZoom) {
        if (isClient())
            paintRedMarkerClient(showInfoWindow, moveCameraToLocation, keepCurrentZoom);
        else
            paintRedMarkerSarcina(showInfoWindow, moveCameraToLocation, keepCurrentZoom);
    }

    /**
     * Redraws the stop's red marker. Its snippet is a map URL built from the URLGoogleMaps format
     * with the coordinates, and its tag is the stop's punctDeAtinsID. The old marker is removed
     * first, even when nothing new can be drawn.
     */
    private void paintRedMarkerSarcina(boolean showInfoWindow, boolean moveCameraToLocation, boolean keepCurrentZoom) {
        try {
            if (_redMarker != null) {
                _redMarker.remove();
            }
            // Returns with no marker when the map is not ready, no stop is loaded or the stop's
            // location is not valid.
            if (_map == null || _sarcina == null || !_sarcina.validLocation())
                return;
            // Coordinates are formatted to 6 decimals and any comma is swapped for a dot, so
            // "44,426767" becomes "44.426767" and the URL holds a plain decimal number whatever
            // the device locale.
            _redMarker = _map.addMarker(new MarkerOptions().position(_sarcina.getLocation())
                    .title(_sarcina.denumirePOI)
                    .snippet(String.format(getString(R.string.URLGoogleMaps),
                            Utils.doubleToString(_sarcina.latitudine, 6).replace(",", "."),
                            Utils.doubleToString(_sarcina.longitudine, 6).replace(",", ".")))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
            _redMarker.setTag(_sarcina.punctDeAtinsID);

            if (showInfoWindow) {
                _redMarker.showInfoWindow();
            }
            if (moveCameraToLocation) {
                moveCameraToLocation(_sarcina.getLocation(), keepCurrentZoom);
            }
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Same as the stop version but for the client: the title is the client's description and the
     * tag is clientId. It is also called after the client reload and client update replies, with
     * the info window shown.
     */
    private void paintRedMarkerClient(boolean showInfoWindow, boolean moveCameraToLocation, boolean keepCurrentZoom) {
        try {
            if (_redMarker != null) {
                _redMarker.remove();
            }
            if (_map == null || !isClient() || !_client.validLocation())
                return;
            _redMarker = _map.addMarker(new MarkerOptions().position(_client.getLocation())
                    .title(_client.descriere)
                    .snippet(String.format(getString(R.string.URLGoogleMaps),
                            Utils.doubleToString(_client.latitudine, 6).replace(",", "."),
                            Utils.doubleToString(_client.longitudine, 6).replace(",", ".")))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
            _redMarker.setTag(_client.clientId);

            if (showInfoWindow) {
                _redMarker.showInfoWindow();
            }
            if (moveCameraToLocation) {
                moveCameraToLocation(_client.getLocation(), keepCurrentZoom);
            }
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Draws the device position from _lastLocation as an azure marker titled MyLocation, with a
     * map URL snippet and tag 0. Nothing is drawn before a position exists.
     */
    private void paintBlueMarker(boolean showInfoWindow, boolean moveCameraToLocation, boolean keepCurrentZoom) {
        try {
            if (_blueMarker != null) {
                _blueMarker.remove();
            }
            if (_map == null || _lastLocation == null)
                return;
            LatLng loc = new LatLng(_lastLocation.getLatitude(), _lastLocation.getLongitude());
            _blueMarker = _map.addMarker(new MarkerOptions().position(loc)
                    .title(Language.getString(this, R.string.MyLocation))
                    .snippet(String.format(getString(R.string.URLGoogleMaps),
                            Utils.doubleToString(_lastLocation.getLatitude(), 6).replace(",", "."),
                            Utils.doubleToString(_lastLocation.getLongitude(), 6).replace(",", ".")))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
            _blueMarker.setTag(0);

            if (showInfoWindow) {
                _blueMarker.showInfoWindow();
            }
            if (moveCameraToLocation) {
                moveCameraToLocation(loc, keepCurrentZoom);
            }
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Without keepCurrentZoom the camera jumps to zoom 10 on the point and then animates to zoom
     * 16 over 300 ms. With it, the camera re-centres at the current zoom level, so a zoom the user
     * chose is kept.
     */
    private void moveCameraToLocation(LatLng loc, boolean keepCurrentZoom) {
        try {
            if (!keepCurrentZoom) {
                _map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.latitude, loc.longitude), 10.0f));
                _map.animateCamera(CameraUpdateFactory.zoomTo(16), 300, null);
            } else {
                float currZoom = _map.getCameraPosition().zoom;
                _map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.latitude, loc.longitude), currZoom));
            }
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Paints whatever position is already known, then asks the fused location client for a short
     * burst of high-accuracy fixes. Each fix may replace _lastLocation, start reverse geocoding
     * and move the camera, and in stop mode the position is passed to the status adapter.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void requestLastLocation(boolean showMarkers) {
        Log.e("StatsActivity", "start process: " + new Date().toString());
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission
                .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            paintBlueMarker(false, true, true);

            // One fix every 2.5 s (no faster than every 2 s) and at most 8 fixes, so each call
            // gives roughly 20 seconds of tracking before updates stop by themselves.
            LocationRequest locationRequest = new LocationRequest().
                    setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(2500)
                    .setFastestInterval(2000)
                    .setNumUpdates(8);
            LocationCallback locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResults) {
                    Location loc = locationResults.getLastLocation();

                    Log.e("StatsActivity", "location found: " + new Date().toString() + " -> " + loc.toString());

                    // A new fix replaces the old one when there is no position yet, when no
                    // address has been found, or when it lies more than 10 m away. A 12 m move
                    // triggers a new geocode and a 5 m drift is ignored, which limits geocoding
                    // calls.
                    boolean updateLoc = false;
                    if (_lastLocation == null || Utils.isNullOrEmpty(_foundAddress)) {
                        updateLoc = true;
                    } else {
                        float[] results = new float[2];
                        Location.distanceBetween(_lastLocation.getLatitude(), _lastLocation.getLongitude(), loc.getLatitude(), loc.getLongitude(), results);
                        updateLoc = results[0] > 10;
                    }
                    if (updateLoc) {
                        Log.e("StatsActivity", "update location: " + new Date().toString() + " -> " + loc.toString());
                        _lastLocation = loc;
                        runAsyncTaskGeocodeReverse(_lastLocation.getLatitude(), _lastLocation.getLongitude(), _preferences.get_activity());
                        // The camera moves to the new position at the default zoom (16) rather
                        // than the current one.
                        paintBlueMarker(false, true, false);
                    }
                    // The status adapter gets the position on every fix, even when _lastLocation
                    // was not replaced.
                    if (!isClient()) {
                        _adapterStats.setLocation(_lastLocation);
                    }
                    Log.e("StatsActivity", "end process: " + new Date().toString());
                }
            };

            Log.e("StatsActivity", "request location" + new Date().toString());
            // Callbacks run on the calling thread's looper. requireNonNull fails at once if the
            // method is called from a thread without one, instead of passing null to the location
            // client.
            _fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Objects.requireNonNull(Looper.myLooper()));
        }
    }

    /**
     * Reloads one client by id; ids of zero or less are ignored. The request sends the company,
     * user, access token and language, and the reply comes back under CALL_INDEX_GET_CLIENT.
     */
    private void runAsyncTaskClient(int clientId) {
        if (clientId <= 0)
            return;

        if (_asyncTaskClient != null) {
            _asyncTaskClient.cancel(true);
            _asyncTaskClient = null;
        }

        _asyncTaskClient = new ClientAsyncTask();
        _asyncTaskClient.delegate = this;
        _asyncTaskClient.execute("" + _preferences.get_comp_id(), _preferences.get_user_id(""), _preferences.get_access_token(""), _myLang, "" + clientId);
    }

    /**
     * Fetches the article lines of an order. Ids of zero or less are ignored.
     */
    private void runAsyncTaskArticles(Long comandaId) {
        if (comandaId <= 0)
            return;

        if (_asyncTaskArticles != null) {
            _asyncTaskArticles.cancel(true);
            _asyncTaskArticles = null;
        }

        _asyncTaskArticles = new ArticlesAsyncTask();
        _asyncTaskArticles.delegate = this;
        _asyncTaskArticles.execute("" + _preferences.get_comp_id(), _preferences.get_user_id(""), _preferences.get_access_token(""), "" + comandaId);
    }

    /**
     * Posts a serialized ArticoleRQ. The reply is parsed like a normal article fetch and refreshes
     * the list, then a "document saved" toast is shown.
     */
    private void runAsyncTaskArticlesUpdate(ArticoleRQ request) {
        if (_asyncTaskArticlesUpdate != null) {
            _asyncTaskArticlesUpdate.cancel(true);
            _asyncTaskArticlesUpdate = null;
        }

        _asyncTaskArticlesUpdate = new ArticlesUpdateAsyncTask(request);
        _asyncTaskArticlesUpdate.delegate = this;
        _asyncTaskArticlesUpdate.execute(_myToken);
    }

    /**
     * Fetches the article types that drive the edit dialog spinner and the EAN mask lookup for
     * scanned codes.
     */
    private void runAsyncTaskArticleTypes() {
        if (_asyncTaskArticleTypes != null) {
            _asyncTaskArticleTypes.cancel(true);
            _asyncTaskArticleTypes = null;
        }

        _asyncTaskArticleTypes = new ArticleTypesAsyncTask();
        _asyncTaskArticleTypes.delegate = this;
        _asyncTaskArticleTypes.execute("" + _preferences.get_comp_id(), _preferences.get_user_id(""), _preferences.get_access_token(""), _myLang);
    }

    /**
     * Starts reverse geocoding of a position. Coordinates are formatted to 6 decimals with dot
     * separators, the same as in the marker URLs. The parsed reply arrives in processFinishGeocode
     * through the CALL_INDEX_GEOCODING branch.
     */
    private void runAsyncTaskGeocodeReverse(double latitude, double longitude, int activityId) {
        if (_asyncTaskGeocode != null) {
            _asyncTaskGeocode.cancel(true);
            _asyncTaskGeocode = null;
        }

        _asyncTaskGeocode = new RoutesGeocodingAsyncTask(this, CALL_INDEX_GEOCODING, true);
        _asyncTaskGeocode.delegate = this;
        _asyncTaskGeocode.execute("" + activityId,
                "" + _preferences.get_comp_id(),
                _preferences.get_user_name(""),
                _preferences.get_user_pass(""),
                "",
                Utils.doubleToString(latitude, 6).replace(",", "."),
                Utils.doubleToString(longitude, 6).replace(",", "."));
    }

    /**
     * Fetches the order's signature. The reply sets _semnatura and restyles the sign controls.
     */
    private void runAsyncTaskSigns(long comandaId) {
        if (_asyncTaskSigns != null) {
            _asyncTaskSigns.cancel(true);
            _asyncTaskSigns = null;
        }

        _asyncTaskSigns = new SignsAsyncTask();
        _asyncTaskSigns.delegate = this;
        _asyncTaskSigns.execute("" + comandaId);
    }

    /**
     * Deletes a signature by id. A successful reply clears _semnatura and may start re-signing,
     * depending on _resign.
     */
    private void runAsyncTaskSignDel(long semnaturaId) {
        if (_asyncTaskSignDel != null) {
            _asyncTaskSignDel.cancel(true);
            _asyncTaskSignDel = null;
        }

        _asyncTaskSignDel = new SignDelAsyncTask();
        _asyncTaskSignDel.delegate = this;
        _asyncTaskSignDel.execute("" + semnaturaId);
    }

    /**
     * Downloads the signed document as a PDF into the signatures folder and opens it.
     */
    private void runAsyncTaskSignDoc(long comandaId) {
        if (_asyncTaskSignDoc != null) {
            _asyncTaskSignDoc.cancel(true);
            _asyncTaskSignDoc = null;
        }

        _asyncTaskSignDoc = new SignDocAsyncTask();
        _asyncTaskSignDoc.delegate = this;
        // Runs on the thread pool executor rather than the default serial one, so the download
        // does not wait behind the other AsyncTasks started from this screen.
        _asyncTaskSignDoc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + comandaId);
    }

    /**
     * Single entry point for every task result. An empty result (any non-200 reply, or a failed
     * request) becomes an exception at once. Otherwise the call index picks a parser. Each branch
     * rejects a null parse or a reply with succes false, building the message from the reply's
     * errors and warnings. Every failure ends in Utils.handleException, and the shared fields and
     * views are updated only on success.
     */
    @Override
    public void processFinish(String result, int callIndex) {
        try {
            if (Utils.isNullOrEmpty(result))
                throw new Exception("Null or empty response!");

            if (callIndex == CALL_INDEX_STATUSURI) {    // statusuri
                _rs = StatusRS.deserialize(result);
                if (_rs == null)
                    throw new Exception("Error on deserialize response!");
                else if (!_rs.succes) {
                    result = Language.getString(this, R.string.ErrUnexpected) +
                            _rs.getErrors() + _rs.getWarnings();
                    throw new Exception(result);
                }
                _adapterStats.setListItems(_rs.results);
                _adapterStats.notifyDataSetChanged();
                // At this point result still holds the raw reply text, so the cache stores the
                // same JSON that get_StatusRS later reads back in setupActivityControls.
                _preferences.update_statusuri(result);

            } else if (callIndex == CALL_INDEX_GET_CLIENT) {    // client, pt. update location
                ClientiRS clientiRS = ClientiRS.deserialize(result);
                if (clientiRS == null)
                    throw new Exception("Error on deserialize response!");
                else if (!clientiRS.succes || clientiRS.elemente == null || clientiRS.elemente.size() <= 0) {
                    result = Language.getString(this, R.string.ErrUnexpected) +
                            clientiRS.getErrors() + clientiRS.getWarnings();
                    throw new Exception(result);
                }
                _client = clientiRS.elemente.get(0);
                setClientLocationTexts();
                paintRedMarkerClient(true, true, true);

            } else if (callIndex == CALL_INDEX_GET_ARTICLES || callIndex == CALL_INDEX_GET_ARTICLES_UPDATE) {
                _rsArticole = ArticoleRS.deserialize(result);
                if (_rsArticole == null) {
                    throw new Exception("Error on deserialize response!");
                } else if (!_rsArticole.succes) {
                    result = Language.getString(this, R.string.ErrUnexpected) +
                            _rsArticole.getErrors() + _rsArticole.getWarnings();
                    throw new Exception(result);
                } else {
                    _adapterArticole.setListItems(_rsArticole.getResultsForList());
                    _adapterArticole.notifyDataSetChanged();
                    if (callIndex == CALL_INDEX_GET_ARTICLES_UPDATE)
                        Toast.makeText(this, Language.getString(this, R.string.MsgDocumentSaved), Toast.LENGTH_LONG).show();
                }

            } else if (callIndex == CALL_INDEX_GET_ARTICLES_TYPES) {
                // Only stored here; the types are read later by the edit dialog and by the barcode
                // handling in onActivityResult.
                _rsTipArticole = TipArticoleRS.deserialize(result);
                if (_rsTipArticole == null) {
                    throw new Exception("Error on deserialize response!");
                } else if (!_rsTipArticole.succes) {
                    result = Language.getString(this, R.string.ErrUnexpected) +
                            _rsTipArticole.getErrors() + _rsTipArticole.getWarnings();
                    throw new Exception(result);
                }

            } else if (callIndex == CALL_INDEX_GEOCODING) {    // reverse geocoding
                processFinishGeocode(result);

            } else if (callIndex == CALL_INDEX_CLIENT_UPDATE) {    // update client
                ClientiRS clientiRS = ClientiRS.deserialize(result);
                if (clientiRS == null)
                    throw new Exception("Error on deserialize response!");
                else if (!clientiRS.succes || clientiRS.elemente == null || clientiRS.elemente.size() <= 0) {
                    result = Language.getString(this, R.string.ErrUnexpected) +
                            clientiRS.getErrors() + clientiRS.getWarnings();
                    throw new Exception(result);
                }
                Toast.makeText(this, Language.getString(this, R.string.MsgCoordinatesSaved), Toast.LENGTH_LONG).show();
                _client = clientiRS.elemente.get(0);
                setClientLocationTexts();
                paintRedMarkerClient(true, true, true);

            } else if (callIndex == CALL_INDEX_GET_SIGN) {
                SemnaturiRS rs = SemnaturiRS.deserialize(result);
                if (rs == null)
                    throw new Exception("Error on deserialize response!");
                else {
                    // Cleared before the success check, so a failed reply leaves the document
                    // marked unsigned. A successful reply with no results also leaves it unsigned,
                    // and only the first signature returned is kept.
                    _semnatura = null;
                    if (!rs.succes) {
                        result = Language.getString(this, R.string.ErrUnexpected) +
                                rs.getErrors() + rs.getWarnings();
                        throw new Exception(result);
                    } else if (rs.hasResults()) {
                        _semnatura = rs.results.get(0);
                    }

                    setupDocumentSign();
                }

            } else if (callIndex == CALL_INDEX_DEL_SIGN) {
                SemnaturiRS rs = SemnaturiRS.deserialize(result);
                if (rs == null)
                    throw new Exception("Error on deserialize response!");
                else {
                    if (!rs.succes) {
                        result = Language.getString(this, R.string.ErrUnexpected) +
                                rs.getErrors() + rs.getWarnings();
                        throw new Exception(result);
                    } else if (rs.hasResults() && rs.results.get(0).id > 0) {
                        _semnatura = null;
                        setupDocumentSign();
                        if (_resign) {
                            startSignActivity();
                        }
                    }
                }
            } else if (callIndex == CALL_INDEX_GET_SIGN_DOC) {
                // For this index the result is the PDF file name that the download task created
                // inside _folderSemnaturi.
                if (Utils.isNullOrEmpty(result))
                    throw new Exception("Error downloading PDF file!");
                openFilePDF(result);
            } else if (callIndex == CALL_INDEX_STATUS_UPDATE) {    // update status sarcina
                processStatusUpdSarcina(result);
            }
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Parses the status update reply. On success it starts RouteActivity or RouteMapActivity (per
     * _fromActivity) with the scheduled date as yyyy-MM-dd and the stop id as the selected point,
     * then finishes this screen.
     */
    @Override
    protected void processStatusUpdSarcina(String result) {
        try {
            if (Utils.isNullOrEmpty(result))
                throw new Exception("Null or empty response!");
            SearchRS rs = SearchRS.deserialize(result);
            if (rs == null)
                throw new Exception("Error on deserialize response!");
            else if (!rs.succes) {
                result = Language.getString(this, R.string.ErrUnexpected) +
                        rs.getErrors() + rs.getWarnings();
                throw new Exception(result);
            }
            Log.e("success", "OK");
            Intent data = new Intent(this, (_fromActivity == FROM_ROUTE_ACTIVITY) ? RouteActivity.class : RouteMapActivity.class);
            data.putExtra("dateCrt", Utils.dateToString(_dateCrt, "yyyy-MM-dd"));
            data.putExtra("punctDeAtinsIdSelectat", _sarcina.punctDeAtinsID);
            startActivity(data);
            finish();
        } catch (Exception ex) {
            Utils.handleException(ex, this);
        }
    }

    /**
     * Parses the XML reply of reverse geocoding and takes the text of the Address child of the
     * first Address element. If that is empty, getAddress is used for the same position. Only a
     * non-empty address replaces _foundAddress and refreshes the location texts and distance, so a
     * failed lookup keeps the previous address.
     */
    @Override
    protected void processFinishGeocode(String result) {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(result));
            Document doc = dBuilder.parse(is);
            doc.getDocumentElement().normalize();
            String address = "";
            NodeList nList = doc.getElementsByTagName("Address");
            if (nList != null && nList.getLength() > 0) {
                Node nNode = nList.item(0);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    Log.e("LAT", Utils.getElementValue("Latitude", eElement));
                    Log.e("LNG", Utils.getElementValue("Longitude", eElement));
                    Log.e("ADR", Utils.getElementValue("Address", eElement));
                    Utils.stringToDouble(Utils.getElementValue("Latitude", eElement));
                    Utils.stringToDouble(Utils.getElementValue("Longitude", eElement));
                    address = Utils.getElementValue("Address", eElement);
                    Log.e("StatsActivity", "address FM: " + new Date().toString() + " -> " + address);
                }
            }

            if (Utils.isNullOrEmpty(address)) {
                // Depends on _lastLocation, which is always set before a geocode is started from
                // the location callback.
                address = getAddress(_lastLocation.getLatitude(), _lastLocation.getLongitude());
                Log.e("StatsActivity", "address Google: " + new Date().toString() + " -> " + address);
            }

            if (!Utils.isNullOrEmpty(address)) {
                _foundAddress = address;
                setCurrentLocationTexts();
            }
        } catch (Exception ex) {
            Utils.handleException(ex, this);
        }
    }

    /**
     * Opens the add or edit dialog for one article line; a null articol means add. It refuses when
     * the document is signed. The OK button checks that a real type is chosen, fills the article
     * from the form and posts it at once through runAsyncTaskArticlesUpdate.
     */
    private void editDocumentDialog(final Articol articol) {
        if (_semnatura != null) {
            Toast.makeText(this, Language.getString(this, R.string.MsgDocumentSemnat), Toast.LENGTH_SHORT).show();
            return;
        }
        final boolean update = articol != null;
        final Dialog dialog = new Dialog(this);
        if (update)
            dialog.setTitle(Language.getString(this, R.string.EditArticle));
        else
            dialog.setTitle(Language.getString(this, R.string.AddNewArticle));
        dialog.setContentView(R.layout.article_dialog);

        dialog.show();
        Window window = dialog.getWindow();
        if (window == null)
            return;
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Spinner spinArticleTypes = window.findViewById(R.id.spinArticleTypes);
        EditText txtArtEAN = window.findViewById(R.id.txtArtEAN);
        EditText txtArtDes = window.findViewById(R.id.txtArtDes);
        EditText txtArtLiv = window.findViewById(R.id.txtArtLiv);
        EditText txtArtRid = window.findViewById(R.id.txtArtRid);

        // When adding, the spinner list starts with an entry labelled by the "select" text. When
        // editing, that first entry's label is empty and the current type is preselected below.
        final ArrayAdapter<TipArticol> dataAdapter = new ArrayAdapter<TipArticol>(
                this, android.R.layout.simple_spinner_item, _rsTipArticole.getListForSpinner(update ? "" : Language.getString(this, R.string.select)));
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinArticleTypes.setAdapter(dataAdapter);
        if (update) {
            spinArticleTypes.setSelection(_rsTipArticole.indexOfSpinnerById(articol.tipArticolId));
            txtArtEAN.setText(articol.codEAN);
            txtArtDes.setText(articol.denumireArticol);
            txtArtLiv.setText(articol.getCantLivText(0));
            txtArtRid.setText(articol.getCantRidText(0));
        }
        // Picking a type with a non-zero id copies its name into the description field. Picking
        // the first entry of the list leaves the description as it is.
        spinArticleTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                TipArticol tipArt = dataAdapter.getItem(pos);
                if (tipArt != null) {
                    if (update)
                        articol.getTipArticolId();
                    if (tipArt.getId() != 0) {
                        txtArtDes.setText(tipArt.denumire);
                    }
                } else
                    txtArtDes.setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                txtArtDes.setText("");
            }
        });

        Button btnDialogCancel = window.findViewById(R.id.dialogCancel);
        btnDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button btnDialogOK = window.findViewById(R.id.dialogOK);
        btnDialogOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TipArticol tipArt = (TipArticol) spinArticleTypes.getSelectedItem();
                // Rejects no selection or a type whose tipArticolId is zero or negative, which
                // covers the first list entry, and shows the "select" text as a prompt while the
                // dialog stays open.
                if (tipArt == null || tipArt.tipArticolId <= 0) {
                    Toast.makeText(StatsActivity.this, Language.getString(StatsActivity.this, R.string.select), Toast.LENGTH_LONG).show();
                } else {
                    Articol articolEditat;
                    // An edit changes the article object held in _rsArticole in place, so the
                    // local list already shows the new values before the server replies.
                    if (update) {
                        articolEditat = articol;
                        articolEditat.modificat = true;
                    } else {
                        // A new line is tied to the current order, takes the order date and the
                        // next line order number from the loaded articles, and is marked as a
                        // mobile line with an ordered quantity of zero.
                        articolEditat = new Articol();
                        articolEditat.modificat = true;
                        articolEditat.comandaId = _sarcina.comandaId;
                        articolEditat.data = _rsArticole.getDataComanda();
                        articolEditat.tipLinie = (short) Articol.TIP_LINIE_MOBILE;
                        articolEditat.ordin = _rsArticole.getNextOrdin();
                        articolEditat.cantitate = 0d;
                    }
                    articolEditat.tipArticolId = tipArt.tipArticolId;
                    articolEditat.um = tipArt.um;
                    articolEditat.dataOperatiune = new Date();
                    articolEditat.codEAN = txtArtEAN.getText().toString();
                    articolEditat.denumireArticol = txtArtDes.getText().toString();
                    // Delivered and returned quantities come from Utils.stringToDouble on the
                    // typed text.
                    articolEditat.cantitateLivrata = Utils.stringToDouble(txtArtLiv.getText().toString());
                    articolEditat.cantitateRidicata = Utils.stringToDouble(txtArtRid.getText().toString());
                    ArticoleRQ rq = articolEditat.getRQforUpdate(_preferences, _sarcina.comandaId);
                    runAsyncTaskArticlesUpdate(rq);

                    // The dialog closes right after the request starts. Success or failure shows
                    // up later through processFinish.
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Asks for confirmation, then marks the article deleted in place and posts it. It refuses
     * while the document is signed.
     */
    private void deleteDocumentDialog(final Articol articol) {
        if (_semnatura != null) {
            Toast.makeText(StatsActivity.this, Language.getString(StatsActivity.this, R.string.MsgDocumentSemnat), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Language.getString(this, R.string.Document));
        builder.setMessage(Language.getString(this, R.string.confirmDelete));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setPositiveButton(Language.getString(this, R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                articol.sters = true;
                ArticoleRQ rq = articol.getRQforUpdate(_preferences, _sarcina.comandaId);
                runAsyncTaskArticlesUpdate(rq);
            }
        });
        builder.setNegativeButton(Language.getString(this, R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Layout click handler for adding a line: opens the edit dialog in add mode.
     */
    public void onDocumentAdd(View v) {
        editDocumentDialog(null);
    }

    /**
     * After confirmation, posts all loaded article lines as clones in one request keyed by the
     * order id. It also sends the local changes made by scanning, which are otherwise only kept on
     * the device.
     */
    public void onDocumentSave(final View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Language.getString(this, R.string.Document));
        builder.setMessage(Language.getString(this, R.string.confirmSaveDocument));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setPositiveButton(Language.getString(this, R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArticoleRQ rq = new ArticoleRQ();
                rq.companieId = _preferences.get_comp_id();
                rq.companie = _preferences.get_comp_name("");
                rq.user_id = _preferences.get_user_id("");
                rq.user_name = _preferences.get_user_name("");
                rq.query_key = "" + _sarcina.comandaId;

                rq.elemente = new ArrayList<Articol>();
                if (_rsArticole.hasResults()) {
                    for (Articol articol : _rsArticole.results) {
                        rq.elemente.add(articol.getClone(true));
                    }
                }

                runAsyncTaskArticlesUpdate(rq);
            }
        });
        builder.setNegativeButton(Language.getString(this, R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * With no signature it goes straight to SignActivity. With one it asks: Yes deletes the
     * signature and then re-signs, No only deletes it, and Cancel closes the dialog.
     */
    public void onDocumentSign(View v) {
        if (_semnatura != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Language.getString(this, R.string.confirm));
            builder.setMessage(Language.getString(this, R.string.ConfirmResemnare));
            builder.setPositiveButton(Language.getString(this, R.string.Yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    _resign = true;
                    runAsyncTaskSignDel(_semnatura.id);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(Language.getString(this, R.string.No), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    runAsyncTaskSignDel(_semnatura.id);
                    dialog.dismiss();
                }
            });
            builder.setNeutralButton(Language.getString(this, R.string.Cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            // Cleared each time the dialog is built, so a previous Yes cannot cause re-signing
            // after a later No.
            _resign = false;
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            startSignActivity();
        }
    }

    /**
     * Starts SignActivity with the stop, the last coordinates (only when a fix exists), the found
     * address and the current time formatted as yyyy-MM-dd'T'HH:mm:ss under the "data semnatura"
     * key.
     */
    private void startSignActivity() {
        try {
            Intent data = new Intent(this, SignActivity.class);
            data.putExtra("sarcina", _sarcina);
            if (_lastLocation != null) {
                data.putExtra("latitudine", _lastLocation.getLatitude());
                data.putExtra("longitudine", _lastLocation.getLongitude());
            }
            data.putExtra("adresa", _foundAddress);
            data.putExtra("data semnatura", Utils.dateToString(new Date(), "yyyy-MM-dd'T'HH:mm:ss"));
            startActivity(data);
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Styles the document controls from _semnatura: signed gives the "on" text colour and an
     * underlined title; unsigned gives the menu colour and removes the underline bit without
     * touching the other paint flags.
     */
    private void setupDocumentSign() {
        Button btnSign = findViewById(R.id.btnDocumentSign);
        Button btnDocTitle = findViewById(R.id.btnDocumentTitle);
        if (_semnatura != null) {
            btnSign.setTextColor(getResources().getColor(R.color.colorTextButtonOn));
            btnDocTitle.setPaintFlags(btnDocTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            btnSign.setTextColor(getResources().getColor(R.color.colorTextMenu));
            btnDocTitle.setPaintFlags(btnDocTitle.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    /**
     * Opens the downloaded PDF in an external viewer through a FileProvider content URI with read
     * permission granted. The provider authority is the package name plus ".provider", so it has
     * to match the provider declared for the app.
     */
    private void openFilePDF(String fileName) {
        File pdfFile = new File(_folderSemnaturi, fileName);
        try {
            Uri path;
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            path = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", pdfFile);
            pdfIntent.setDataAndType(path, "application/pdf");
            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            Utils.handleException(e, getApplicationContext());
        }
    }

    /**
     * Starts the barcode scanner when camera permission is granted, or asks for it otherwise. It
     * refuses while the document is signed.
     */
    public void onDocumentScan(View v) {
        if (_semnatura != null) {
            Toast.makeText(this, Language.getString(this, R.string.MsgDocumentSemnat), Toast.LENGTH_SHORT).show();
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission
                .CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScannerActivity();
        } else
            requestCameraPermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 9003; every other request code goes to the default handling.
        if (requestCode == 9003) {    // barcode scanner
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    final String ean13 = data.getStringExtra("last result");
                    // A scanned code counts only when it matches an article type's EAN mask;
                    // unmatched codes are ignored without a message.
                    TipArticol _tipArticolScanat = _rsTipArticole.getItemByMascaEAN(ean13);
                    if (_tipArticolScanat != null) {
                        // Repeated scans of one code raise the delivered quantity by one each
                        // time. Three scans of a new code give cantitateLivrata 1, then 2, then 3.
                        Articol articol = _rsArticole.getItemByCodEAN(ean13);
                        if (articol != null) {
                            articol.modificat = true;
                            articol.cantitateLivrata += 1;
                        } else {
                            articol = new Articol();
                            articol.comandaId = _sarcina.comandaId;
                            articol.data = _rsArticole.getDataComanda();
                            articol.tipLinie = (short) Articol.TIP_LINIE_MOBILE;
                            articol.ordin = _rsArticole.getNextOrdin();
                            articol.tipArticolId = _tipArticolScanat.tipArticolId;
                            articol.um = _tipArticolScanat.um;
                            articol.cantitate = 0d;
                            articol.dataOperatiune = new Date();
                            articol.codEAN = ean13;
                            articol.denumireArticol = _tipArticolScanat.denumire;
                            articol.cantitateLivrata = 1d;
                            articol.cantitateRidicata = 0d;
                            _rsArticole.results.add(articol);
                        }
                        // Scans change only the local list. Nothing is sent until the document is
                        // saved through onDocumentSave.
                        _adapterArticole.setListItems(_rsArticole.getResultsForList());
                        _adapterArticole.notifyDataSetChanged();
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the client's delivery address in client mode or the stop's address in stop mode. In
     * stop mode _sarcina must be set.
     */
    private void setClientLocationTexts() {
        TextView txtView = findViewById(R.id.addressClient);
        if (txtView != null)
            txtView.setText((isClient()) ? _client.adresaLivrare : _sarcina.getAdresa());
    }

    /**
     * Shows _foundAddress and resets the distance button to "?". Once a position is known, it
     * writes the distance from the target in whole metres, e.g. 1234.6 m shows as "1235" if
     * floatToString rounds.
     */
    private void setCurrentLocationTexts() {
        TextView txtView = findViewById(R.id.addressLocation);
        txtView.setText(_foundAddress);
        Button btn = findViewById(R.id.btnCurrentLocation);
        btn.setText(String.format(getString(R.string.CurrentLocationM), "?"));
        if (_lastLocation != null) {
            Float distance = 0f;
            if (isClient()) {
                distance = calculateDistance(_client.getLocation());
            } else {
                distance = calculateDistance(_sarcina.getLocation());
            }
            btn.setText(String.format(getString(R.string.CurrentLocationM), Utils.floatToString(distance, 0)));
        }
    }

    /**
     * Returns the distance in metres between the given point and _lastLocation, which must be
     * non-null. Location.distanceBetween puts the distance in results[0].
     */
    private Float calculateDistance(LatLng loc2) {
        float[] results = new float[2];
        Location.distanceBetween(loc2.latitude, loc2.longitude, _lastLocation.getLatitude(), _lastLocation.getLongitude(), results);
        return results[0];
    }

    /**
     * GET clienti for one client. Parameters, in order: company id, user id, access token,
     * language, client id. A wait dialog shows while it runs, and the body goes to processFinish
     * under CALL_INDEX_GET_CLIENT.
     */
    private class ClientAsyncTask extends AsyncTask<String, Void, String> {
        public AsyncResponse delegate = null;
        private ProgressDialog _waitDialog = null;
        private boolean _errInTask = false;
        private String _errMessage = "";

        @Override
        protected void onPreExecute() {
            _errInTask = false;
            _errMessage = "";

            _waitDialog = new ProgressDialog(StatsActivity.this);
            _waitDialog.setTitle(Language.getString(StatsActivity.this, R.string.loading));
            _waitDialog.setMessage(Language.getString(StatsActivity.this, R.string.pleasewaitt));
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = "";
            int responseCode = 0;
            HttpURLConnection urlConnection = null;
            try {
                final String companieId = strings[0];
                final String userId = strings[1];
                // The access token is sent as a Bearer authorization header.
                final String authorization = "Bearer " + strings[2];
                final String lang = strings[3];
                final String clientId = strings[4];
                String url = Utils.getURL("clienti") + "?companieId=" + companieId + "&userId=" + userId + "&lang=" + lang + "&clientId=" + clientId;
                Log.e("URL", url);
                URL urlToRequest = new URL(url);
                urlConnection = (HttpURLConnection) urlToRequest.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Authorization", authorization);
                urlConnection.connect();
                responseCode = urlConnection.getResponseCode();

                // For error statuses (400 and up) getInputStream throws, so those replies land in
                // the IOException branch with an invalid-request message. Lines are joined without
                // separators.
                BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();
                response = sb.toString();
            } catch (MalformedURLException ex) {
                _errInTask = true;
                _errMessage = Language.getString(StatsActivity.this, R.string.ErrInvalidURL);
                Utils.handleException(ex);
            } catch (IOException ex) {
                _errInTask = true;
                _errMessage = Language.getString(StatsActivity.this, R.string.ErrInvalidRequest);
                Utils.handleException(ex);
            } catch (Exception ex) {
                _errInTask = true;
                _errMessage = Language.getString(StatsActivity.this, R.string.ErrUnexpected);
                Utils.handleException(ex);
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            // Anything but a 200 reply becomes an empty string, which processFinish reports as an
            // empty response.
            return (responseCode == 200) ? response : "";
        }

        /**
         * Dismisses the wait dialog, shows any error toast, and then always passes the result on,
         * even an empty one.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                if (_waitDialog != null && _waitDialog.isShowing()) {
                    _waitDialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (_errInTask)
                Toast.makeText(StatsActivity.this, _errMessage, Toast.LENGTH_SHORT).show();
            delegate.processFinish(result, CALL_INDEX_GET_CLIENT);
        }
    }

    /**
     * GET comenzi/articole for one order. Parameters: company id, user id, access token, then the
     * order id, which is sent as idList. The reply comes back under CALL_INDEX_GET_ARTICLES.
     */
    private class ArticlesAsyncTask extends AsyncTask<String, Void, String> {
        public AsyncResponse delegate = null;
        private ProgressDialog _waitDialog = null;
        private boolean _errInTask = false;
        private String _errMessage = "";

        @Override
        protected void onPreExecute() {
            _errInTask = false;
            _errMessage = "";

            _waitDialog = new ProgressDialog(StatsActivity.this);
            _waitDialog.setTitle(Language.getString(StatsActivity.this, R.string.loading));
            _waitDialog.setMessage(Language.getString(StatsActivity.this, R.string.pleasewaitt));
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = "";
            int responseCode = 0;
            HttpURLConnection urlConnection = null;
            try {
                final String companieId = strings[0];
                final String userId = strings[1];
                final String authorization = "Bearer " + strings[2];
                final String idList = strings[3];
                String url = Utils.getURL("comenzi/articole") + "?companieId=" + companieId + "&userId=" + userId + "&idList=" + idList;
                Log.e("URL", url);
                URL urlToRequest = new URL(url);
                urlConnection = (HttpURLConnection) urlToRequest.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Authorization", authorization);
                urlConnection.connect();
                responseCode = urlConnection.getResponseCode();

                BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();
                response = sb.toString();
            } catch (MalformedURLException ex) {
                _errInTask = true;
                _errMessage = Language.getString(StatsActivity.this, R.string.ErrInvalidURL);
                Utils.handleException(ex);
            } catch (IOException ex) {
                _errInTask = true;
                _errMessage = Language.getString(StatsActivity.this, R.string.ErrInvalidRequest);
                Utils.handleException(ex);
            } catch (Exception ex) {
                _errInTask = true;
                _errMessage = Language.getString(StatsActivity.this, R.string.ErrUnexpected);
                Utils.handleException(ex);
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            return (responseCode == 200) ? response : "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (_waitDialog != null && _waitDialog.isShowing()) {
                    _waitDialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (_errInTask)
                Toast.makeText(StatsActivity.this, _errMessage, Toast.LENGTH_SHORT).show();
            delegate.processFinish(result, CALL_INDEX_GET_ARTICLES);
        }
    }

    /**
     * POSTs the ArticoleRQ it was built with, as JSON, to comenzi/articoleupdate. Its only
     * parameter is the access token. The reply, which the update branch of processFinish parses as
     * an article list, comes back under CALL_INDEX_GET_ARTICLES_UPDATE.
     */
    private class ArticlesUpdateAsyncTask extends AsyncTask<String, Void, String> {
        public AsyncResponse delegate = null;
        private ProgressDialog _waitDialog = null;
        private boolean _errInTask = false;
        private String _errMessage = "";
        private final ArticoleRQ _request;

        public ArticlesUpdateAsyncTask(ArticoleRQ request) {
            super();
            _request = request;
        }

        @Override
        protected void onPreExecute() {
            _errInTask = false;
            _errMessage = "";

            _waitDialog = new ProgressDialog(StatsActivity.this);
            _waitDialog.setTitle(Language.getString(StatsActivity.this, R.string.loading));
            _waitDialog.setMessage(Language.getString(StatsActivity.this, R.string.pleasewaitt));
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = "";
            int responseCode = 0;
            HttpURLConnection urlConnection = null;
            try {
                final String authorization = "Bearer " + strings[0];
                final String payload = ArticoleRQ.serialize(_request);
                Log.e("json", payload);
                // Content-Length is the UTF-8 byte count rather than the character count, so a
                // name with diacritics still gets the right length.
                byte[] BYTES = payload.getBytes(StandardCharsets.UTF_8);

                String url = Utils.getURL("comenzi/articoleupdate");
                Log.e("url", url);
                URL urlToRequest = new URL(url);
                urlConnection = (HttpURLConnection) urlToRequest.openConnection();
                urlConnection.setDoOutput(true);
                // Redirects are not followed, so a redirect reply has a non-200 code and the task
                // returns an empty result.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Length", Integer.toString(BYTES.length));
                urlConnection.setRequestProperty("Authorization", authorization);
                urlConnection.setUseCaches(false);
                // A failed write is recorded but does not stop the method, which still reads the
                // response code and body.
                try (DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                    wr.write(BYTES);
                    wr.flush();
                } catch (IOException ex) {
                    _errInTask = true;
                    _errMessage = ex.getMessage();
                    Utils.handleException(ex);
                }

                responseCode = urlConnection.getResponseCode();
                StringBuilder sb = new StringBuilder();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                } catch (IOException ex) {
                    _errInTask = true;
                    _errMessage = ex.getMessage();
                    Utils.handleException(ex);
                }
                response = sb.toString();
            } catch (MalformedURLException ex) {
                _errInTask = true;
                _errMessage = ex.getMessage();
                Utils.handleException(ex);
            } catch (Exception ex) {
                _errInTask = true;
                _errMessage = ex.getMessage();
                Utils.handleException(ex);
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            return (responseCode == 200) ? response : "";
        }

        /**
         * Unlike the other tasks, this one passes the result to processFinish first and dismisses
         * the wait dialog and shows the error toast afterwards. Error messages here are the raw
         * exception messages.
         */
        @Override
        protected void onPostExecute(String result) {
            delegate.processFinish(result, CALL_INDEX_GET_ARTICLES_UPDATE);
            Log.e("response", result);
            try {
                if (_waitDialog != null && _waitDialog.isShowing()) {
                    _waitDialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (_errInTask)
                Toast.makeText(StatsActivity.this, _errMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * GET comenzi/tipuriarticole with company id, user id, access token and language. The reply
     * comes back under CALL_INDEX_GET_ARTICLES_TYPES.
     */
    private class ArticleTypesAsyncTask extends AsyncTask<String, Void, String> {
        public AsyncResponse delegate = null;
        private ProgressDialog _waitDialog = null;
        private boolean _errInTask = false;
        private String _errMessage = "";

        @Override
        protected void onPreExecute() {
            _errInTask = false;
            _errMessage = "";

            _waitDialog = new ProgressDialog(StatsActivity.this);
            _waitDialog.setTitle(Language.getString(StatsActivity.this, R.string.loading));
            _waitDialog.setMessage(Language.getString(StatsActivity.this, R.string.pleasewaitt));
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = "";
            int responseCode = 0;
            HttpURLConnection urlConnection = null;
            try {
                final String companieId = strings[0];
                final String userId = strings[1];
                final String authorization = "Bearer " + strings[2];
                final String lang = strings[3];
                String url = Utils.getURL("comenzi/tipuriarticole") + "?companieId=" + companieId + "&userId=" + userId + "&lang=" + lang;
                Log.e("URL", url);
                URL urlToRequest = new URL(url);
                urlConnection = (HttpURLConnection) urlToRequest.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Authorization", authorization);
                urlConnection.connect();
                responseCode = urlConnection.getResponseCode();

                BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();
                response = sb.toString();
            } catch (MalformedURLException ex) {
                _errInTask = true;
                _errMessage = Language.getString(StatsActivity.this, R.string.ErrInvalidURL);
                Utils.handleException(ex);
            } catch (IOException ex) {
                _errInTask = true;
                _errMessage = Language.getString(StatsActivity.this, R.string.ErrInvalidRequest);
                Utils.handleException(ex);
            } catch (Exception ex) {
                _errInTask = true;
                _errMessage = Language.getString(StatsActivity.this, R.string.ErrUnexpected);
                Utils.handleException(ex);
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            return (responseCode == 200) ? response : "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (_waitDialog != null && _waitDialog.isShowing()) {
                    _waitDialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (_errInTask)
                Toast.makeText(StatsActivity.this, _errMessage, Toast.LENGTH_SHORT).show();
            delegate.processFinish(result, CALL_INDEX_GET_ARTICLES_TYPES);
        }
    }

    // document signing ==============================================================
    private class SignsAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * GET comenzi/semnaturi for one order. Unlike the earlier tasks, its only parameter is the
         * order id, and the token, company, user and language are read from preferences on the
         * background thread. The reply comes back under CALL_INDEX_GET_SIGN.
         */
        public AsyncResponse delegate = null;
        private ProgressDialog _waitDialog = null;
        private boolean _errInTask = false;
        private String _errMessage = "";

        @Override
        protected void onPreExecute() {
            _errInTask = false;
            _errMessage = "";

            _waitDialog = new ProgressDialog(StatsActivity.this);
            _waitDialog.setTitle(Language.getString(StatsActivity.this, R.string.loading));
            _waitDialog.setMessage(Language.getString(StatsActivity.this, R.string.pleasewaitt));
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = "";
            int responseCode = 0;
            HttpURLConnection urlConnection = null;
            try {
                final String authorization = "Bearer " + _preferences.get_access_token("");
                final String companieId = "" + _preferences.get_comp_id();
                final String userId = _preferences.get_user_id("");
                final String lang = _preferences.get_language();
                final String comandaId = strings[0];
                String url = Utils.getURL("comenzi/semnaturi") + "?companieId=" + companieId + "&comandaId=" + comandaId + "&userId=" + userId + "&lang=" + lang;
                Log.e("URL", url);
                URL urlToRequest = new URL(url);
                urlConnection = (HttpURLConnection) urlToRequest.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Authorization", authorization);
                urlConnection.connect();
                responseCode = urlConnection.getResponseCode();

                BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();
                response = sb.toString();
            } catch (MalformedURLException ex) {
                _errInTask = true;
                _errMessage = Language.getString(StatsActivity.this, R.string.ErrInvalidURL);
                Utils.handleException(ex);
            } catch (IOException ex) {
                _errInTask = true;
                _errMessage = Language.getString(StatsActivity.this, R.string.ErrInvalidRequest);
                Utils.handleException(ex);
            } catch (Exception ex) {
                _errInTask = true;
                _errMessage = Language.getString(StatsActivity.this, R.string.ErrUnexpected);
                Utils.handleException(ex);
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            return (responseCode == 200) ? response : "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (_waitDialog != null && _waitDialog.isShowing()) {
                    _waitDialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (_errInTask)
                Toast.makeText(StatsActivity.this, _errMessage, Toast.LENGTH_SHORT).show();
            delegate.processFinish(result, CALL_INDEX_GET_SIGN);
        }
    }

    private class SignDelAsyncTask extends AsyncTask<String, Void, String> {
        public AsyncResponse delegate = null;
        private ProgressDialog _waitDialog = null;
        private boolean _errInTask = false;
        private String _errMessage = "";

        @Override
        protected void onPreExecute() {
            _errInTask = false;
            _errMessage = "";

            _waitDialog = new ProgressDialog(StatsActivity.this);
            // The title ends with the value of CALL_INDEX_DEL_SIGN appended after the loading
            // text.
            _waitDialog.setTitle(Language.getString(StatsActivity.this, R.string.loading) + CALL_INDEX_DEL_SIGN);
            _waitDialog.setMessage(Language.getString(StatsActivity.this, R.string.pleasewaitt));
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = "";
            int responseCode = 0;
            HttpURLConnection urlConnection = null;
            try {
                // GET comenzi/semnaturadelete with the signature id as the only parameter; the
                // rest comes from preferences. The reply comes back under CALL_INDEX_DEL_SIGN.
                final String authorization = "Bearer " + _preferences.get_access_token("");
                final String companieId = "" + _preferences.get_comp_id();
                final String userId = _preferences.get_user_id("");
                final String lang = _preferences.get_language();
                final String semnaturaId = strings[0];
                String url = Utils.getURL("comenzi/semnaturadelete") + "?companieId=" + companieId + "&semnaturaId=" + semnaturaId + "&userId=" + userId + "&lang=" + lang;
                Log.e("URL", url);
                URL urlToRequest = new URL(url);
                urlConnection = (HttpURLConnection) urlToRequest.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Authorization", authorization);
                urlConnection.connect();
                responseCode = urlConnection.getResponseCode();

                BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();
                response = sb.toString();
            } catch (MalformedURLException ex) {
                _errInTask = true;
                _errMessage = Language.getString(StatsActivity.this, R.string.ErrInvalidURL);
                Utils.handleException(ex);
            } catch (IOException ex) {
                _errInTask = true;
                _errMessage = Language.getString(StatsActivity.this, R.string.ErrInvalidRequest);
                Utils.handleException(ex);
            } catch (Exception ex) {
                _errInTask = true;
                _errMessage = Language.getString(StatsActivity.this, R.string.ErrUnexpected);
                Utils.handleException(ex);
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            return (responseCode == 200) ? response : "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (_waitDialog != null && _waitDialog.isShowing()) {
                    _waitDialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (_errInTask)
                Toast.makeText(StatsActivity.this, _errMessage, Toast.LENGTH_SHORT).show();
            delegate.processFinish(result, CALL_INDEX_DEL_SIGN);
        }
    }

    private class SignDocAsyncTask extends AsyncTask<String, Void, String> {
        public AsyncResponse delegate = null;
        private ProgressDialog _waitDialog = null;
        private boolean _errInTask = false;
        private String _errMessage = "";

        @Override
        protected void onPreExecute() {
            _errInTask = false;
            _errMessage = "";

            _waitDialog = new ProgressDialog(StatsActivity.this);
            _waitDialog.setTitle(Language.getString(StatsActivity.this, R.string.loading));
            _waitDialog.setMessage(Language.getString(StatsActivity.this, R.string.pleasewaitt));
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = "";
            int responseCode = 0;
            HttpURLConnection urlConnection = null;
            try {
                // GET comenzi/semnaturadocument for one order, adding the user name to the usual
                // preference values. It streams the body into a new PDF file in the signatures
                // folder.
                final String authorization = "Bearer " + _preferences.get_access_token("");
                final String companieId = "" + _preferences.get_comp_id();
                final String userId = _preferences.get_user_id("");
                final String userName = _preferences.get_user_name("");
                final String lang = _preferences.get_language();
                final String comandaId = strings[0];
                String url = Utils.getURL("comenzi/semnaturadocument") + "?companieId=" + companieId + "&comandaId=" + comandaId + "&userName=" + userName + "&userId=" + userId + "&lang=" + lang;
                Log.e("URL", url);
                URL urlToRequest = new URL(url);
                urlConnection = (HttpURLConnection) urlToRequest.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/pdf;charset=UTF-8");
                urlConnection.setRequestProperty("Authorization", authorization);
                urlConnection.connect();
                responseCode = urlConnection.getResponseCode();

                response = "";
                // The folder is chosen here and stored in _folderSemnaturi, which openFilePDF
                // later uses to rebuild the file path from the returned name.
                _folderSemnaturi = getExternalFilesDir(FOLDER_SEMNATURI);
                // The millisecond timestamp gives each download its own name, so re-downloading
                // the same order does not overwrite a file a viewer may still have open.
                String fileName = FILE_SEMNATURA + comandaId + "_" + new Date().getTime() + ".pdf";
                response = fileName;
                File pdfFile = new File(_folderSemnaturi, fileName);

                // Copies the body in chunks of up to 1 MiB until read reports no more bytes. Both
                // streams close when the block ends, even after an error.
                try (InputStream input = urlConnection.getInputStream();
                     FileOutputStream output = new FileOutputStream(pdfFile)) {
                    int bytes_read;
                    urlConnection.getContentLength();
                    byte[] buffer = new byte[1024 * 1024];
                    while ((bytes_read = input.read(buffer)) > 0) {
                        output.write(buffer, 0, bytes_read);
                    }
                }
            } catch (FileNotFoundException ex) {
                _errInTask = true;
                _errMessage = Language.getString(StatsActivity.this, R.string.ErrFileNotFound);
                Utils.handleException(ex);
            } catch (MalformedURLException ex) {
                _errInTask = true;
                _errMessage = Language.getString(StatsActivity.this, R.string.ErrInvalidURL);
                Utils.handleException(ex);
            } catch (IOException ex) {
                _errInTask = true;
                _errMessage = Language.getString(StatsActivity.this, R.string.ErrInvalidRequest);
                Utils.handleException(ex);
            } catch (Exception ex) {
                _errInTask = true;
                _errMessage = Language.getString(StatsActivity.this, R.string.ErrUnexpected);
                Utils.handleException(ex);
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            // The file name is returned only for a 200 reply. On any other code the result is
            // empty and processFinish reports it instead of opening a file.
            return (responseCode == 200) ? response : "";
        }

        /**
         * Same ending as the other tasks: close the wait dialog, show any error toast, then pass
         * the file name or an empty string under CALL_INDEX_GET_SIGN_DOC.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                if (_waitDialog != null && _waitDialog.isShowing()) {
                    _waitDialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (_errInTask)
                Toast.makeText(StatsActivity.this, _errMessage, Toast.LENGTH_SHORT).show();
            delegate.processFinish(result, CALL_INDEX_GET_SIGN_DOC);
        }
    }
}
