/*
 * Shows radar messages for the vehicle stored in preferences in a list and on a Google Map, and
 * lets the user report new radars. onResume starts a Handler loop that fetches the day's messages
 * at once and then again after each refresh interval, and onPause stops that loop. runAsyncTask
 * packs positional string parameters into a RadarAsyncTask, which sends an authorized GET request
 * off the main thread and passes the body back through processFinish. processFinish deserializes
 * the reply, swaps the list the adapter shows and puts the first radar on the map. Tapping a row
 * shows that radar instead.
 */
package ro.renrerex.fmmobile;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import ro.renrerex.fmmobile.models.MesajRadar;
import ro.renrerex.fmmobile.models.MesajeRadarRS;

/**
 * Acts as its own AsyncResponse delegate and map callback, so task results and map readiness both
 * arrive here on the main thread.
 */
public class RadarActivity extends FragmentActivity implements AsyncResponse, OnMapReadyCallback {
    RadarArrayAdapter adapter;
    ListView listView;
    GoogleMap map;
    /**
     * Holds the latest successful fetch. Its results list is the one that both the adapter and the
     * item click handler index, so both must point at the same list, as processFinish ensures.
     */
    MesajeRadarRS _rs = new MesajeRadarRS();
    private String _myLang = "";
    private String _myToken = "";
    private int _vehiculId = 0;
    /**
     * Message type requested by both the periodic refresh and the manual refresh.
     */
    private final int _tipMesajRadarView = MesajRadar.TIP_MESAJ_RADAR_GENERAT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_radar);

        try {
            // Preferences are created first because the vehicle id, token, company id, user id and
            // refresh interval used by every later request are read from them.
            this._preferences = new FMPreferences(this);
            this._vehiculId = this._preferences.get_auto_id();
            this._myToken = this._preferences.get_access_token("");
            this._myLang = Language.setDefaultLocale(this);
            listView = findViewById(R.id.list_radar);
            // The adapter starts on whatever results the fresh _rs holds, until processFinish
            // supplies a fetched list.
            adapter = new RadarArrayAdapter(this, _rs.results);
            listView.setAdapter(adapter);

            on_start();
            this.onClickItemListView();

            this.setMapInitial();
        }catch (Exception ex) {
            Utils.handleException(ex, this.getApplicationContext());
        }
    }

    public void on_start() {
        setLanguage();
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();

        // Back navigation returns to MenuActivity with the extra noSplash set to "1" and finishes
        // this activity.
        this.onBack(findViewById(android.R.id.content));
    }

    public void onBack(View view) {
        try {
            Intent i = new Intent(RadarActivity.this, MenuActivity.class);
            i.putExtra("noSplash", "1");
            startActivity(i);
            finish();
        }catch (Exception ex) {
            Utils.handleException(ex, this.getApplicationContext());
        }
    }

    @Override
    public void onResume() {
        // onPause nulls _downloaderMesseges, so after a normal pause and resume the guarded clear
        // below is skipped and a fresh loop is built.
        _handler = new Handler();
            /* Caut datele periodic. */
        if (_downloaderMesseges != null) {
            _handler.removeCallbacksAndMessages(null);
        }
        _downloaderMesseges = new Runnable() {
            @Override
            public void run() {
                runAsyncTask(ActionFunction.GET_MESSAGE_BY_DAY, _tipMesajRadarView, 0, 0);
                // The runnable reschedules itself after each fetch. The refresh preference is in
                // minutes, and 0 falls back to 1; for example "5" gives 5 * 60000 = 300000 ms
                // between fetches.
                int refreshTime = Utils.stringToInt(_preferences.get_refresh());
                if (refreshTime == 0)
                    refreshTime = 1; //minute
                refreshTime *= (1000*60);
                //start it again after the refresh interval
                _handler.postDelayed(_downloaderMesseges, refreshTime);
            }
        };
        // Calling run directly fetches once now instead of waiting a full interval first.
        _downloaderMesseges.run();

        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        try {
            // Removing the callbacks and dropping both references stops the refresh loop while the
            // activity is not in the foreground. onResume rebuilds the loop.
            if (_handler != null) {
                _handler.removeCallbacks(_downloaderMesseges);
                _handler.removeCallbacksAndMessages(null);
                _handler = null;
                _downloaderMesseges = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onPause();
    }

    /**
     * Manual refresh, wired from the layout. It fetches the same data and leaves the periodic
     * schedule as it is.
     */
    public void onRefresh(View view) {
        runAsyncTask(ActionFunction.GET_MESSAGE_BY_DAY, _tipMesajRadarView, 0, 0);
    }

    private void onClickItemListView() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // position indexes _rs.results directly, which matches the rows because
                // processFinish hands this same list to the adapter.
                if (_rs.results != null && _rs.results.size() > 0) {
                    MesajRadar item = _rs.results.get(position);
                    setMapData(item);
                }
            }
        });
    }

    private void setMapInitial() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map_radar);
        // The map arrives asynchronously in onMapReady, and map stays null until then.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        if (map != null) {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.getUiSettings().setZoomControlsEnabled(true);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(false);
        }
    }

    /**
     * Adds a marker for the radar, centres the camera on it at zoom 15 and opens the marker's info
     * window. TIP_RADAR_FIX gets the fixed icon, and any other tipRadarID gets the mobile one.
     */
    private void setMapData(MesajRadar radar) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(radar.getPozitie());
        if (radar.tipRadarID == MesajRadar.TIP_RADAR_FIX)
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.radar_fix_marker));
        else
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.radar_mobil_marker));
        Marker mark = map.addMarker(markerOptions);

        // shift the camera slightly north of the marker
        double cameraLatitude = radar.latitudine + (90 / Math.pow(2, 17));
        // 90 / 2^17 = 90 / 131072, about 0.000687 degrees, or roughly 76 m of latitude, added to
        // the radar's latitude.
        LatLng cameraTarget = new LatLng(cameraLatitude, radar.longitudine);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraTarget, 15.0f));
        map.animateCamera(CameraUpdateFactory.zoomTo(15.0f), 200, null);
        mark.showInfoWindow();
    }

    /**
     * Each of the four report buttons sends CREATE_MESSAGE with TIP_MESAJ_RADAR_RAPORTAT. Mobile
     * or Fix selects TIP_RADAR_MOBIL or TIP_RADAR_FIX, and Left or Right selects SENS_RADAR_OPUS
     * or SENS_RADAR_IN_SENS.
     */
    public void onMobileLeft(View view) {
        runAsyncTask(ActionFunction.CREATE_MESSAGE, MesajRadar.TIP_MESAJ_RADAR_RAPORTAT, MesajRadar.TIP_RADAR_MOBIL, MesajRadar.SENS_RADAR_OPUS);
    }

    public void onMobileRight(View view) {
        runAsyncTask(ActionFunction.CREATE_MESSAGE, MesajRadar.TIP_MESAJ_RADAR_RAPORTAT, MesajRadar.TIP_RADAR_MOBIL, MesajRadar.SENS_RADAR_IN_SENS);
    }

    public void onFixLeft(View view) {
        runAsyncTask(ActionFunction.CREATE_MESSAGE, MesajRadar.TIP_MESAJ_RADAR_RAPORTAT, MesajRadar.TIP_RADAR_FIX, MesajRadar.SENS_RADAR_OPUS);
    }

    public void onFixRight(View view) {
        runAsyncTask(ActionFunction.CREATE_MESSAGE, MesajRadar.TIP_MESAJ_RADAR_RAPORTAT, MesajRadar.TIP_RADAR_FIX, MesajRadar.SENS_RADAR_IN_SENS);
    }

    /**
     * Every request passes through this check. With no vehicle id stored (0 or negative) it shows
     * a toast and blocks the call, including each periodic refresh.
     */
    private boolean hasNumber() {
        if (_vehiculId <= 0) {
            Toast.makeText(RadarActivity.this, Language.getString(this, R.string.title_enter_car_numver), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private FMPreferences _preferences;
    private void setTextViewLanguage (int textViewId, int textId) {
        ((TextView)findViewById(textViewId)).setText(Language.getString(RadarActivity.this, textId));
    }

    /**
     * Fills the header labels through Language.getString rather than keeping the text from the
     * layout.
     */
    private void setLanguage() {
        setTextViewLanguage(R.id.radar_txt_title, R.string.atentradar);
        setTextViewLanguage(R.id.incommingradars, R.string.incommingradars);
        setTextViewLanguage(R.id.txt_refresh, R.string.refresh);
    }

    private enum ActionFunction {
        GET_MESSAGE_BY_DAY,
        CREATE_MESSAGE
    }

    /**
     * Parameters reach the task by position, so their order here must match the indices read in
     * doInBackground. For GET_MESSAGE_BY_DAY the order is token, company id, language, today's
     * date as yyyy-MM-dd, vehicle id, message type, user id. For CREATE_MESSAGE it is token,
     * company id, language, vehicle id, radar type, direction. Only tipRadarId and sensRadarId are
     * sent for reports.
     */
    private void runAsyncTask(ActionFunction action, int tipMesajId, int tipRadarId, int sensRadarId) {
        if (!hasNumber())
            return;

        RadarAsyncTask asyncTask = new RadarAsyncTask(action);
        asyncTask.delegate = this;

        Date myDate = new Date();

        switch (action) {
            case GET_MESSAGE_BY_DAY:
                asyncTask.execute(_myToken, _preferences.get_comp_id() + "",
                                  _myLang, Utils.dateToString(myDate, "yyyy-MM-dd"),
                                  _vehiculId + "", tipMesajId + "",
                                  _preferences.get_user_id(""));
                break;
            case CREATE_MESSAGE:
                asyncTask.execute(_myToken, _preferences.get_comp_id() + "",
                                  _myLang, _vehiculId + "", tipRadarId + "",
                        sensRadarId + "");
                break;
            default:
                break;
        }
    }

    /**
     * Performs one request per instance. An AsyncTask can be executed only once, so runAsyncTask
     * builds a new one for every call.
     */
    private class RadarAsyncTask extends AsyncTask<String, Void, String> {
        public AsyncResponse delegate=null;
        private final ActionFunction _action;
        /**
         * Stays null for CREATE_MESSAGE, so reports run without a progress dialog.
         */
        private ProgressDialog _waitDialog = null;
        private boolean _errInTask = false;
        private String _errMessage = "";

        public RadarAsyncTask(ActionFunction action) {
            this._action = action;
        }

        @Override
        protected void onPreExecute() {
            _errInTask = false;
            _errMessage = "";
            if (_action == ActionFunction.GET_MESSAGE_BY_DAY) {
                _waitDialog = new ProgressDialog(RadarActivity.this);
                _waitDialog.setTitle(Language.getString(RadarActivity.this, R.string.loading));
                _waitDialog.setMessage(Language.getString(RadarActivity.this, R.string.pleasewaitt));
                _waitDialog.setCancelable(true);
                _waitDialog.setIndeterminate(true);
                _waitDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            URL myUrl = null;
            HttpURLConnection connection = null;
            int responseCode = 0;

            String urlString;
            String serverResponse = "";

            try {
                // The first three parameters are shared by both actions. The remaining ones are
                // read according to _action.
                String token = "Bearer " + params[0];
                String companieCode = params[1];
                String lang = params[2];
                switch (_action) {
                    case GET_MESSAGE_BY_DAY:
                        String dataDeLa = params[3];//"yyyy-MM-dd"
                        String vehiculID = params[4];
                        String tipMesajID = params[5];
                        String userId = params[6];
                        // Only the date is URL-encoded. The other values are appended as given.
                        urlString = Utils.getURL("mesajeradar") + "?companieId=" + companieCode
                                + "&dataDeLa=" + URLEncoder.encode(dataDeLa, "UTF-8")
                                + "&vehiculId=" + vehiculID + "&tipMesajId=" + tipMesajID
                                + "&userId=" + userId + "&lang=" + lang;
                        break;
                    case CREATE_MESSAGE:
                        vehiculID = params[3];
                        String tipRadarID = params[4];
                        String sensRadarID = params[5];
                        urlString = Utils.getURL("mesajeradar/insertmesaj") + "?companieId=" + companieCode
                                + "&vehiculId=" + vehiculID + "&tipRadarId=" + tipRadarID
                                + "&sensRadarId=" + sensRadarID + "&lang=" + lang;
                        break;
                    default:
                        urlString = "";
                        break;
                }

                myUrl = new URL(urlString);

                connection = (HttpURLConnection) myUrl.openConnection();

                //Create connection
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type",
                        "application/json;charset=UTF-8");
                connection.setRequestProperty("Authorization", token);

                connection.connect();
                // responseCode stays 0 if an exception is thrown before a response arrives, so the
                // error texts then end in 0.
                responseCode = connection.getResponseCode();

                // For error statuses HttpURLConnection.getInputStream throws IOException. That
                // case lands in the ErrInvalidRequest branch with the status appended, for example
                // 404.
                BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line;
                StringBuilder response = new StringBuilder();
                while((line = rd.readLine()) != null) {
                    response.append(line);
                }
                rd.close();

                serverResponse = response.toString();

            } catch(MalformedURLException ex) {
                this._errInTask = true;
                this._errMessage = Language.getString(RadarActivity.this, R.string.ErrInvalidURL) + responseCode;
                Utils.handleException(ex);
            } catch (IOException ex) {
                this._errInTask = true;
                this._errMessage = Language.getString(RadarActivity.this, R.string.ErrInvalidRequest) + responseCode;
                Utils.handleException(ex);
            } catch (Exception ex) {
                this._errInTask = true;
                this._errMessage = Language.getString(RadarActivity.this, R.string.ErrUnexpected) + responseCode;
                Utils.handleException(ex);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Any status other than 200 yields an empty string, which processFinish rejects as an
            // error.
            if (responseCode != HttpURLConnection.HTTP_OK)
                serverResponse = "";

            return serverResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                //close waiting dialog here
                if (_waitDialog != null && _waitDialog.isShowing())
                    _waitDialog.dismiss();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            if (_errInTask) {
                Toast.makeText(RadarActivity.this, _errMessage, Toast.LENGTH_SHORT).show();
            }

            // The delegate is called even after a failure, with an empty result, so errors also
            // surface through processFinish.
            delegate.processFinish(result, 0);
        }
    }

    @Override
    public void processFinish(String response, int asyncID) {
        try{
            if (Utils.isNullOrEmpty(response)) throw new Exception("Null or empty response!");

            MesajeRadarRS rs = MesajeRadarRS.deserialize(response);
            if (rs == null) throw new Exception("Error on deserialize response!");

            if (!rs.succes) {
                // The message joins the localized ErrUnexpected prefix with the server's errors
                // and warnings.
                String err = Language.getString(this, R.string.ErrUnexpected) + rs.getErrors() + rs.getWarnings();
                throw new Exception(err);
            }

            switch (rs.echo) {
                case "insert":
                    //insert succes
                    break;
                default:
                    _rs = rs;
                    // setListItems only swaps the adapter's reference, so notifyDataSetChanged is
                    // needed to redraw the rows.
                    adapter.setListItems(_rs.results);
                    adapter.notifyDataSetChanged();
                    if (_rs.results != null && _rs.results.size() > 0) {
                        listView.setSelection(0);
                        setMapData(_rs.results.get(0));
                    }
            }
        }
        catch (JsonSyntaxException ej) {
            Utils.handleException(ej, this.getApplicationContext());
        }
        catch (Exception ex) {
            Utils.handleException(ex, this.getApplicationContext());
        }
    }
/* Periodical refresh
**********************************************/
    Handler _handler;
    /**
     * Handler and runnable of the periodic refresh. Both are created in onResume and cleared in
     * onPause.
     */
    Runnable _downloaderMesseges;
}
