/*
 * Base screen for the route views: it loads the stored session (server URL, vehicle, token,
 * language), starts background requests to the server and handles their replies. Every request
 * goes through a runAsyncTask… method, which cancels the previous task of the same kind, sets this
 * activity as delegate and starts a new one with string parameters. Each task reports back to
 * processFinish, which picks a branch by call index and then calls a hook that subclasses
 * override. Notification broadcasts, location permission and last known location, the camera
 * scanner, external navigation apps and the rerouting request share the fields declared below.
 */
package ro.renrerex.fmmobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.JsonSyntaxException;
import com.google.zxing.client.android.CaptureActivity;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ro.renrerex.fmmobile.models.ClientiRS;
import ro.renrerex.fmmobile.models.Comanda;
import ro.renrerex.fmmobile.models.ComenziRQ;
import ro.renrerex.fmmobile.models.Response;
import ro.renrerex.fmmobile.models.SarciniRS;
import ro.renrerex.fmmobile.models.SearchRS;
import ro.renrerex.fmmobile.models.firebase.NotifManager;
import ro.renrerex.fmmobile.models.firebase.NotifMessage;

/**
 * Subclasses supply the layout and override the empty hooks (setTxtDate, processFinishSarcini,
 * processFinishGeocode, processFinishCliUpd). The base class handles the request lifecycle,
 * permissions and notification sound.
 */
public abstract class RouteBaseActivity extends FragmentActivity implements AsyncResponse
{
    // tasks
    protected RoutesAsyncTask _asyncTaskSarcini = null;
    /**
     * Each of these slots holds the newest task of its kind. The matching run method calls
     * cancel(true) on the old task before replacing it, so only the newest request of each kind is
     * tracked.
     */
    protected StatsAsyncTask _asyncTaskStatusuri = null;
    protected RoutesSendAsyncTask _asyncTaskRutare = null;
    protected RoutesGeocodingAsyncTask _asyncTaskGeocode = null;
    protected RoutesClientUpdateAsyncTask _asyncTaskCliUpd = null;
    protected StatUpdateAsyncTask _asyncTaskStatUpd = null;

    // async calls
    protected final int CALL_INDEX_SARCINI = 0;
    /**
     * processFinish branches on these values. They must stay distinct, and each run method must
     * pass the one that matches its branch to its task's constructor.
     */
    protected final int CALL_INDEX_STATUSURI = 1;
    protected final int CALL_INDEX_RUTARE = 2;
    protected final int CALL_INDEX_GEOCODING = 3;
    protected final int CALL_INDEX_CLIENT_UPDATE = 4;
    protected final int CALL_INDEX_STATUS_UPDATE = 5;

    /**
     * Language code returned by Language.setDefaultLocale in onCreate. It is sent with the task,
     * client-update and geocoding-related requests.
     */
    protected String _myLang = "";
    /**
     * Access token read once in onCreate. runAsyncTaskStatUpd reads the token from preferences
     * again instead of using this copy.
     */
    protected String _myToken = "";
    /**
     * Zero or less means no vehicle is chosen. hasNumber blocks loading tasks in that case.
     */
    protected int _vehiculId = 0;
    protected String _nrInmatriculare = "";
    /**
     * Day whose tasks are requested. It is formatted as yyyy-MM-dd for the tasks request and
     * copied into the synthetic location element when rerouting. A notification for another day
     * replaces it.
     */
    protected Date _dateCrt;
    /**
     * Starts as an empty response so onClickRerouting can call hasResults before the first load.
     * It is replaced by every deserialized tasks response, even one that later fails its success
     * check.
     */
    protected SarciniRS _rsSarcini = new SarciniRS();

    /**
     * Only one sound plays at a time. playRingTone stops the previous one, and onRefresh and
     * onStop also stop it.
     */
    protected Ringtone _ringtone;
    protected BroadcastReceiver _notifReceiver;
    protected GoogleMap _map;
    /**
     * Sent unchanged as an extra parameter of every status update request.
     */
    protected String _foundAddress = "";
    /**
     * Filled by requestLastLocation. It is the fallback position for status updates, the starting
     * point for rerouting and the marker shown by showLastLocation.
     */
    protected Location _lastLocation;
    protected FusedLocationProviderClient _fusedLocationClient;
    protected FMPreferences _preferences;
    /**
     * Request code that onRequestPermissionsResult matches to tell location answers from camera
     * answers.
     */
    protected final int REQUEST_LOCATION = 12345;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Preferences must be loaded before anything else here, because every later step reads
        // from them.
        super.onCreate(savedInstanceState);

        // shared prefs
        _preferences = new FMPreferences(this);

        // Static base URL shared by the request classes. It is set here, before any task can
        // start.
        Utils.URL_BASE = _preferences.get_serverUrlBase();
        _vehiculId = _preferences.get_auto_id();
        _nrInmatriculare = _preferences.get_auto_number("");
        _myToken = _preferences.get_access_token("");
        _myLang = Language.setDefaultLocale(this);

        _fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // The location permission is asked for on start only when the stored statuses have
        // auto-change enabled. The returned flag is ignored here; a grant leads on to
        // requestLastLocation(true) through onRequestPermissionsResult.
        if (_preferences.get_StatusRS() != null && _preferences.get_StatusRS().isAutoChangeStatus())
        {
            // on activity start ask for location permission if required
            isAccessFineLocationGranted();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // A new receiver is created on each start and unregistered in onStop, so broadcasts are
        // handled only while the activity is visible.
        _notifReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                //Retrieve the ID and Message from the intent
                long idComanda = intent.getLongExtra("punctdeatinsid", 0);
                String sound = intent.getStringExtra("sound");

                // A missing id extra becomes 0 and a missing sound becomes null.
                // updateNotificationsControls and playRingTone handle both.
                updateNotificationsControls(idComanda, sound);
            }
        };

        // Only broadcasts with exactly this action string reach the receiver, so the sender must
        // use the same text.
        registerReceiver(_notifReceiver, new IntentFilter("INTENT_FILTER_NOTIFICATION_FM"));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        try
        {
            // The sound is stopped and the receiver unregistered inside one try block. Any failure
            // goes to Utils.handleException instead of escaping the lifecycle callback.
            if(_ringtone != null && _ringtone.isPlaying())
                _ringtone.stop();
            if(_notifReceiver != null)
                unregisterReceiver(_notifReceiver);
        }
        catch (Exception ex)
        {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Guard used before loading tasks. It shows a short toast and returns false while no vehicle
     * id above zero is stored.
     */
    protected boolean hasNumber()
    {
        if (_vehiculId <= 0)
        {
            Toast.makeText(this, Language.getString(this, R.string.title_enter_car_numver), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Reacts to a broadcast only when the last stored notification for that point belongs to the
     * stored company and vehicle. Both the current date and the notification date must also be
     * set. Otherwise the broadcast is ignored with no feedback.
     */
    private void updateNotificationsControls(long idComanda, String sound)
    {
        // search notification
        NotifMessage notif = NotifManager.findLastComandaByPunctDeAtinsId(idComanda);
        if (notif != null && notif.getCompanieId() == _preferences.get_comp_id()
                && notif.getVehiculId() == _preferences.get_auto_id()
                && _dateCrt != null && notif.getData() != null)
        {
            Log.e("FM Data notificare: ", notif.getData().toString());

            // Days are compared, not full timestamps. A notification from a later hour of the
            // shown day keeps the date. One for another day moves the screen to that day and calls
            // setTxtDate before the reload.
            if (!Utils.getDay(_dateCrt).equals(Utils.getDay(notif.getData())))
            {
                _dateCrt = notif.getData();
                setTxtDate();
            }

            // update controls
            runAsyncTaskSarcini();
            // play the audio file
            playRingTone(RingtoneManager.TYPE_NOTIFICATION, sound);

            // display message
            Toast.makeText(this, notif.title, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts from the system default sound of the given type. A sound value of "alarma" or "stop",
     * in any letter case, switches to the bundled raw resource of that name; any other value keeps
     * the default.
     */
    private void playRingTone(int ringTone, String sound)
    {
        try
        {
            Log.e("FM_SOUND", String.valueOf(sound));
            Uri uri = RingtoneManager.getDefaultUri(ringTone);
            // check sound
            if (!Utils.isNullOrEmpty(sound))
            {
                if (sound.equalsIgnoreCase("alarma"))
                    uri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.alarma);
                else if (sound.equalsIgnoreCase("stop"))
                    uri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.stop);
            }
            Log.e("FM_SOUND_URI", uri.toString());
            // play the audio file, stopping the one still playing
            if (_ringtone != null && _ringtone.isPlaying()) _ringtone.stop();
            // Any failure here, such as a sound that cannot be resolved, is only printed. The task
            // reload that triggered the sound still takes place.
            _ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
            _ringtone.play();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Empty hook. Subclasses that display _dateCrt override it so a date change from a
     * notification shows up on screen.
     */
    protected void setTxtDate()
    {
    }

    /**
     * Shows the filter icon and label in the "on" style when a status filter is stored in
     * preferences, and in the normal style otherwise. It must run again after the filter changes.
     */
    protected void setupFilterState()
    {
        TextView text = findViewById(R.id.txt_filter);
        ImageView image = findViewById(R.id.img_filter);
        if(_preferences.has_filter_status())
        {
            image.setImageResource(R.drawable.filter_icon_on);
            text.setTextColor(getResources().getColor(R.color.statusTxtOn));
        }
        else
        {
            image.setImageResource(R.drawable.filter_icon_off);
            text.setTextColor(getResources().getColor(R.color.textTitle));
        }
    }

    // application must provide onClick listener
    public void onFilter(View view)
    {
        // Opens the status filter list in a focusable popup placed just under the tapped view. The
        // task reload waits until the popup closes, not each tap in the list.
        try
        {
            // inflate the popup layout
            View popUpView = getLayoutInflater().inflate(R.layout.layout_filter, null);
            // create the popup window
            int width = 600;
            // Fixed width in pixels; the height follows the list content.
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The popup needs a background drawable, even a blank one, so that touches outside it
            // close it and fire the dismiss listener.
            final PopupWindow popupWindow = new PopupWindow(popUpView, width, height);
            // get list from popup
            ListView listView = popUpView.findViewById(R.id.listStatsFilter);
            // fill with data
            StatsArrayAdapterFilter adapter = new StatsArrayAdapterFilter(this, _preferences);
            // The adapter receives the shared preferences object, which setupFilterState reads
            // after the popup closes.
            listView.setAdapter(adapter);
            // enable focusable
            popupWindow.setFocusable(true);
            // empty solid background, translucent
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            // get location
            int[] location = new int[2];
            // get location on screen
            view.getLocationOnScreen(location);
            // show the popup at bottom of the clicked text
            popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1] + view.getHeight());

            // refresh tasks when the popup window is dismissed
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                // On close, the tasks are requested again with the current filter and the filter
                // indicator is redrawn to match.
                @Override
                public void onDismiss()
                {
                    // execute the task to filter tasks
                    runAsyncTaskSarcini();
                    // settings for filter border
                    setupFilterState();
                }
            });
        }
        catch (Exception ex)
        {
            // Any failure while building or showing the popup is routed to the common handler, and
            // no popup appears.
            Utils.handleException(ex, getApplicationContext());
        }
    }

    // application must provide onClick listener
    public void onRefresh(View view)
    {
        // execute the task to refresh tasks
        runAsyncTaskSarcini();

        // stop a playing audio file
        if( _ringtone != null && _ringtone.isPlaying()) _ringtone.stop();
    }

    /**
     * Loads the tasks for the stored company and vehicle on _dateCrt. The string parameters go in
     * this order: company id, vehicle id, date, token, language, user id. The reply arrives in
     * processFinish under CALL_INDEX_SARCINI.
     */
    protected void runAsyncTaskSarcini()
    {
        // check car number
        if (!hasNumber()) return;

        // Canceling the older load first means a slow earlier reply is not the one kept in this
        // slot.
        if (_asyncTaskSarcini != null)
        {
            _asyncTaskSarcini.cancel(true);
            _asyncTaskSarcini = null;
        }
        _asyncTaskSarcini = new RoutesAsyncTask(this, CALL_INDEX_SARCINI);
        // callback to processFinish from AsyncResponse iterface, which will be called to process the results of your asynchronous operation.
        _asyncTaskSarcini.delegate = this;
        // Numbers are sent as text, for example vehicle id 42 becomes "42".
        _asyncTaskSarcini.execute(_preferences.get_comp_id() + "",
                _vehiculId + "",
                Utils.dateToString(_dateCrt, "yyyy-MM-dd"),
                _myToken,
                _myLang,
                _preferences.get_user_id(""));
    }

    /**
     * A company id of 0 or less means none is stored and nothing is sent.
     */
    protected void runAsyncTaskStatusuri(int companieId, String token)
    {
        // check if a company is stored
        if (companieId <= 0) return;

        // Same replace-then-start pattern as the other run methods. The raw reply is stored in
        // preferences by processFinish.
        if (_asyncTaskStatusuri != null)
        {
            _asyncTaskStatusuri.cancel(true);
            _asyncTaskStatusuri = null;
        }
        _asyncTaskStatusuri = new StatsAsyncTask(this, CALL_INDEX_STATUSURI);
        // callback to processFinish from AsyncResponse iterface, which will be called to process the results of your asynchronous operation.
        _asyncTaskStatusuri.delegate = this;
        // The language comes from preferences with "ro" as default, not from _myLang.
        _asyncTaskStatusuri.execute(companieId + "",
                token,
                _preferences.get_language("ro"),
                _preferences.get_user_id(""));
    }

    /**
     * The request object goes to the task constructor, and only the token is passed as an execute
     * parameter. The server reply is checked in the CALL_INDEX_RUTARE branch.
     */
    protected void runAsyncTaskRutare(ComenziRQ rq)
    {
        if (_asyncTaskRutare != null)
        {
            _asyncTaskRutare.cancel(true);
            _asyncTaskRutare = null;
        }

        // send rerouting info to server
        _asyncTaskRutare = new RoutesSendAsyncTask(this, CALL_INDEX_RUTARE, rq);
        // callback to processFinish from AsyncResponse iterface, which will be called to process the results of your asynchronous operation.
        _asyncTaskRutare.delegate = this;
        _asyncTaskRutare.execute(_myToken);
    }

    /**
     * Parameters go in this order: activity id, company id, user name, password, address, then two
     * empty strings. The reply is handed unchanged to processFinishGeocode.
     */
    protected void runAsyncTaskGeocode(int companieId, String address, String userName,
                                String password, int activityId)
    {
        if (_asyncTaskGeocode != null)
        {
            _asyncTaskGeocode.cancel(true);
            _asyncTaskGeocode = null;
        }

        // get geocode for address
        _asyncTaskGeocode = new RoutesGeocodingAsyncTask(this, CALL_INDEX_GEOCODING, false);
        // callback to processFinish from AsyncResponse iterface, which will be called to process the results of your asynchronous operation.
        _asyncTaskGeocode.delegate = this;
        _asyncTaskGeocode.execute(activityId + "",
                companieId + "",
                userName,
                password,
                address,
                "",
                "");
    }

    /**
     * Sends a client point's new coordinates and address. A null clientId is sent as the text
     * "null", because string concatenation turns null into that word.
     */
    protected void runAsyncTaskCliUpd(int poiId, double latitude, double longitude,
                                      String address, Integer clientId)
    {
        if (_asyncTaskCliUpd != null)
        {
            _asyncTaskCliUpd.cancel(true);
            _asyncTaskCliUpd = null;
        }

        // update client's tag on server
        _asyncTaskCliUpd = new RoutesClientUpdateAsyncTask(this, CALL_INDEX_CLIENT_UPDATE);
        // callback to processFinish from AsyncResponse iterface, which will be called to process the results of your asynchronous operation.
        _asyncTaskCliUpd.delegate = this;
        // Coordinates are sent in Java's default double-to-string form, unlike the fixed seven
        // decimals used by runAsyncTaskStatUpd.
        _asyncTaskCliUpd.execute("" + _preferences.get_comp_id(),
                "" + poiId,
                latitude + "",
                longitude + "",
                address,
                _myToken,
                _myLang,
                _preferences.get_user_id(""),
                clientId + "");
    }

    /**
     * Sends a new status for one task point together with the device position.
     */
    protected void runAsyncTaskStatUpd(long punctID, int statID, Location location,
                                       String desc, boolean found)
    {
        // Any unfinished status update is canceled before this one starts.
        if (_asyncTaskStatUpd != null)
        {
            _asyncTaskStatUpd.cancel(true);
            _asyncTaskStatUpd = null;
        }

        // check for last location
        if(location == null || (location.getLatitude() == 0 && location.getLongitude() == 0))
            if(_lastLocation != null) location = _lastLocation;

        // A missing or 0,0 location is first replaced by _lastLocation when one is known. If the
        // position is still unusable, diagnostics are appended to desc so the server can see why.
        String permission;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            permission = "permission=true";
        else
            permission = "permission=false";
        // Example: desc "Delivered" with no location and no permission becomes "Delivered
        // location=null;permission=false;" followed by the app version and device model. A real
        // position leaves desc unchanged.
        if(location != null)
        {
            if (location.getLatitude() == 0 && location.getLongitude() == 0)
                desc += " lat=0,lon=0;" + permission + ";" + Utils.getAppVersion(this) + ";" + Utils.getDeviceModel();
        }
        else
            desc += " location=null;" + permission + ";" + Utils.getAppVersion(this) + ";" + Utils.getDeviceModel();

        // update task status
        _asyncTaskStatUpd = new StatUpdateAsyncTask(this, CALL_INDEX_STATUS_UPDATE);
        // callback to processFinish from AsyncResponse iterface, which will be called to process the results of your asynchronous operation.
        _asyncTaskStatUpd.delegate = this;
        // Coordinates are formatted with seven decimals, or "0" when no location exists. found is
        // sent as "1" or "0", and the company id is the last parameter.
        _asyncTaskStatUpd.execute(punctID + "",
                statID + "",
                (location != null? Utils.doubleToString(location.getLatitude(), 7) : "0"),
                (location != null? Utils.doubleToString(location.getLongitude(), 7) : "0"),
                _preferences.get_access_token(""),
                _preferences.get_language(),
                _preferences.get_user_id(""),
                desc,
                found? "1" : "0",
                _foundAddress,
                "" + _preferences.get_comp_id());
    }

    /**
     * Single callback for every task. An empty reply throws with the call index appended, for
     * example "Null or empty response!2" for rerouting. Each failure, including a server reply
     * with success false, ends in Utils.handleException.
     */
    @Override
    public void processFinish(String json, int call)
    {
        try
        {
            // log
            Log.e("json", json);
            if (Utils.isNullOrEmpty(json)) throw new Exception("Null or empty response!" + call);
            // For tasks, the hook processFinishSarcini runs only after the reply deserializes and
            // reports success.
            if (call == CALL_INDEX_SARCINI)
            {
                // The field is assigned before the success check, so a failed reply still replaces
                // the previous results.
                _rsSarcini = SarciniRS.deserialize(json);
                if (_rsSarcini == null)
                    throw new Exception("Error on deserialize response routes!");
                if (!_rsSarcini.succes)
                {
                    String msg = Language.getString(this, R.string.ErrUnexpected) + _rsSarcini.getErrors() + _rsSarcini.getWarnings();
                    throw new Exception(msg);
                }

                Log.e("results rute", _rsSarcini.results.size() + "");

                // process routes response
                processFinishSarcini();
            }
            else if (call == CALL_INDEX_STATUSURI)
            {
                // log
                Log.e("STATUS REFRESH", "status refresh");
                // save to share preferences
                _preferences.update_statusuri(json);
            }
            else if (call == CALL_INDEX_RUTARE)
            {
                // The rerouting reply is only validated and its echo logged. This class does not
                // update anything on screen after it.
                Response rs = Response.deserialize(json);
                if(rs == null)
                    throw new Exception("Error on deserialize response post!");
                if(!rs.succes)
                {
                    String msg = Language.getString(this, R.string.ErrUnexpected) + rs.getErrors() + rs.getWarnings();
                    throw new Exception(msg);
                }

                Log.e("echo rutare", rs.echo);
            }
            else if (call == CALL_INDEX_GEOCODING)
            {
                // The geocoding reply is not validated here; the subclass hook receives the raw
                // JSON.
                processFinishGeocode(json);
            }
            else if (call == CALL_INDEX_CLIENT_UPDATE)
            {
                // The client update reply must deserialize and report success before any element
                // is read.
                ClientiRS rs = ClientiRS.deserialize(json);
                if(rs == null)
                    throw new Exception("Error on deserialize response clients!");
                if(!rs.succes)
                {
                    String msg = Language.getString(this, R.string.ErrUnexpected) + rs.getErrors() + rs.getWarnings();
                    throw new Exception(msg);
                }
                // Only the first returned element's address is passed on. An empty or missing list
                // skips the hook without an error.
                if(rs.elemente != null && rs.elemente.size() > 0)
                {
                    Log.e("results client update", rs.elemente.size() + "");
                    // processs update client response
                    processFinishCliUpd(rs.elemente.get(0).adresa);
                }
            }
            else if (call == CALL_INDEX_STATUS_UPDATE)
            {
                // process status update response
                processStatusUpdSarcina(json);
            }
        }
        catch (JsonSyntaxException ex)
        {
            // JSON syntax errors get the same handling as any other failure; the separate catch
            // changes nothing in behavior.
            Utils.handleException(ex, getApplicationContext());
        }
        catch (Exception ex)
        {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Empty hook. Subclasses override it to show _rsSarcini once it holds a successful response.
     */
    protected void processFinishSarcini()
    {
        // hook for subclasses, called after routes are loaded
    }

    /**
     * Empty hook that receives the raw geocoding JSON.
     */
    protected void processFinishGeocode(String json)
    {
        // hook for subclasses, called after geocoding
    }

    /**
     * Empty hook that receives the address of the first client element returned by the server.
     */
    protected void processFinishCliUpd(String geocodedAddress)
    {
        // hook for subclasses, called after client's address update
    }

    /**
     * After a successful status update, onRefresh(null) reloads the task list and stops any
     * playing notification sound. onRefresh does not use its view argument, so null is accepted.
     */
    protected void processStatusUpdSarcina(String json)
    {
        try
        {
            SearchRS rs = SearchRS.deserialize(json);
            if(rs == null)
                throw new Exception("Error on deserialize response!");
            if(!rs.succes)
            {
                String msg = Language.getString(this, R.string.ErrUnexpected) + rs.getErrors() + rs.getWarnings();
                throw new Exception(msg);
            }

            Log.e("results status update", "OK");
            // refresh list of tasks on ui
            onRefresh(null);
        }
        catch (Exception ex)
        {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Checks and, if required, requests the
     * ACCESS_FINE_LOCATION permission
     */
    protected boolean isAccessFineLocationGranted() {
        // Returns at once. When the permission is missing it starts the system request and returns
        // false; the user's answer arrives later in onRequestPermissionsResult under
        // REQUEST_LOCATION.
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        final boolean isGranted = permissionState == PackageManager.PERMISSION_GRANTED;

        if (!isGranted) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION
            );

            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Handles both permission flows of this class, told apart by request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A grant counts only when exactly one result came back and it is granted. The location is
        // then fetched and shown on the map. Any other answer shows the location error message.
        if (requestCode == REQUEST_LOCATION)
        {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                // Permission was granted.
                requestLastLocation(true);
            else
                Utils.showMessage(this, Language.getString(this, R.string.ErrLocation));
        }
        else if (requestCode == Utils.RC_HANDLE_CAMERA_PERM) // camera permission request
        {
            // Check if the only required permission has been granted
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Camera permission has been granted, preview can be displayed
                Log.d("TAG", "Camera permission granted - initialize the camera source");
                // we have permission, so create the camerasource
                startScannerActivity();
            }
            else
            {
                // An empty result array, which occurs when the request is interrupted, is treated
                // like a denial. The log prints "(empty)" in place of a result code.
                Log.e("TAG", "Permission not granted: results len = " + grantResults.length+
                        " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

                // The button needs no action; pressing it just closes the dialog.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                };

                // Explains that scanning needs the camera. It does not request the permission
                // again.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(Language.getString(this, R.string.app_name))
                        .setMessage(Language.getString(this, R.string.NoCameraPermission))
                        .setPositiveButton(Language.getString(this, R.string.OK), listener)
                        .show();
            }
        }
    }

    /**
     * Does nothing without the fine location permission. Otherwise the fused provider answers
     * later on the main thread with the last known fix, which can be null. With showOnMap,
     * showLastLocation then draws the fix or reports the error.
     */
    protected void requestLastLocation(final boolean showOnMap)
    {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            _fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>()
                    {
                        @Override
                        public void onSuccess(Location location)
                        {
                            // save location
                            _lastLocation = location;
                            if( showOnMap) showLastLocation();
                        }
                    });
        }
    }

    /**
     * A null location shows the location error. A missing map does nothing.
     */
    protected void showLastLocation()
    {
        try
        {
            if (_lastLocation != null)
            {
                if (_map != null)
                {
                    // Clearing removes every marker and shape on the map, not only an earlier
                    // location marker.
                    _map.clear();
                    _map.addMarker(new MarkerOptions()
                            .position(new LatLng(_lastLocation.getLatitude(), _lastLocation.getLongitude()))
                            .title(Language.getString(this, R.string.MyLocation))
                            .snippet("")
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

                    // The camera centre is moved north by 90/2^17, about 0.00069 degrees or
                    // roughly 76 m, so the marker sits a little below the centre at zoom 15.
                    _map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(_lastLocation.getLatitude() + 90 / Math.pow(2, 17),
                                    _lastLocation.getLongitude()), 15));

                    // Then animates to zoom 15 over 200 ms, with no callback.
                    _map.animateCamera(CameraUpdateFactory.zoomTo(15), 200, null);
                }
            }
            else
                Utils.showMessage(this, Language.getString(this, R.string.ErrLocation));
        }
        catch (SecurityException ex)
        {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Opens the URL with any app that handles it. If none does, it opens the Waze store page. If
     * the store cannot open either, both failures are only reported.
     */
    protected void startWaze(String url)
    {
        try
        {
            Log.e("waze", url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
        catch (ActivityNotFoundException ex)
        {
            Utils.handleException(ex, getApplicationContext());
            try
            {
                Intent intent =
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                startActivity(intent);
            }
            catch (ActivityNotFoundException ex2)
            {
                Utils.handleException(ex2, getApplicationContext());
            }
        }
    }

    /**
     * Like startWaze, but the intent is restricted to the Google Maps package, so another maps app
     * cannot take the URL. Without Maps, the store page for it is opened.
     */
    protected void startMaps(String url)
    {
        try
        {
            Log.e("maps", url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage("com.google.android.apps.maps");
            startActivity(intent);
        }
        catch (ActivityNotFoundException ex)
        {
            Utils.handleException(ex, getApplicationContext());
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.apps.maps"));
                startActivity(intent);
            }
            catch (ActivityNotFoundException ex2)
            {
                Utils.handleException(ex2, getApplicationContext());
            }
        }
    }


    //#region========DRIVER SCAN=============

    protected void requestCameraPermission()
    {
        // Called when the camera permission is missing; the answer to the request is handled in
        // onRequestPermissionsResult.
        Log.w("TAG", "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[] { Manifest.permission.CAMERA };

        // shouldShowRequestPermissionRationale is false on the first request, so the system dialog
        // is shown then. It becomes true after one plain denial, and from then on this code opens
        // the app's settings page instead of asking again.
        if(!ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.CAMERA))
        {
            ActivityCompat.requestPermissions(this, permissions, Utils.RC_HANDLE_CAMERA_PERM);
        }
        else
        {
            // open the app settings so the user can grant the permission
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI selects this app's own details page in the system settings.
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            i.setData(uri);
            startActivity(i);
        }
    }

    protected void startScannerActivity()
    {
        // The scanner's static result is cleared first, so a value from an earlier scan is not
        // read as the new one.
        CaptureActivity.LAST_RESULT = "";
        // The vehicle plate and language go to the scanner as extras.
        Intent i = new Intent(this, CaptureActivity.class);
        i.putExtra("VehiclePlate", _preferences.get_auto_number(""));
        i.putExtra("Language", _preferences.get_language());

        // The scan result is delivered to onActivityResult with request code 9003.
        startActivityForResult(i, 9003);
    }

    //#endregion========DRIVER SCAN============

    //#region ======== OPTIMIZARE RUTA =============

    // on click or app
    public void onClickRerouting(View view)
    {
        // Rerouting needs loaded tasks and the location permission. If the permission is missing
        // it is requested and the method stops, so the user must tap again after granting.
        try
        {
            // The dialog opens before the location lookup answers. startRerouting reads whatever
            // _lastLocation holds when a button is pressed.
            if (_rsSarcini != null && _rsSarcini.hasResults())
            {
                // is location granted
                if(!isAccessFineLocationGranted()) return;
                // get location
                requestLastLocation(true);
                // ask to start from current position
                askForRerouting();
            }
        }
        catch (Exception ex)
        {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Three-way choice that cannot be dismissed by tapping outside. Yes reroutes without completed
     * tasks, No adds them through a query key, and Cancel does nothing.
     */
    protected void askForRerouting()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Language.getString(this, R.string.Rerouting));
        builder.setMessage(Language.getString(this, R.string.ConfirmRerouting));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setPositiveButton(Language.getString(this, R.string.Yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // start rerouting only with not completed tasks from now on
                startRerouting(false);
            }
        });
        builder.setNegativeButton(Language.getString(this, R.string.No), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // start rerouting with all the tasks from now on
                startRerouting(true);
            }
        });
        builder.setNeutralButton(Language.getString(this, R.string.Cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
     }

    /**
     * Builds the rerouting request from the stored user and company. The current location is
     * always the first element, followed by the tasks of the current route.
     */
    protected void startRerouting(boolean addRealizate)
    {
        ComenziRQ rq = new ComenziRQ();
        rq.user_id = _preferences.get_user_id("");
        rq.user_name = _preferences.get_user_name("");
        rq.companieId = _preferences.get_comp_id();
        rq.companie = _preferences.get_comp_name("");
        // The query key is set only when completed tasks should be included; otherwise it keeps
        // its default.
        if(addRealizate) rq.query_key = "StartDupaProgramSofer";

        // Without a known location nothing is sent, and a rerouting error toast appears instead.
        if (_lastLocation != null)
        {
            // add location as first task
            Comanda loc = new Comanda();
            loc.dataComanda = _dateCrt;
            loc.dataLivrare = _dateCrt;
            loc.latitudine = _lastLocation.getLatitude();
            loc.longitudine = _lastLocation.getLongitude();
            loc.observatii = Language.getString(this, R.string.MyLocation);
            // The location element gets POI type 1 and the current vehicle and date, so it sits
            // beside the real tasks as a start point.
            loc.tipPOIID = 1;
            loc.vehiculId = _vehiculId;
            loc.nrInmatriculare = _nrInmatriculare;
            rq.elemente.add(loc);

            // add the tasks of the current route
            rq.elemente.addAll(_rsSarcini.getComenziRutaActula(_vehiculId, _nrInmatriculare));
            // log
            Utils.longInfo(ComenziRQ.serialize(rq));

            // The location element is always present, so a size above one means at least one task
            // to route. Example: no tasks on the current route leaves size 1, and the "nothing to
            // route" toast appears.
            if (rq.elemente.size() > 1)
            {
                runAsyncTaskRutare(rq);
            }
            else
            {
                Toast.makeText(this, Language.getString(this, R.string.ErrNothingToRoute), Toast.LENGTH_LONG).show();
            }
        }
        else
            Toast.makeText(this, Language.getString(this, R.string.ErrRerouting), Toast.LENGTH_LONG).show();
    }

    // address informations from latitude & longitude
    protected String getAddress( double lat, double lon)
    {
        // Returns the first address line of the first match, or an empty string when there is no
        // match or the geocoder throws an IOException. Geocoder.getFromLocation runs
        // synchronously, so the caller's thread waits for the lookup.
        String address = "";
        try
        {
            Geocoder geocoder = new Geocoder( this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
            if( addresses != null && addresses.size() > 0)
            {
                address = addresses.get(0).getAddressLine(0);
                // The other address fields are only written to the debug log; the method returns
                // the address line alone.
                String city = addresses.get(0).getLocality();
                String state = addresses.get(0).getAdminArea();
                String country = addresses.get(0).getCountryName();
                String postalCode = addresses.get(0).getPostalCode();
                String knownName = addresses.get(0).getFeatureName();

                Log.d("address", "getAddress:  address " + address);
                Log.d("address", "getAddress:  city " + city);
                Log.d("address", "getAddress:  state " + state);
                Log.d("address", "getAddress:  country " + country);
                Log.d("address", "getAddress:  postalCode " + postalCode);
                Log.d("address", "getAddress:  knownName " + knownName);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return address;
    }

    //#endregion ========OPTIMIZARE RUTA=============


}
