/*
 * Shows one route sheet received through the intent: its start and stop times, addresses,
 * duration, distance and editable observations, plus a map with start and stop markers and a red
 * line through the route's events. onCreate fills the views, asks for the map and starts the event
 * download. The map and the events can arrive in either order, so onMapReady and processFinish
 * both call paintMapPolyline, which draws only once both exist. Two AsyncTasks send HTTP GETs off
 * the main thread and pass the body to processFinish with a call index that picks the parser.
 * Saving sends the observations field and, on success, copies it into the held route sheet.
 */
package ro.renrerex.fmmobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ro.renrerex.fmmobile.models.EvenimenteRS;
import ro.renrerex.fmmobile.models.FoaieParcurs;
import ro.renrerex.fmmobile.models.SearchRS;

public class RoadmapDetailsActivity extends RouteBaseActivity implements OnMapReadyCallback {

    /**
     * Start (azure) and stop (red) markers; each stays null if onMapReady finds no location for
     * it, so the button handlers check before showing an info window.
     */
    private Marker _blueMarker;
    private Marker _redMarker;
    /**
     * The running task of each kind is kept so that a new request cancels the previous one first.
     */
    private AsyncTaskGetEvents _asyncTaskEvents = null;
    private AsyncTaskUpdateObs _asyncTaskUpdate = null;
    /**
     * Starts as an empty result so paintMapPolyline can run before any download; it checks results
     * for null and size.
     */
    private EvenimenteRS _rsEvents = new EvenimenteRS();

    /**
     * Each task carries one of these indexes and hands it back to processFinish, which uses it to
     * choose the parser, so the two values must differ.
     */
    private final int CALL_INDEX_EVENIMENTE = 0;
    private final int CALL_INDEX_UPDATE_OBS = 1;

    /**
     * Set only when the intent carries a non-null value under the key; the map callback and button
     * handlers read it later.
     */
    private FoaieParcurs _foaieParcurs = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roadmap_details);

        // All setup runs in one try, so an exception skips the remaining steps, leaving those
        // views with their layout content, and goes to Utils.handleException.
        try
        {
            // init maps
            SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map_route_details));
            if (mapFragment != null) {
                // onMapReady runs later through this callback; everything that needs the map waits
                // for it.
                mapFragment.getMapAsync(this);
            }

            if(getIntent().hasExtra("foaie parcurs"))
            {
                FoaieParcurs foaieParcurs = (FoaieParcurs)getIntent().getSerializableExtra("foaie parcurs");
                if(foaieParcurs != null)
                {
                    _foaieParcurs = foaieParcurs;

                    // set route start
                    Button btnRouteStart = findViewById(R.id.btnRouteStart);
                    // Each label is the localized word plus the time as HH:mm, for example "Start
                    // 08:15" when the string resolves to "Start".
                    btnRouteStart.setText(Language.getString(this, R.string.Start) + " " + Utils.dateToString(foaieParcurs.dataStart, "HH:mm"));

                    // set route stop
                    Button btnRouteStop = findViewById(R.id.btnRouteStop);
                    btnRouteStop.setText(Language.getString(this, R.string.Stop) + " " + Utils.dateToString(foaieParcurs.dataStop, "HH:mm"));

                    // set route addresses
                    TextView addressStart = findViewById(R.id.address_start);
                    addressStart.setText(foaieParcurs.adresaStart);
                    TextView addressStop = findViewById(R.id.address_stop);
                    addressStop.setText(foaieParcurs.adresaStop);

                    // set route duration and distance
                    String um_dist_format = Language.getString(this, R.string.um_dist_format);
                    // With imperial units chosen, the imperial format string is passed to
                    // getDistanta instead.
                    if(_preferences.is_um_imperial()) um_dist_format = Language.getString(this, R.string.um_dist_format_imperial);

                    TextView routeDuration = findViewById(R.id.route_duration);
                    routeDuration.setText(_foaieParcurs.durata);
                    TextView routeDistance = findViewById(R.id.route_distance);
                    routeDistance.setText(_foaieParcurs.getDistanta(um_dist_format));

                    // set route observations
                    if(!Utils.isNullOrEmpty(foaieParcurs.observatii)){
                        EditText observations = findViewById(R.id.route_observations);
                        observations.setText(foaieParcurs.observatii);
                    }

                    // get events in data interval
                    if(_foaieParcurs.dataStop != null)
                    {
                        runAsyncTaskEvents(_foaieParcurs.dataStart, _foaieParcurs.dataStop);
                    }
                    else
                    {
                        // The end is one day after Utils.getDay of the start, less one second;
                        // when that helper yields midnight, a start at 08:15 gives an end at
                        // 23:59:59 the same day.
                        Date dayEnd = Utils.getDay(_foaieParcurs.dataStart);
                        dayEnd = Utils.addDays(dayEnd, 1);
                        dayEnd = Utils.addSeconds(dayEnd, -1);

                        runAsyncTaskEvents(_foaieParcurs.dataStart, dayEnd);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * super.onBackPressed runs before onBack, whose only step is finish.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        onBack(findViewById(android.R.id.content));
    }

    public void onBack(View view)
    {
        try {
            finish();
        } catch (Exception ex){
            Utils.handleException(ex, this.getApplicationContext());
        }
    }

    //region Maps methods
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map goes into the base-class field that moveCameraToLocation and paintMapPolyline
        // read.
        _map = googleMap;

        if(_map != null)
        {
            _map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            _map.getUiSettings().setZoomControlsEnabled(true);

            // A null location means no marker, so the matching marker field keeps its null.
            LatLng startLatLng = _foaieParcurs.getLocationStart();
            if(startLatLng != null) {
                _blueMarker = _map.addMarker(new MarkerOptions().position(startLatLng).title(_foaieParcurs.adresaStart).snippet(Utils.dateToString(_foaieParcurs.dataStart, "HH:mm")).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
                // The tag stores the marker's Date on the marker itself.
                _blueMarker.setTag(_foaieParcurs.dataStart);
            }

            LatLng stopLatLng = _foaieParcurs.getLocationStop();
            if(stopLatLng != null) {
                _redMarker = _map.addMarker(new MarkerOptions().position(stopLatLng).title(_foaieParcurs.adresaStop).snippet(Utils.dateToString(_foaieParcurs.dataStop, "HH:mm")).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                _redMarker.setTag(_foaieParcurs.dataStop);
            }

            // The camera moves to the start point. A null start point leaves the camera where it
            // is.
            moveCameraToLocation(startLatLng);

            // events that arrived before the map was ready are painted now
            paintMapPolyline();
        }
    }

    /**
     * Does nothing for a null location, so the camera keeps its position.
     */
    private void moveCameraToLocation(LatLng location)
    {
        if(location != null)
        {
            // 90 / 2^17 = 90 / 131072, about 0.00069 degrees (roughly 76 m) north, so the camera
            // centre sits just above the point and the point shows slightly below centre.
            double latOffset = 90 / Math.pow(2, 17);
            _map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude + latOffset, location.longitude), 14));
            // The camera is already at zoom 14 here; this animates zoom 14 over 200 ms.
            _map.animateCamera(CameraUpdateFactory.zoomTo(14), 200, null);
        }
    }

    /**
     * Each call that passes the check adds a new polyline and leaves earlier ones on the map.
     */
    private void paintMapPolyline()
    {
        PolylineOptions lineOptions = new PolylineOptions();
        List<LatLng> latlongsList = new ArrayList<>();
        // Nothing is drawn while the map is not yet ready or while there are no events; onMapReady
        // paints the events that came first.
        if (_map != null && _rsEvents.results != null && _rsEvents.results.size() > 0)
        {
            // Events whose validLocation is false are skipped; the remaining points are joined in
            // result order.
            for(int i = 0; i < _rsEvents.results.size(); i++) {
                if(_rsEvents.results.get(i).validLocation())
                    latlongsList.add(_rsEvents.results.get(i).getLocation());
            }

            lineOptions.addAll(latlongsList);
            // Width is in screen pixels.
            lineOptions.width(5);
            lineOptions.color(Color.RED);

            _map.addPolyline(lineOptions);
        }
    }
    //endregion

    //region Map buttons events
    public void onRouteStart(View view)
    {
        // Recentres on the start and opens its info window; with no start location neither step
        // has an effect.
        LatLng startLatLng = _foaieParcurs.getLocationStart();
        moveCameraToLocation(startLatLng);
        if(_blueMarker != null) _blueMarker.showInfoWindow();
    }

    public void onRouteStop(View view)
    {
        LatLng stopLatLng = _foaieParcurs.getLocationStop();
        moveCameraToLocation(stopLatLng);
        if(_redMarker != null) _redMarker.showInfoWindow();
    }

    /**
     * Sends the field text as it is now, even when empty; an empty text is left out of the
     * request.
     */
    public void onRouteSave(View view)
    {
        EditText observations = findViewById(R.id.route_observations);
        String newObservations = observations.getText().toString();

        runAsyncTaskUpdateObs(newObservations);
    }
    //endregion

    //region AsyncTask get evenimente
    private void runAsyncTaskEvents(Date _dataStart, Date _dataStop)
    {
        // cancel(true) may interrupt the old task, and a cancelled AsyncTask does not run
        // onPostExecute, so its result never reaches processFinish.
        if(_asyncTaskEvents != null)
        {
            _asyncTaskEvents.cancel(true);
            _asyncTaskEvents = null;
        }

        _asyncTaskEvents = new AsyncTaskGetEvents(this, CALL_INDEX_EVENIMENTE);
        _asyncTaskEvents.delegate = this;
        // The order here must match the indexes read in doInBackground: company, user, token,
        // vehicle, start, stop, language; dates are formatted without time zone.
        _asyncTaskEvents.execute(
                "" + _preferences.get_comp_id(),
                _preferences.get_user_id(""),
                _myToken,
                "" + _vehiculId,
                Utils.dateToString(_dataStart, "yyyy-MM-dd'T'HH:mm:ss"),
                Utils.dateToString(_dataStop, "yyyy-MM-dd'T'HH:mm:ss"),
                _myLang);
    }

    /**
     * Static, so it reaches the activity only through _context and delegate.
     */
    private static class AsyncTaskGetEvents extends AsyncTask<String, Void, String>
    {
        /**
         * Must be set before execute; onPostExecute calls it without a null check.
         */
        public AsyncResponse delegate = null;

        // progress dialog
        private ProgressDialog _waitDialog = null;
        private final Context _context;

        // results
        private boolean _errInTask = false;
        private String _errMessage = "";

        // call index
        private final int _callIndex;

        /**
         * The context is used for the dialog, localized messages and toasts.
         */
        public AsyncTaskGetEvents(Context context, int callIndex)
        {
            this._context = context;
            this._callIndex = callIndex;
        }

        @Override
        protected void onPreExecute()
        {
            _errInTask = false;
            _errMessage = "";

            // show loading dialog
            if (_context != null) {
                _waitDialog = new ProgressDialog(_context);
                _waitDialog.setTitle(Language.getString(_context, R.string.loading));
                _waitDialog.setMessage(Language.getString(_context, R.string.pleasewaitt));
                // The dialog can be dismissed by the user; no cancel listener is set, so the
                // download keeps running.
                _waitDialog.setCancelable(true);
                _waitDialog.setIndeterminate(true);
                _waitDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection conn  = null;
            StringBuilder jsonResults = new StringBuilder();
            int httpResponse = 0;
            try {
                // Get params
                String _compId = params[0];
                String _userId = params[1];
                // The stored token gets the Bearer scheme prefix for the Authorization header.
                String _token = "Bearer " + params[2];
                String _vehiculId = params[3];
                String _dataStart = params[4];
                String _dataStop = params[5];
                String _lang = params[6];

                // build url
                String serverUrl = Utils.getURL("evenimente");
                // Only the two dates are URL-encoded, since they contain ':'; the other values are
                // appended unchanged.
                String urlParams = "?companieId=" + _compId +
                        "&userId=" + _userId +
                        "&vehiculId=" + _vehiculId +
                        "&dataStart=" + URLEncoder.encode(_dataStart, "UTF-8") +
                        "&dataStop=" + URLEncoder.encode(_dataStop, "UTF-8") +
                        "&lang=" + _lang;

                Log.e("URL", serverUrl + urlParams);

                // make call
                URL url = new URL(serverUrl + urlParams);
                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Authorization", _token);

                // make connection
                conn.connect();

                // get response code
                httpResponse = conn.getResponseCode();

                // get response content
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()))) {
                    // Lines are joined without line breaks, which does not change a JSON body.
                    String line;
                    while ((line = br.readLine()) != null) {
                        jsonResults.append(line);
                    }
                }
                catch (IOException ex)
                {
                    // For an error status HttpURLConnection throws here from getInputStream; the
                    // message is the exception's own text, and the non-200 code then yields an
                    // empty result.
                    _errInTask = true;
                    _errMessage = ex.getMessage();
                    Utils.handleException(ex);
                }
            }
            catch (MalformedURLException e) {
                // MalformedURLException is caught before IOException because it is a subclass;
                // each branch stores a localized message for the toast.
                _errInTask = true;
                _errMessage = Language.getString(_context, R.string.ErrInvalidURL);
                Utils.handleException(e);
            }
            catch (IOException e) {
                _errInTask = true;
                _errMessage = Language.getString(_context, R.string.ErrInvalidRequest);
                Utils.handleException(e);
            } catch (Exception ex) {
                _errInTask = true;
                _errMessage = Language.getString(_context, R.string.ErrUnexpected);
                Utils.handleException(ex);
                // discard any partially read content
                jsonResults.setLength(0);
            }
            finally {
                // Runs on success and failure alike, releasing the connection.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // analize response
            if(httpResponse == 200) {
                // Only status 200 returns the body; any other code, or 0 when no response was
                // read, returns "", which processFinish turns into an exception.
                return jsonResults.toString();
            }
            else return "";
        }

        /**
         * Hands the result to the delegate first, so parsing and painting happen before the dialog
         * is dismissed.
         */
        @Override
        protected void onPostExecute(String result) {

            // call post method
            delegate.processFinish(result, _callIndex);

            // hide loading dialog
            try
            {
                // A failure while dismissing is only printed, so the error toast still shows.
                if (_waitDialog != null && _waitDialog.isShowing()) {
                    _waitDialog.dismiss();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // show toast if error or post execute result
            if (_errInTask) {
                // The toast appears only when a catch set the error flag.
                if(_context != null) {
                    Toast.makeText(_context, _errMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    //endregion

    //region AsyncTask update observatii
    private void runAsyncTaskUpdateObs(String _observatii)
    {
        // Same replace-and-cancel pattern as for events.
        if(_asyncTaskUpdate != null)
        {
            _asyncTaskUpdate.cancel(true);
            _asyncTaskUpdate = null;
        }

        _asyncTaskUpdate = new AsyncTaskUpdateObs(this, CALL_INDEX_UPDATE_OBS);
        _asyncTaskUpdate.delegate = this;
        // The order must match doInBackground: token, vehicle, route start, route id, user,
        // driver, observations, company; this token comes from the stored access token.
        _asyncTaskUpdate.execute(
                _preferences.get_access_token(""),
                "" + _preferences.get_auto_id(),
                Utils.dateToString(_foaieParcurs.dataStart, "yyyy-MM-dd'T'HH:mm:ss"),
                "" + _foaieParcurs.traseuId,
                _preferences.get_user_id(""),
                "" + _preferences.get_driver_id(),
                _observatii,
                "" + _preferences.get_comp_id());
    }

    /**
     * A non-static inner class, so each instance holds a reference to the activity.
     */
    private class AsyncTaskUpdateObs extends AsyncTask<String, Void, String>
    {
        public AsyncResponse delegate = null;

        // progress dialog
        private ProgressDialog _waitDialog = null;
        private final Context _context;

        // results
        private boolean _errInTask = false;
        private String _errMessage = "";

        // call index
        private final int _callIndex;

        /**
         * Same context and call index roles as in the events task.
         */
        public AsyncTaskUpdateObs(Context context, int callIndex)
        {
            this._context = context;
            this._callIndex = callIndex;
        }

        /**
         * Unlike the events task, the dialog is built without a null check on the context.
         */
        @Override
        protected void onPreExecute()
        {
            _errInTask = false;
            _errMessage = "";

            // show loading dialog
            _waitDialog = new ProgressDialog(_context);
            _waitDialog.setTitle(Language.getString(_context, R.string.loading));
            _waitDialog.setMessage(Language.getString(_context, R.string.pleasewaitt));
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }

        /**
         * The query is built before the base URL here and passed to Utils.getURL with the path.
         */
        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection conn  = null;
            StringBuilder jsonResults = new StringBuilder();
            int httpResponse = 0;
            try {
                // Get params
                String _token = "Bearer " + params[0];
                String _vehicul_id = params[1];
                String _data_start = params[2];
                String _traseu_id = params[3];
                String _user_id = params[4];
                String _sofer_id = params[5];
                String _observatii = params[6];
                String _comp_id = params[7];

                // build url
                String urlParams = "?vehiculId=" + _vehicul_id +
                        "&dataStart=" + URLEncoder.encode(_data_start, "UTF-8") +
                        "&evenimentTraseuId=" + _traseu_id +
                        "&userId=" + _user_id +
                        "&companieId=" + _comp_id;
                // The extra parameters below begin with '&' because the query already starts with
                // '?'.
                String serverUrl = Utils.getURL("foaieparcurs/insertdetalii" + urlParams);

                // Driver and observations are added only when non-empty; observations are encoded
                // as free text.
                if(!Utils.isNullOrEmpty(_sofer_id)) serverUrl += "&soferId=" + _sofer_id;
                if(!Utils.isNullOrEmpty(_observatii)) serverUrl += "&observatii=" + URLEncoder.encode(_observatii, "UTF-8");

                Log.e("uri", serverUrl);

                // make call
                URL url = new URL(serverUrl);
                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Authorization", _token);

                // make connection
                conn.connect();

                // get response code
                httpResponse = conn.getResponseCode();

                // get response content
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()))) {
                    // There is no inner catch here, so a read failure lands in the IOException
                    // branch below.
                    String line;
                    while ((line = br.readLine()) != null) {
                        jsonResults.append(line);
                    }
                }
            }
            catch (MalformedURLException e) {
                // The status is appended to each message: a 500 reply makes getInputStream throw,
                // giving the invalid-request text followed by "500"; a failure before any reply
                // appends 0.
                _errInTask = true;
                _errMessage = Language.getString(_context, R.string.ErrInvalidURL) + httpResponse;
                Utils.handleException(e);
            }
            catch (IOException e) {
                _errInTask = true;
                _errMessage = Language.getString(_context, R.string.ErrInvalidRequest) + httpResponse;
                Utils.handleException(e);
            } catch (Exception ex) {
                _errInTask = true;
                _errMessage = Language.getString(_context, R.string.ErrUnexpected) + httpResponse;
                Utils.handleException(ex);
            }
            finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // analize response; a failed call returns an empty response
            if(httpResponse == 200 && !_errInTask) {
                // A 200 reply whose body failed to read still returns "" because the error flag is
                // checked too.
                return jsonResults.toString();
            }
            else return "";
        }

        /**
         * Unlike the events task, the dialog is dismissed and the toast shown before the delegate
         * runs.
         */
        @Override
        protected void onPostExecute(String result) {

            // hide loading dialog
            try
            {
                if (_waitDialog != null && _waitDialog.isShowing()) {
                    _waitDialog.dismiss();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // show toast if error or post execute result
            if (_errInTask) {
                // Shown only when a catch set the error flag.
                Toast.makeText(_context, _errMessage, Toast.LENGTH_SHORT).show();
            }

            // call post method
            delegate.processFinish(result, _callIndex);
        }
    }
    //endregion

    //region AsyncResponse
    @Override
    public void processFinish(String output, int _callIndex)
    {
        // An empty output, a failed parse or a false succes flag each throw, and all of them end
        // in Utils.handleException below.
        try {
            // Both tasks return "" on any failure, so this throw covers network errors as well as
            // empty bodies.
            if(Utils.isNullOrEmpty(output)) throw new Exception("Null or empty response!");

            // deserialize message
            if(_callIndex == CALL_INDEX_EVENIMENTE)
            {
                // _rsEvents is replaced only by a successful result, which onMapReady may paint later.
                EvenimenteRS rsEvents = EvenimenteRS.deserialize(output);
                // Null means the body could not be parsed as an events result.
                if (rsEvents == null)
                {
                    // deserialize fail
                    throw new Exception("Error on deserialize response!");
                }
                else if (!rsEvents.succes)
                {
                    // request error
                    String errMsg = Language.getString(this, R.string.ErrUnexpected) + rsEvents.getErrors() + rsEvents.getWarnings();
                    // The message joins the localized error text with the server's errors and
                    // warnings.
                    throw new Exception(errMsg);
                }
                else
                {
                    // paint polyline
                    _rsEvents = rsEvents;
                    Log.e("results", "" + _rsEvents.results.size());
                    // Draws at once if the map is ready; otherwise nothing happens here and
                    // onMapReady draws later.
                    paintMapPolyline();
                }
            }
            else if (_callIndex == CALL_INDEX_UPDATE_OBS)
            {
                // Only the succes flag and messages of this reply are used.
                SearchRS searchRS = SearchRS.deserialize(output);
                if (searchRS == null)
                {
                    // deserialize fail
                    throw new Exception("Error on deserialize response!");
                }
                else if (!searchRS.succes)
                {
                    // request error
                    String errMsg = Language.getString(this, R.string.ErrUnexpected) + searchRS.getErrors() + searchRS.getWarnings();
                    throw new Exception(errMsg);
                }
                else
                {
                    // set new observations
                    EditText observations = findViewById(R.id.route_observations);
                    // Copies the field text read again now, not the value that was sent, into the
                    // held route sheet.
                    _foaieParcurs.observatii = observations.getText().toString();

                    // Confirms the save with a long toast.
                    Toast.makeText(this, Language.getString(this, R.string.title_modifs_saved), Toast.LENGTH_LONG).show();
                }
            }
        }
        catch (Exception ex) {
            // Every failure in this method goes to Utils.handleException with the application
            // context.
            Utils.handleException(ex, this.getApplicationContext());
        }
    }
    //endregion
}
