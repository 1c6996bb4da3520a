/*
 * Shows one day's routing plan for the vehicle kept in preferences, either as a list with a totals
 * footer or as a map of numbered markers joined by route polylines. onCreate reads the day from
 * the intent, fills the calendar labels and list, and runAsyncTask fetches the plan;
 * RoutingAsyncTask hands the body to processFinish with CALL_INDEX_ROUTING, which replaces _rs,
 * refreshes the adapter and footer and resets _markers. setMapData adds one marker per plan entry
 * and starts a RoutingPointsAsyncTask per livrareId, whose bodies return through processFinish
 * with CALL_INDEX_POINTS and become polylines. _rs, _markers, _dateCrt and the base class's _map
 * are shared across all these steps, and nothing is drawn until onMapReady has set _map.
 */
package ro.renrerex.fmmobile;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ro.renrerex.fmmobile.models.PlanificariDetaliat;
import ro.renrerex.fmmobile.models.PlanificariDetaliatRS;
import ro.renrerex.fmmobile.models.PunctMatrice;
import ro.renrerex.fmmobile.models.PuncteMatriceRS;

public class RoutingActivity extends RouteBaseActivity implements AsyncResponse, OnMapReadyCallback {
    /**
     * Each request carries one of these indexes into processFinish: a routing response replaces
     * the whole plan, a points response only adds one polyline to the map.
     */
    private static final int CALL_INDEX_ROUTING = 10;
    private static final int CALL_INDEX_POINTS = 11;

    /**
     * Read once in onCreate; every request sends it as a Bearer Authorization header.
     */
    private String _myToken = "";
    private TextView txt_calendar, txt_yesterday, txt_tomorrow;

    /**
     * Starts as an empty response so setupListView and setFooterData can read results and totals
     * before the first request returns; processFinish replaces it on each successful routing
     * response.
     */
    private PlanificariDetaliatRS _rs = new PlanificariDetaliatRS();
    /**
     * Null means the map must be drawn again: setMapData sets it to a fresh list, processFinish
     * resets it to null after each new plan, so onShowMap redraws only when the data changed.
     */
    private List<Marker> _markers = null;

    private RoutingAdapter _adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routing);
        try {

            // The map arrives later through onMapReady; until then setMapData returns early
            // without drawing.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_routing);
            if(mapFragment != null)
                mapFragment.getMapAsync(this);

            // Preferences must exist before the token is read and before runAsyncTask reads the
            // company, user and vehicle ids.
            _preferences = new FMPreferences(this);

            _myToken = _preferences.get_access_token("");

            _myLang = Language.setDefaultLocale(this);

            //grab the received intent for date
            Intent myIntent = getIntent();
            // The caller passes the day as text in yyyy-MM-dd form; it becomes the _dateCrt that
            // the calendar and every request use.
            String sCrtDate = myIntent.getStringExtra("dateCrt");
            _dateCrt = Utils.stringToDate(sCrtDate, "yyyy-MM-dd");

            //set date lbls
            txt_yesterday = findViewById(R.id.txt_yesterday);
            txt_tomorrow = findViewById(R.id.txt_tomorrow);
            txt_calendar = findViewById(R.id.txt_calendar);

            //init labels
            setCalendarDate();

            //listview
            setupListView();

            // onResume follows onCreate in the activity lifecycle and also calls runAsyncTask, so
            // a fresh start sends this request and then a second one.
            runAsyncTask();

        }
        catch (Exception ex) {
            // A failure anywhere in setup skips the remaining steps and is passed to
            // Utils.handleException instead of crashing the activity.
            Utils.handleException(ex, getApplicationContext());
        }
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
        try {
            onBack(findViewById(android.R.id.content));
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * The View parameter gives this the signature of a click handler; it only closes the activity.
     */
    public void onBack(View view) {
        finish();
    }

    @Override
    public void onResume() {
        // Runs after onCreate and on every return to the front, so the plan for _dateCrt is
        // reloaded each time the screen becomes visible again.
        super.onResume();

        //load the data
        runAsyncTask();
    }

    @Override
    public void onRefresh(View view) {
        // Reloads the plan for the current _dateCrt, with the same guard and dialog as every other
        // load.
        runAsyncTask();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Stored for setMapData and setMapDataPoints, which draw on it later.
        _map = map;

        if(_map != null) {
            _map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            //enable zoom controls
            UiSettings mapUiSettings = _map.getUiSettings();
            mapUiSettings.setZoomControlsEnabled(true);
        }

        try {
            // The my-location layer is turned on only when fine location was already granted; no
            // permission is requested here.
            int hasLocationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasLocationPermission == PackageManager.PERMISSION_GRANTED) {
                //show location button
                _map.setMyLocationEnabled(true);
            }
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    public void onShowMap(View view) {

        CheckBox chk = findViewById(R.id.chk_routing_map);
        SwipeMenuListView lst = findViewById(R.id.listRouting);

        // Checked hides the list; markers are drawn only when _markers is null, so switching back
        // and forth on the same plan keeps the markers and polylines already on the map.
        if(chk.isChecked()) {
            lst.setVisibility(View.GONE);

            //change state, set map & icons
            if(_markers == null)
                setMapData();
        }
        else {
            lst.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns early when _map is null, leaving _markers null so a later call tries again;
     * otherwise it redraws the whole plan and fires one points request per entry that has a
     * livrareId.
     */
    private void setMapData() {
        if(_map == null) return;

        //reset map
        _map.clear();

        //init list of markers
        _markers = new ArrayList<>();

        //pull data
        if(_rs != null && _rs.hasResults()) {

            List<PlanificariDetaliat> _points = _rs.results;
            for(int i = 0; i < _points.size(); i++) {
                PlanificariDetaliat pct = _points.get(i);
                if(pct != null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(pct.getLocation());
                    markerOptions.title(pct.getMarkerDefaultTitle());
                    markerOptions.snippet(pct.adresaClient);

                    //ordine in ruta
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getMarkerIcon(pct.getOrdineInRutaText(), pct.getBulletColor())));

                    //set anchor
                    markerOptions.anchor(0.1f, 0.5f);

                    //add pin
                    Marker mkr = _map.addMarker(markerOptions);
                    if(mkr != null) {
                        //attach the point to the marker
                        mkr.setTag(pct);

                        _markers.add(mkr);
                    }

                    //get the points
                    if (pct.livrareId != null)
                        runAsyncTaskPoints(pct.livrareId);
                }
            }

            //zoom to current selection
            _map.moveCamera(CameraUpdateFactory.newLatLngZoom(_rs.results.get(0).getLocation(), 7.0f));
            //zoom in
            _map.animateCamera(CameraUpdateFactory.zoomTo(10.0F), 200, null);
        }
    }

    /**
     * Draws the resource bitmap at the top-left of a new 80x80 ARGB bitmap, then the text in black
     * at size 30 with a start x chosen by its length.
     */
    private Bitmap getMarkerIcon(String text, int resource) {
        //creates bitmap and draw canvas
        Bitmap icon = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);

        //add the paint settings
        Paint textPaint = new Paint();
        textPaint.setTextSize(30.0f); //text size configuration
        textPaint.setColor(Color.BLACK);

        //draw converted drawable
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resource);
        canvas.drawBitmap(bmp, 0,0, textPaint);

        //aproximate the text start in canvas
        float xOfset = 0;
        // Offsets by length: 1 gives 17.5, 2 gives 10, 3 gives 5, 4 gives 0 and 5 gives -7.5;
        // empty or longer text stays at 0. For "12" the text starts at x = 10.
        if (text.length() == 1) {
            xOfset = 17.5f;
        }
        else if (text.length() == 2) {
            xOfset = 10.0f;
        }
        else if (text.length() == 3) {
            xOfset = 5.0f;
        }
        else if (text.length() == 4) {
            xOfset = 0.0f;
        }
        else if (text.length() == 5) {
            xOfset = -7.5f;
        }

        //draw text
        canvas.drawText(text, xOfset, 35, textPaint);

        return icon;
    }

    /**
     * Builds a 6-pixel polyline in clr through the valid locations of _points in list order;
     * points failing validLocation are skipped, so the line joins their neighbours directly.
     */
    private void setMapDataPoints(List<PunctMatrice> _points, int clr) {

        //add polyline
        PolylineOptions route = new PolylineOptions();
        List<LatLng> routeList = new ArrayList<>();

        // A null or empty list returns before anything is drawn.
        if(_points == null || _points.size() <= 0) return;
        for(int i = 0; i < _points.size(); i++) {
            PunctMatrice pct = _points.get(i);
            if(pct != null && pct.validLocation()) {
                routeList.add(pct.getLocation());
            }
        }

        //add to polyline
        route.addAll(routeList);
        route.width(6.0f);
        route.color(clr);

        //add on the map
        _map.addPolyline(route);
    }

    ///LIST PART

    private void setupListView() {

        //Init the routing list, set adapter
        _adapter = new RoutingAdapter(this, _preferences, _rs.results);

        //set adapter to listView
        SwipeMenuListView lv = findViewById(R.id.listRouting);
        lv.setAdapter(_adapter);

        //add header & footer
        lv.addHeaderView(getLayoutInflater().inflate(R.layout.routing_list_header, lv, false));
        lv.addFooterView(getLayoutInflater().inflate(R.layout.routing_list_footer, lv, false));

        //set data
        setFooterData();
    }

    private void setFooterData() {

        //items
        TextView txtArr = findViewById(R.id.lblRoutingArrFooter);
        TextView txtDep = findViewById(R.id.lblRoutingDepFooter);

        TextView txtRute= findViewById(R.id.lblRoutingRouteFooter);
        TextView txtOpriri= findViewById(R.id.lblRoutingOrdFooter);
        TextView txtComenzi= findViewById(R.id.lblRoutingCmdFooter);
        TextView txtClienti= findViewById(R.id.lblRoutingClientFooter);

        TextView txtG = findViewById(R.id.lblRoutingGFooter);
        TextView txtV = findViewById(R.id.lblRoutingVFooter);
        TextView txtDist = findViewById(R.id.lblRoutingDistFooter);
        TextView txtDurata = findViewById(R.id.lblRoutingTimeFooter);

        //set
        txtArr.setText(_rs.getFirstOraSosire());
        txtDep.setText(_rs.getLastOraPlecare());

        // Concatenating with "" hands setText a String built from each count.
        txtRute.setText("" + _rs.getNrRute());
        txtOpriri.setText("" + _rs.getNrOpriri());
        txtComenzi.setText("" + _rs.getNrComenzi());
        txtClienti.setText("" + _rs.getNrClienti());

        // Totals are shown with 2 decimals through Utils.doubleToString.
        txtG.setText(Utils.doubleToString(_rs.getGTotal(), 2));
        txtV.setText(Utils.doubleToString(_rs.getVTotal(), 2));
        txtDist.setText(Utils.doubleToString(_rs.getDistTotal(), 2));
        // The total duration is cast to int, dropping any fraction (90.7 becomes 90), and
        // formatted with the localized ore and mins labels.
        txtDurata.setText(Utils.formatNoMinutesInHoursMinutes((int)_rs.getDurataTotal(), Language.getString(this, R.string.ore), Language.getString(this, R.string.mins)));

    }

    ///CALENDAR PART

    private void setCalendarDate() {
        // The middle label is the current day, the side labels the day before and after, all in
        // the format chosen for _myLang.
        txt_calendar.setText(Utils.dateToString(_dateCrt, Utils.getDateFormat(_myLang)));
        txt_yesterday.setText(Utils.dateToString(Utils.addDays(_dateCrt, -1), Utils.getDateFormat(_myLang)));
        txt_tomorrow.setText(Utils.dateToString(Utils.addDays(_dateCrt, 1), Utils.getDateFormat(_myLang)));
    }

    public void onCalendarLeft(View view) {
        // Steps one day back, updates the three labels, then reloads; onCalendarRight does the
        // same one day forward.
        _dateCrt = Utils.addDays(_dateCrt, -1);
        setCalendarDate();

        //refresh the data
        runAsyncTask();
    }

    public void onCalendarRight(View view) {
        _dateCrt = Utils.addDays(_dateCrt, 1);
        setCalendarDate();

        //refresh the data
        runAsyncTask();
    }

    public void onShowCalendar(View view) {
        //set date
        showDatePicker();
    }

    private void showDatePicker() {
        // The dialog opens on _dateCrt read in the default time zone.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(_dateCrt);
        DatePickerDialog dateDialog = new DatePickerDialog(this, datePickerListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dateDialog.show();
    }

    private final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            String sYear = String.valueOf(selectedYear);
            // DatePicker months are 0-based, so 0 becomes "1"; single-digit day and month still
            // parse, because SimpleDateFormat accepts fewer digits for dd and MM when the fields
            // are separated.
            String sMonth = String.valueOf(selectedMonth + 1);
            String sDay = String.valueOf(selectedDay);
            String slctDate = sDay + "/" + sMonth + "/" + sYear;

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                _dateCrt = sdf.parse(slctDate);

                //refresh the date
                setCalendarDate();

                //refresh the data
                runAsyncTask();
            }
            catch (Exception ex) {
                // A parse failure is only printed: _dateCrt, the labels and the loaded data stay
                // as they were.
                ex.printStackTrace();
            }
        }
    };

    ///POINTS DATA

    private void runAsyncTaskPoints(long livrId) {
        //no number, no work
        if(!hasNumber()) return;

        // Silent, so no dialog; CALL_INDEX_POINTS travels with the task into processFinish.
        RoutingPointsAsyncTask task = new RoutingPointsAsyncTask(CALL_INDEX_POINTS, true);

        //this to set delegate/listener back to this class
        task.delegate = this;

        //execute the async task
        //pass any params in here
        task.execute(_myToken, "" + _preferences.get_comp_id(), "" + livrId);
    }

    /**
     * Sends an authorized GET for one delivery's points and returns the body; on any failure the
     * flags set here produce a toast, and processFinish is still called with "".
     */
    private class RoutingPointsAsyncTask extends AsyncTask<String, Void, String> {

        //you may separate this or combined to caller class.
        public AsyncResponse delegate = null;
        /**
         * Written in doInBackground on the worker thread and read in onPostExecute on the UI
         * thread; AsyncTask makes those writes visible to onPostExecute.
         */
        private boolean _errInTask = false;
        private String _errMessage = "";
        private ProgressDialog _waitDialog = null;

        private final boolean _silent;
        private final int _callIndex;

        public RoutingPointsAsyncTask(int callIndex, boolean silent) {
            this._silent = silent;
            this._callIndex = callIndex;
        }

        @Override
        protected void onPreExecute() {
            _errInTask = false;
            _errMessage = "";

            // Silent tasks leave _waitDialog null, so onPostExecute has nothing to dismiss.
            if(!_silent) {
                _waitDialog = new ProgressDialog(RoutingActivity.this);
                _waitDialog.setTitle(Language.getString(RoutingActivity.this, R.string.loading));
                _waitDialog.setMessage(Language.getString(RoutingActivity.this, R.string.pleasewaitt));
                _waitDialog.setCancelable(true);
                _waitDialog.setIndeterminate(true);
                _waitDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            int http_code = 0;
            HttpURLConnection urlConnection = null; //connection

            try {
                String _token = "Bearer " + strings[0];
                final String _cmp_id = strings[1];
                final String _livrareId = strings[2];

                //set your URL
                String uri = Utils.getURL("routing/punctedetalii") + "?companieId=" + _cmp_id + "&livrareId=" + _livrareId;
                Log.e("uri", uri);

                URL url = new URL(uri);
                urlConnection = (HttpURLConnection) url.openConnection();

                //set http header, if has
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Authorization", _token); //add auth header

                //connect
                urlConnection.connect();

                //get http code
                http_code = urlConnection.getResponseCode();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // readLine drops line breaks, so the body is joined into one line; JSON parsing
                // does not depend on them.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                bufferedReader.close();
                //set result
                result = stringBuilder.toString();
            }
            catch (MalformedURLException error) {
                _errInTask = true;
                // http_code is still 0 when the failure happens before a response code is read, so
                // the message then ends in 0.
                _errMessage = Language.getString(RoutingActivity.this, R.string.ErrInvalidURL) + http_code;
                Utils.handleException(error);
            }
            catch (IOException error) {
                _errInTask = true;
                _errMessage = Language.getString(RoutingActivity.this, R.string.ErrInvalidRequest)  + http_code;
                Utils.handleException(error);
            }
            catch (Exception error) {
                _errInTask = true;
                _errMessage = Language.getString(RoutingActivity.this, R.string.ErrUnexpected) + http_code;
                Utils.handleException(error);
            }
            finally {
                if(urlConnection != null)
                    urlConnection.disconnect();

                // Any other 2xx code such as 201 or 204 also empties the result, and so does 0
                // after an early failure.
                if(http_code != HttpURLConnection.HTTP_OK) {
                    result = ""; //only a successful response is passed on
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            //close dialog first
            try {
                // A failed dismiss is only printed, so the delegate is still reached.
                if(_waitDialog != null && _waitDialog.isShowing())
                    _waitDialog.dismiss();
            }
            catch (Exception dialogError) {
                dialogError.printStackTrace();
            }

            //handle error
            if(_errInTask) {
                Toast.makeText(RoutingActivity.this, _errMessage, Toast.LENGTH_SHORT).show();
            }

            //invoke processing step
            delegate.processFinish(result, _callIndex);
        }
    }

    ///MAIN DATA

    private void runAsyncTask() {
        //no number, no work
        if(!hasNumber()) return;

        RoutingAsyncTask task = new RoutingAsyncTask();

        //this to set delegate/listener back to this class
        task.delegate = this;

        //execute the async task
        //pass any params in here
        task.execute(_myToken, "" + _preferences.get_comp_id(), _preferences.get_user_id(""), _myLang, "" + _preferences.get_auto_id(),
                    Utils.dateToString(_dateCrt, "yyyy-MM-dd"));
    }

    /**
     * Same request and error handling as RoutingPointsAsyncTask, but it always shows a dialog and
     * always reports CALL_INDEX_ROUTING.
     */
    private class RoutingAsyncTask extends AsyncTask<String, Void, String> {

        //you may separate this or combined to caller class.
        public AsyncResponse delegate = null;
        private boolean _errInTask = false;
        private String _errMessage = "";
        private ProgressDialog _waitDialog = null;

        public RoutingAsyncTask() {

        }

        @Override
        protected void onPreExecute() {
            _errInTask = false;
            _errMessage = "";

            _waitDialog = new ProgressDialog(RoutingActivity.this);
            _waitDialog.setTitle(Language.getString(RoutingActivity.this, R.string.loading));
            _waitDialog.setMessage(Language.getString(RoutingActivity.this, R.string.pleasewaitt));
            // Cancelling only closes the dialog; the task keeps running and still calls
            // processFinish.
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            int http_code = 0;
            HttpURLConnection urlConnection = null; //connection

            try {
                String _token = "Bearer " + strings[0];
                final String _cmp_id = strings[1];
                final String _usr_id = strings[2];
                // Shadows the activity's _myLang inside this method; the value is the one passed
                // at index 3.
                final String _myLang = strings[3];
                final String _vh_id = strings[4];
                final Date _dt = Utils.stringToDate(strings[5], "yyyy-MM-dd");
                // Both bounds are derived from the parsed day and formatted without a time part,
                // then URL-encoded in the query.
                final String _sql_start = Utils.dateToString(Utils.getDay(_dt), "yyyy-MM-dd");
                final String _sql_end = Utils.dateToString(Utils.endOfDay(_dt), "yyyy-MM-dd");

                //set your URL
                String uri = Utils.getURL("routing/planificaridetaliat") + "?companieId=" + _cmp_id + "&vehiculIdList=" + _vh_id
                        + "&startDate=" + URLEncoder.encode(_sql_start, "UTF-8") + "&endDate=" + URLEncoder.encode(_sql_end, "UTF-8")
                        + "&userId=" + _usr_id + "&lang=" + _myLang;
                Log.e("uri", uri);

                URL url = new URL(uri);
                urlConnection = (HttpURLConnection) url.openConnection();

                //set http header, if has
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Authorization", _token); //add auth header

                //connect
                urlConnection.connect();

                //get http code
                http_code = urlConnection.getResponseCode();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                bufferedReader.close();
                //set result
                result = stringBuilder.toString();
            }
            catch (MalformedURLException error) {
                _errInTask = true;
                _errMessage = Language.getString(RoutingActivity.this, R.string.ErrInvalidURL) + http_code;
                Utils.handleException(error);
            }
            catch (IOException error) {
                _errInTask = true;
                _errMessage = Language.getString(RoutingActivity.this, R.string.ErrInvalidRequest)  + http_code;
                Utils.handleException(error);
            }
            catch (Exception error) {
                _errInTask = true;
                _errMessage = Language.getString(RoutingActivity.this, R.string.ErrUnexpected) + http_code;
                Utils.handleException(error);
            }
            finally {
                if(urlConnection != null)
                    urlConnection.disconnect();

                // Any other 2xx code such as 201 or 204 also empties the result, and so does 0
                // after an early failure.
                if(http_code != HttpURLConnection.HTTP_OK) {
                    result = ""; //only a successful response is passed on
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            //close dialog first
            try {
                if(_waitDialog != null && _waitDialog.isShowing())
                    _waitDialog.dismiss();
            }
            catch (Exception dialogError) {
                dialogError.printStackTrace();
            }

            //handle error
            if(_errInTask) {
                Toast.makeText(RoutingActivity.this, _errMessage, Toast.LENGTH_SHORT).show();
            }

            //invoke processing step
            delegate.processFinish(result, CALL_INDEX_ROUTING);
        }
    }

    @Override
    public void processFinish(String respString, int callIndex) {
        try {

            if(Utils.isNullOrEmpty(respString)) {
                throw new Exception("Null or empty response!");
            }

            if(callIndex == CALL_INDEX_ROUTING) {
                //parse
                _rs = PlanificariDetaliatRS.deserialize(respString);
                // A null parse or succes false both throw, the latter with the response's errors
                // and warnings appended to the ErrUnexpected text.
                if(_rs == null) {
                    throw new Exception("Error on deserialize response!");
                }
                else if(!_rs.succes) {

                    String resMsg = Language.getString(this, R.string.ErrUnexpected) + _rs.getErrors() + _rs.getWarnings();
                    throw new Exception(resMsg);
                }

                //set the results & resfresh
                _adapter.setListItems(_rs.results);
                _adapter.notifyDataSetChanged();

                //change footer labels
                setFooterData();

                // the new day's plan makes the map be drawn again when it is next shown
                _markers = null;
                //code for map now
                CheckBox chk = findViewById(R.id.chk_routing_map);
                // With the map visible it is redrawn at once; otherwise the null _markers makes
                // onShowMap draw it when the box is next checked.
                if (chk.isChecked()) {
                    //if map is checked, load the map
                    setMapData();
                }
            }
            else if(callIndex == CALL_INDEX_POINTS) {
                //parse
                PuncteMatriceRS rs = PuncteMatriceRS.deserialize(respString);
                if(rs == null) {
                    throw new Exception("Error on deserialize response!");
                }
                else if(!rs.succes) {

                    String resMsg = Language.getString(this, R.string.ErrUnexpected) + rs.getErrors() + rs.getWarnings();
                    throw new Exception(resMsg);
                }

                // The first point's matriceId is looked up as a livrareId in the current plan; the
                // whole response is drawn in that entry's route colour, and nothing is drawn when
                // no entry matches.
                if(rs.hasResults()) {

                    PlanificariDetaliat pct = _rs.findByLivrareId(rs.results.get(0).matriceId);
                    if(pct != null) {
                        //add the polyline to this result from below
                        setMapDataPoints(rs.results, pct.getRouteColor());
                    }

                }
            }

        }
        catch (JsonSyntaxException ex) {
            // Malformed JSON from either deserialize call ends up here, handled the same way as
            // the general catch below.
            Utils.handleException(ex, getApplicationContext());
        }
        catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }
}
