/*
 * Runs the app's main menu screen. It opens the feature screens, keeps a background tracking
 * service and its repeating alarm in step with the stored GPS configuration, and handles driver
 * on-duty and off-duty identification. onCreate can show the splash screen and fetch the vehicle's
 * GPS configuration. processFinish routes every network task result by its call index, saves what
 * it parses into preferences, and then refreshes the controls and the tracking service. The duty
 * flow goes from the popup toggle through onDriverLoginLogout, sometimes through the odometer
 * scanner and onActivityResult, then to the login task and the status task; the pending values sit
 * in fields until the server accepts them. Short bursts of fused location updates keep
 * _lastLocation current so that status updates can carry coordinates.
 */
package ro.renrerex.fmmobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.zxing.client.android.CaptureActivity;

import java.util.Date;
import java.util.Locale;

import ro.renrerex.fmmobile.models.ConfiguratieGPS;
import ro.renrerex.fmmobile.models.ConfiguratiiGPSRS;
import ro.renrerex.fmmobile.models.LocalizariRS;
import ro.renrerex.fmmobile.models.SearchRS;
import ro.renrerex.fmmobile.models.SoferiRS;

/**
 * Implements AsyncResponse so that each task created here reports back through processFinish with
 * the call index it was built with.
 */
public class MenuActivity extends MenuBaseActivity implements AsyncResponse {
    private static final String TAG = "MenuActivity";

    /**
     * Request code for the fine location permission; onRequestPermissionsResult uses it to resume
     * starting the tracking service and location updates.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 1235;
    /**
     * Interval in milliseconds (15000 ms is 15 seconds), used both as the first trigger time and
     * as the repeat interval of the AutostartReceiver broadcast alarm.
     */
    private static final int ALARM_MANAGER_INTERVAL = 15000;

    /**
     * Each task is built with one of these indexes and processFinish compares against them to
     * choose a parser, so the values must stay distinct.
     */
    private static final int CALL_INDEX_CONFIG_GPS_VEHICLE = 0;
    private static final int CALL_INDEX_DRIVER_LOGIN = 11;
    private static final int CALL_INDEX_DRIVER_STATUS = 12;
    private static final int CALL_INDEX_GET_LOCATIONS = 13;

    /**
     * One reference per task kind; starting a task of a kind first cancels the previous task of
     * that kind, so at most one of each is started from here.
     */
    private ConfigGPSAsyncTask _asyncTaskConfig = null;
    private DriverLoginAsyncTask _asyncTaskDriverLogin = null;
    private DriverStatusAsyncTask _asyncTaskDriverStatus = null;
    private LocationsAsyncTask _asyncTaskLocations = null;

    /**
     * Both are created in onCreate; startTrackingService schedules this one PendingIntent and
     * stopTrackingService cancels the same one.
     */
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    /**
     * Views of the duty popup. They stay null until onClickOnline inflates the popup, which is why
     * setDriverLoginControls and setToggleDriverLoginWithoutAction check them first.
     */
    private ToggleButton _btnDriverLogin;
    private TextView _lblOnlineTime;
    private EditText _txtCodRFID;
    private EditText _txtReason;

    /**
     * Locations response; when it carries an odometer value, startScannerActivity passes it to the
     * scanner as the previous reading. It starts as an empty response object before any result
     * arrives.
     */
    private LocalizariRS rsLocalizari = new LocalizariRS();
    /**
     * Pending values for one status change. The login or logout flow fills them,
     * runAsyncTaskDriverStatus sends them, and they are written to preferences only when the
     * status task succeeds, after which they are reset.
     */
    private Double odometruCitit = null;
    private String motivIntrodus = "";
    private boolean statusIdentifSofer = false;
    private Date dataIdentifSofer = null;
    /**
     * True only while the toggle is changed from code, so the listener's call to
     * onDriverLoginLogout returns at once instead of starting a new login or logout.
     */
    private boolean _haltToggleAction = false;

    /**
     * Created in setDriverOnlineControls only when driver identification is on;
     * startLocationUpdates requests nothing while it is null.
     */
    protected FusedLocationProviderClient _fusedLocationClient;
    /**
     * Last fix kept by locationCallback; runAsyncTaskDriverStatus sends its coordinates, or empty
     * strings when no fix has been kept.
     */
    protected Location _lastLocation;
    /**
     * Set by the first back press and cleared 3 seconds later; a second press while it is set
     * closes the task.
     */
    private Boolean _exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // Any exception during setup is passed to Utils.handleException instead of escaping
        // onCreate.
        try {
            // show the splash screen unless the caller asked to skip it
            if (!Utils.isNullOrEmpty(getIntent().getStringExtra("noSplash"))) {
                // With the splash skipped, the GPS configuration is fetched again only when the
                // caller set reloadGPS to true.
                if (getIntent().getBooleanExtra("reloadGPS", false))
                    this._reloadConfigGPS = true;
            } else {
                startActivity(new Intent(this, SplashActivity.class));
                // A start that shows the splash always fetches the GPS configuration again.
                this._reloadConfigGPS = true;
            }

            // set the GUI language
            setLanguage();

            // set the driver on/off duty controls
            setDriverOnlineControls();

            // initialize the alarm
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // From Android 12 (API 31) a PendingIntent must state its mutability, so
            // FLAG_IMMUTABLE is passed there and no flags on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, AutostartReceiver.class), PendingIntent.FLAG_IMMUTABLE);
            } else {
                alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, AutostartReceiver.class), 0);
            }

            // A vehicle id of zero or less means no vehicle is selected, so tracking is stopped.
            // When the config is being reloaded, the start-or-stop decision waits for the config
            // response in processFinish; otherwise the stored config decides now, and the service
            // is started only if it is not already marked as started.
            if (this._preferences.get_auto_id() > 0) {
                if (this._reloadConfigGPS) {
                    // run the config GPS task
                    this.runAsyncTaskConfig(this._preferences.get_comp_id(), this._preferences.get_auto_id(),
                            this._preferences.get_user_id(""), this._preferences.get_access_token(""));
                } else {
                    if (this._preferences.canStartTrackingService()) {
                        if (!this._preferences.get_started_gps())
                            this.startTrackingService(true, false);
                    } else {
                        this.stopTrackingService();
                    }
                }
            } else {
                this.stopTrackingService();
            }

            // if it's called from notification
            if (getIntent().getExtras() != null) {
                // Launch from a notification: only when the from extra equals the fixed sender
                // string, the punctdeatinsid extra is parsed, and a positive id opens the route
                // screen with that id and the data extra as dateCrt.
                String noti_from = getIntent().getStringExtra("from");
                if (!Utils.isNullOrEmpty(noti_from) && noti_from.equals("YOUR_FCM_SENDER_ID")) {
                    String _comm_id = getIntent().getStringExtra("punctdeatinsid");
                    String _datetime = getIntent().getStringExtra("data");
                    long pcdid = Utils.stringToLong(_comm_id);
                    if (pcdid > 0) { // must be greater than zero
                        Intent intent = new Intent(this, RouteActivity.class);
                        intent.putExtra("punctDeAtinsIdSelectat", pcdid);
                        intent.putExtra("dateCrt", _datetime);
                        startActivity(intent);
                    }
                }
            }
            // The about button is made visible on this screen.
            ImageButton btn = findViewById(R.id.btn_about_menu);
            btn.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    @Override
    public void onBackPressed() {
        Log.e("FM_APP", "On Back pressed");
        if (_exit) {  // finish activity because back was pressed twice
            Log.e("FM_APP", "On finish activity");
            // finishAndRemoveTask (API 21+) also removes the task from the recents list; older
            // versions fall back to finishAffinity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finishAffinity();
            }
        } else { // ask for user
            // The first press only shows a hint and sets _exit; the posted runnable clears it
            // after 3000 ms, so the activity finishes only when two presses come within 3 seconds.
            Toast.makeText(this, Language.getString(this, R.string.BackToExit), Toast.LENGTH_SHORT).show();
            _exit = true;
            // A Handler built without a Looper binds to the calling thread's looper, here the main
            // thread, so the reset runs on the UI thread.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    _exit = false;
                }
            }, 3 * 1000);

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a selected vehicle the login screen is opened and this screen does not request
        // location updates.
        if (this._preferences != null && this._preferences.get_auto_id() <= 0) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // Updates are requested again on every resume while identification is on, because each
        // request stops after eight fixes.
        if (this._preferences.get_driver_identif()) {
            this.startLocationUpdates();
        }
    }

    @Override
    public void onDestroy() {
        Log.e("FM_APP", "On destroy menu activity");
        super.onDestroy();
    }

    /**
     * Each tile handler only starts its screen; the View argument is not read.
     */
    public void onClickTickets(View v) {
        startActivity(new Intent(this, TicketsActivity.class));
    }

    public void onClickService(View v) {
        startActivity(new Intent(this, ServiceActivity.class));
    }

    public void onClickStatistics(View v) {
        startActivity(new Intent(this, StatisticsActivity.class));
    }

    public void onClickCompliance(View v) {
        startActivity(new Intent(this, ComplianceActivity.class));
    }

    public void onClickRoute(View v) {
        startActivity(new Intent(this, RouteActivity.class));
    }

    public void onClickSOS(View v) {
        startActivity(new Intent(this, SOSActivity.class));
    }

    /**
     * Shows the overflow menu anchored to the tapped view. Items are hidden by position: index 1
     * always, and index 3 when client geocoding is off, so reordering more_menu changes which
     * items disappear.
     */
    public void onClickProfileSummary(View v) {
        try {
            PopupMenu popup = new PopupMenu(this, v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.more_menu, popup.getMenu());
            MenuItem mOfflineMaps = popup.getMenu().getItem(1);
            if (mOfflineMaps != null) {
                mOfflineMaps.setVisible(false);
            }

            if (!this._preferences.get_geocoding_clients()) {
                MenuItem mGeolocalization = popup.getMenu().getItem(3);
                if (mGeolocalization != null) {
                    mGeolocalization.setVisible(false);
                }
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Each known item id opens its screen, any other id does nothing, and true is
                    // returned in every case to mark the click as handled.
                    switch (item.getItemId()) {
                        case R.id.actionAccidents:
                            Intent intentAccidents = new Intent(MenuActivity.this, AccidentsActivity.class);
                            startActivity(intentAccidents);
                            break;
                        case R.id.actionMessenger:
                            Intent intentMessenger = new Intent(MenuActivity.this, MessengerActivity.class);
                            startActivity(intentMessenger);
                            break;
                        case R.id.actionGeocoding:
                            Intent intentGeocoding = new Intent(MenuActivity.this, GeocodingActivity.class);
                            startActivity(intentGeocoding);
                            break;
                        case R.id.actionSettings:
                            Intent intentSettings = new Intent(MenuActivity.this, SettingsActivity.class);
                            startActivity(intentSettings);
                            break;
                        case R.id.actionProfile:
                            Intent intentProfile = new Intent(MenuActivity.this, ProfileActivity.class);
                            startActivity(intentProfile);
                            break;
                        case R.id.actionRadar:
                            startActivity(new Intent(MenuActivity.this, RadarActivity.class));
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
     * Updates the duty indicator on the menu from preferences. When identification is on, it shows
     * on or off duty, creates the fused location client, and starts updates if fine location is
     * granted; otherwise isAccessFineLocationGranted requests the permission and the result
     * handler starts the updates later. When identification is off, the indicator is hidden but
     * keeps its layout space.
     */
    private void setDriverOnlineControls() {
        LinearLayout layOnline = findViewById(R.id.lay_online);
        ImageView imgOnline = findViewById(R.id.img_online);
        TextView txtOnline = findViewById(R.id.txt_online);

        if (layOnline != null) {
            if (this._preferences.get_driver_identif()) {
                layOnline.setVisibility(View.VISIBLE);
                if (this._preferences.get_driver_identif_status()) {
                    imgOnline.setImageResource(R.drawable.ic_action_important);
                    txtOnline.setText(Language.getString(this, R.string.OnDuty));
                } else {
                    imgOnline.setImageResource(R.drawable.ic_action_not_important);
                    txtOnline.setText(Language.getString(this, R.string.OffDuty));
                }

                _fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                if (this.isAccessFineLocationGranted()) {
                    this.startLocationUpdates();
                }
            } else {
                layOnline.setVisibility(View.INVISIBLE);
                imgOnline.setImageResource(R.drawable.ic_action_not_important);
                txtOnline.setText(R.string.OffDuty);
            }
        }
    }

    /**
     * Fills the duty popup from preferences and does nothing when identification is off or the
     * popup is not built yet. On duty, it shows the online time, hides the RFID field and shows
     * the stored reason read-only. Off duty, multi-driver mode shows an editable RFID field, while
     * single-driver mode shows an out-of-duty label instead, and the reason field is cleared and
     * enabled.
     */
    private void setDriverLoginControls() {
        if (this._preferences.get_driver_identif()) {
            if (this._txtCodRFID != null && this._btnDriverLogin != null && this._lblOnlineTime != null) {
                if (this._preferences.get_driver_identif_status()) {
                    this._lblOnlineTime.setText(this._preferences.get_driver_online_time(Language.getString(this, R.string.OnlineTimeFormat)));
                    this._lblOnlineTime.setVisibility(View.VISIBLE);
                    this._txtCodRFID.setText(this._preferences.get_driver_codrfid(""));
                    this._txtCodRFID.setVisibility(View.INVISIBLE);
                    this._txtReason.setText(this._preferences.get_driver_identif_motiv_declarat(""));
                    this._txtReason.setEnabled(false);
                } else {
                    if (this._preferences.get_multi_driver()) {
                        this._lblOnlineTime.setText("");
                        this._lblOnlineTime.setVisibility(View.INVISIBLE);
                        this._txtCodRFID.setText(this._preferences.get_driver_codrfid(""));
                        this._txtCodRFID.setVisibility(View.VISIBLE);
                    } else {
                        this._lblOnlineTime.setText(Language.getString(this, R.string.OutOfDuty));
                        this._lblOnlineTime.setVisibility(View.VISIBLE);
                        this._txtCodRFID.setText(this._preferences.get_driver_codrfid(""));
                        this._txtCodRFID.setVisibility(View.INVISIBLE);
                    }
                    this._txtReason.setText("");
                    this._txtReason.setEnabled(true);
                }

                // The hint marks the reason as mandatory when odometer declaration is required,
                // which matches the check in the toggle listener.
                this._txtReason.setHint(this._preferences.get_driver_identif_declarare_odometru() ? R.string.ObservationsMandatory : R.string.observations);

                // Aligns the toggle with the stored status without running the login or logout
                // flow.
                this.setToggleDriverLoginWithoutAction(this._preferences.get_driver_identif_status());

            }
        }
    }

    /**
     * Builds a new popup on every click and points the view fields at it, so later updates touch
     * only the newest popup. The listener reads the reason and starts the flow; turning on duty
     * with odometer declaration required first demands a non-empty reason.
     */
    public void onClickOnline(View v) {
        try {
            View contentLayout = getLayoutInflater().inflate(R.layout.layout_online, null);
            this._txtCodRFID = contentLayout.findViewById(R.id.txtCodRFID);
            this._lblOnlineTime = contentLayout.findViewById(R.id.lblOnlineTime);
            this._txtReason = contentLayout.findViewById(R.id.txtReason);
            this._btnDriverLogin = contentLayout.findViewById(R.id.btnDriverLogin);
            this._btnDriverLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    motivIntrodus = _txtReason.getText().toString();
                    if (isChecked) {
                        if (_preferences.get_driver_identif_declarare_odometru() && Utils.isNullOrEmpty(motivIntrodus)) {
                            Toast.makeText(MenuActivity.this,
                                    Language.getString(MenuActivity.this, R.string.MsgObservationsMandatory),
                                    Toast.LENGTH_LONG).show();
                            // The missing reason shows a message and puts the toggle back to the
                            // stored status without triggering the listener again.
                            setToggleDriverLoginWithoutAction(_preferences.get_driver_identif_status());
                        } else {
                            onDriverLoginLogout(isChecked, false);
                        }
                    } else {
                        onDriverLoginLogout(isChecked, false);
                    }
                }
            });
            this.setDriverLoginControls();

            // Fixed width of 620 pixels with wrapped height. The popup is focusable and has a
            // background drawable, so it takes input and can be dismissed outside its content.
            PopupWindow popupMessage = new PopupWindow(contentLayout, 620, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupMessage.setFocusable(true);
            popupMessage.setBackgroundDrawable(new ColorDrawable());
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            // Placed at the tapped view's screen x, just below its bottom edge.
            popupMessage.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1] + v.getHeight());

            if (this._preferences.get_driver_identif() && this.isAccessFineLocationGranted()) {
                this.startLocationUpdates();
            }
            // When an odometer declaration is required, the vehicle's locations are fetched so the
            // scanner can show the previous reading, and camera permission is asked ahead of
            // scanning.
            if (this._preferences.get_driver_identif() && this._preferences.get_driver_identif_declarare_odometru()) {
                this.runAsyncTaskGetLocations();
                this.requestCameraPermission();
            }
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Chooses logout or login from the stored duty status. If an odometer reading is required and
     * none has been read yet, it opens the scanner, and onActivityResult calls back here with
     * thereIsOdometerValue true. Logout sends status false straight away. Login in multi-driver
     * mode needs a typed RFID code; in single-driver mode it sends the user name with an empty
     * code. A successful login response then starts the status task in processFinish.
     */
    public void onDriverLoginLogout(boolean logIn, boolean thereIsOdometerValue) {
        // Skipped while setToggleDriverLoginWithoutAction is changing the toggle from code.
        if (_haltToggleAction) return; // no action

        if (this._preferences.get_driver_identif_status()) {
            // logout
            if (thereIsOdometerValue || !this._preferences.get_driver_identif_declarare_odometru()) {
                statusIdentifSofer = false;
                // The change time is taken at request time and is stored only after the server
                // accepts the change.
                dataIdentifSofer = new Date();

                // run the task to logout
                this.runAsyncTaskDriverStatus(this._preferences.get_auto_id(), this._preferences.get_driver_id(),
                        statusIdentifSofer, dataIdentifSofer, this._preferences.get_user_id(""),
                        this._preferences.get_access_token(""));
            } else {
                this.startScannerActivity();
            }
        } else {
            // login
            String _userName = this._preferences.get_user_name("");
            if (this._preferences.get_multi_driver()) {
                String _codRFID = "";
                if (this._txtCodRFID != null) {
                    _codRFID = this._txtCodRFID.getText().toString().trim();
                }
                // An empty code turns the toggle back off without action, shows a message and
                // sends no request.
                if (Utils.isNullOrEmpty(_codRFID)) {
                    setToggleDriverLoginWithoutAction(false);
                    Toast.makeText(this, Language.getString(this, R.string.CodRFIDRequired), Toast.LENGTH_SHORT).show();
                } else {
                    if (!thereIsOdometerValue && this._preferences.get_driver_identif_declarare_odometru()) {
                        this.startScannerActivity();
                    } else {
                        // run the task for login
                        this.runAsyncTaskDriverLogin(this._preferences.get_comp_id(), _codRFID,
                                this._preferences.get_user_id(""), this._preferences.get_access_token(""), "");
                    }
                }

            } else {
                if (!thereIsOdometerValue && this._preferences.get_driver_identif_declarare_odometru()) {
                    this.startScannerActivity();
                } else {
                    // run the task for login
                    this.runAsyncTaskDriverLogin(this._preferences.get_comp_id(), "",
                            this._preferences.get_user_id(""), this._preferences.get_access_token(""), _userName);
                }
            }
        }
    }

    /**
     * Clears the previous reading and the scanner's static last result so that a stale value is
     * not read back. It then passes the duty status, the mandatory flag, the previous odometer
     * when known, the declared value, the plate and the language. The result returns under request
     * code 9003.
     */
    private void startScannerActivity() {
        this.odometruCitit = null;
        CaptureActivity.LAST_RESULT = "";

        Intent intent = new Intent(MenuActivity.this, CaptureActivity.class);
        intent.putExtra("OnlyOnTap", true);
        intent.putExtra("OnDutyStatus", this._preferences.is_driver_on_duty());
        intent.putExtra("OdometerMandatory", this._preferences.get_driver_identif_declarare_odometru());

        if (this.rsLocalizari.getOdometru() != null) {
            intent.putExtra("OldOdometerValue", this.rsLocalizari.getOdometru());
        }

        intent.putExtra("DeclaredOdometerValue", this._preferences.get_driver_identif_odometru_declarat_double());
        intent.putExtra("VehiclePlate", this._preferences.get_auto_number(""));
        intent.putExtra("Language", this._preferences.get_language());

        startActivityForResult(intent, 9003);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A success code with data parses the "last result" extra using Locale.US and resumes the
        // flow with thereIsOdometerValue true. Missing data or any other result code clears the
        // reading and puts the toggle back to the stored status.
        if (requestCode == 9003) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    String text = data.getStringExtra("last result");
                    Log.d(TAG, "Text read: " + text);
                    odometruCitit = Utils.stringToDouble(text, Locale.US);
                    this.onDriverLoginLogout(this._preferences.get_driver_identif_status(), true);
                } else {
                    Log.d(TAG, getString(R.string.ocr_failure));
                    this.odometruCitit = null;
                    this.setToggleDriverLoginWithoutAction(this._preferences.get_driver_identif_status());
                }
            } else {
                Log.d(TAG, String.format(getString(R.string.ocr_error),
                        CommonStatusCodes.getStatusCodeString(resultCode)));
                this.odometruCitit = null;
                this.setToggleDriverLoginWithoutAction(this._preferences.get_driver_identif_status());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * setChecked calls the change listener synchronously, so the flag is still true when
     * onDriverLoginLogout checks it and the flow is skipped. The method does nothing before the
     * popup exists.
     */
    private void setToggleDriverLoginWithoutAction(boolean newState) {
        if (this._btnDriverLogin != null) {
            this._haltToggleAction = true;
            this._btnDriverLogin.setChecked(newState);
            this._haltToggleAction = false;
        }
    }

    /**
     * run the get AsyncTask config GPS for a vehicle
     */
    private void runAsyncTaskConfig(int compId, int autoId, String username, String token) {
        // Cancels any earlier config task first. Arguments are positional strings: company id,
        // vehicle id, user, token and the fixed language "ro".
        if (_asyncTaskConfig != null) {
            _asyncTaskConfig.cancel(true);
            _asyncTaskConfig = null;
        }

        this._asyncTaskConfig = new ConfigGPSAsyncTask(this, CALL_INDEX_CONFIG_GPS_VEHICLE);
        this._asyncTaskConfig.delegate = this;
        this._asyncTaskConfig.execute("" + compId, "" + autoId, username, token, "ro");
    }

    /**
     * Same cancel-then-start pattern. Callers send an empty driver name in multi-driver mode and
     * an empty RFID code in single-driver mode.
     */
    private void runAsyncTaskDriverLogin(int compId, String codRFID, String username, String token, String driverName) {
        if (_asyncTaskDriverLogin != null) {
            _asyncTaskDriverLogin.cancel(true);
            _asyncTaskDriverLogin = null;
        }

        this._asyncTaskDriverLogin = new DriverLoginAsyncTask(this, CALL_INDEX_DRIVER_LOGIN);
        this._asyncTaskDriverLogin.delegate = this;
        this._asyncTaskDriverLogin.execute("" + compId, codRFID, username, token, "ro", driverName);
    }

    private void runAsyncTaskDriverStatus(int autoId, int driverId, boolean status, Date dataStatus, String username, String token) {
        // Coordinates get 7 decimals and the odometer 1, with commas replaced by dots so a comma
        // decimal separator never reaches the request; for example "44,4268000" becomes
        // "44.4268000". Without a fix or a reading, the value is an empty string.
        String lat = "";
        String lng = "";
        if (this._lastLocation != null) {
            lat = Utils.doubleToString(this._lastLocation.getLatitude(), 7).replace(",", ".");
            lng = Utils.doubleToString(this._lastLocation.getLongitude(), 7).replace(",", ".");
        }

        String odometru = "";
        if (this.odometruCitit != null) {
            odometru = Utils.doubleToString(this.odometruCitit, 1).replace(",", ".");
        }

        String motiv = "";
        if (!Utils.isNullOrEmpty(this.motivIntrodus)) {
            motiv = this.motivIntrodus;
        }

        if (_asyncTaskDriverStatus != null) {
            _asyncTaskDriverStatus.cancel(true);
            _asyncTaskDriverStatus = null;
        }

        this._asyncTaskDriverStatus = new DriverStatusAsyncTask(this, CALL_INDEX_DRIVER_STATUS);
        this._asyncTaskDriverStatus.delegate = this;
        // Positional order: vehicle, driver, status as "true" or "false", time formatted
        // yyyy-MM-dd'T'HH:mm:ss, user, token, "ro", latitude, longitude, odometer, company and
        // reason.
        this._asyncTaskDriverStatus.execute("" + autoId, "" + driverId, "" + status,
                Utils.dateToString(dataStatus, "yyyy-MM-dd'T'HH:mm:ss"), username, token, "ro",
                lat, lng, odometru, "" + this._preferences.get_comp_id(), motiv);
    }

    /**
     * Fetches the locations for the current vehicle; unlike the other tasks it sends the interface
     * language _myLang instead of "ro".
     */
    private void runAsyncTaskGetLocations() {
        if (_asyncTaskLocations != null) {
            _asyncTaskLocations.cancel(true);
            _asyncTaskLocations = null;
        }
        this._asyncTaskLocations = new LocationsAsyncTask(this, CALL_INDEX_GET_LOCATIONS, true);
        this._asyncTaskLocations.delegate = this;

        // 0 => companyID, 1 => userName, 2 => accessToken, 3 => language, 4 => vehicleId
        this._asyncTaskLocations.execute("" + this._preferences.get_comp_id(), this._preferences.get_user_id(""),
                this._preferences.get_access_token(""), this._myLang, "" + this._preferences.get_auto_id());
    }

    /**
     * Handles the responses of the async tasks
     */
    @Override
    public void processFinish(String jsonResult, int callIndex) {
        // Null or empty results are ignored. Every failure inside, including the exceptions thrown
        // below for unsuccessful or unparsable responses, ends in Utils.handleException.
        try {
            if (!Utils.isNullOrEmpty(jsonResult)) {
                // Config response: the first result becomes the GPS config, or an empty config
                // when there are no results or the call failed. Admin users then have GPS
                // disallowed. Afterwards the service is started or stopped by the new config, the
                // menu indicator is refreshed, and locations are fetched when an odometer
                // declaration is required.
                if (callIndex == CALL_INDEX_CONFIG_GPS_VEHICLE) {
                    ConfiguratiiGPSRS rs = ConfiguratiiGPSRS.deserialize(jsonResult);
                    if (rs.succes) {
                        if (!rs.results.isEmpty()) {
                            this._preferences.setConfigGPS(rs.results.get(0));
                            if (this._preferences.is_user_role_admin()) this._preferences.set_allow_gps(false);
                        } else {
                            this._preferences.setConfigGPS(new ConfiguratieGPS());
                        }
                        // The driver identification settings come from the same response.
                        this._preferences.setDriverIdentificationStatus(rs);
                    } else {
                        this._preferences.setConfigGPS(new ConfiguratieGPS());
                        this._preferences.setDriverIdentificationStatus(new ConfiguratiiGPSRS());
                    }

                    if (this._preferences.canStartTrackingService()) {
                        this.startTrackingService(true, false);
                    } else {
                        this.stopTrackingService();
                    }

                    this.setDriverOnlineControls();

                    if (this._preferences.get_driver_identif() && this._preferences.get_driver_identif_declarare_odometru()) {
                        this.runAsyncTaskGetLocations();
                    }
                } else if (callIndex == CALL_INDEX_DRIVER_LOGIN) {
                    SoferiRS rs = SoferiRS.deserialize(jsonResult);
                    if (rs != null) {
                        if (rs.succes) {
                            // A driver counts as found only when the first element has a positive
                            // id. That identity is saved, then the status task starts with status
                            // true and the current time.
                            if (rs.elemente != null && rs.elemente.size() > 0 && rs.elemente.get(0).soferId > 0) {
                                _preferences.setDriverIdentification(rs.elemente.get(0).soferId, rs.elemente.get(0).toString(), rs.elemente.get(0).codRFID);
                                statusIdentifSofer = true;
                                dataIdentifSofer = new Date();

                                this.runAsyncTaskDriverStatus(this._preferences.get_auto_id(), this._preferences.get_driver_id(),
                                        statusIdentifSofer, dataIdentifSofer, this._preferences.get_user_id(""),
                                        this._preferences.get_access_token(""));
                            } else {
                                // No driver was found, or only one without a valid id. In
                                // single-driver mode the message depends on whether an RFID code
                                // was typed.
                                if (this._preferences.get_multi_driver()) {
                                    Toast.makeText(this, Language.getString(this, R.string.InvalidCodRFID), Toast.LENGTH_LONG).show();
                                } else {
                                    String _codRFID = "";
                                    if (this._txtCodRFID != null)
                                        _codRFID = this._txtCodRFID.getText().toString().trim();
                                    if (Utils.isNullOrEmpty(_codRFID)) {
                                        Toast.makeText(this, Language.getString(this, R.string.InvalidUserDriver), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(this, Language.getString(this, R.string.InvalidCodRFID), Toast.LENGTH_LONG).show();
                                    }
                                }
                                // The failed login leaves the toggle off without starting another
                                // flow.
                                this.setToggleDriverLoginWithoutAction(false);
                            }
                        } else {
                            // The server's errors and warnings are appended to the generic message
                            // and thrown, so the catch block reports them.
                            String message = Language.getString(this, R.string.ErrUnexpected) + rs.getErrors() + rs.getWarnings();
                            throw new Exception(message);
                        }
                    } else {
                        throw new Exception("Error on deserialize response!");
                    }
                } else if (callIndex == CALL_INDEX_DRIVER_STATUS) {
                    // Status response: on success the pending status, time, odometer and reason
                    // are saved. Going off duty in multi-driver mode also clears the stored RFID
                    // code, so the next driver has to enter one.
                    SearchRS rs = SearchRS.deserialize(jsonResult);
                    if (rs != null) {
                        if (rs.succes) {
                            Log.e("FM_APP", "OK UpdateStatusIdentificareSofer");
                            // salvez valorile pentru identificarea soferului
                            _preferences.set_driver_identif_status(statusIdentifSofer);
                            _preferences.set_driver_identif_date(dataIdentifSofer);
                            _preferences.set_driver_identif_odometru_declarat(odometruCitit);
                            _preferences.set_driver_identif_motiv_declarat(motivIntrodus);
                            if (!statusIdentifSofer && _preferences.get_multi_driver()) {
                                _preferences.set_driver_codrfid("");
                            }
                            // actualizez controalele
                            this.setDriverLoginControls();
                            this.setDriverOnlineControls();

                            // Pending values are cleared so the next flow starts from nothing.
                            statusIdentifSofer = false;
                            dataIdentifSofer = null;
                            odometruCitit = null;
                            motivIntrodus = null;

                            // The service follows the new status and is started only if it is not
                            // already marked as started.
                            if (this._preferences.canStartTrackingService()) {
                                if (!this._preferences.get_started_gps()) {
                                    this.startTrackingService(true, false);
                                }
                            } else {
                                this.stopTrackingService();
                            }
                        } else {
                            // Nothing was saved, so the toggle goes back to the stored status.
                            this.setToggleDriverLoginWithoutAction(this._preferences.get_driver_identif_status());
                            String message = Language.getString(this, R.string.ErrUnexpected) + rs.getErrors() + rs.getWarnings();
                            throw new Exception(message);
                        }
                    } else {
                        throw new Exception("Error on deserialize response!");
                    }
                } else if (callIndex == CALL_INDEX_GET_LOCATIONS) {
                    // The stored response is replaced before it is checked; its odometer feeds the
                    // next scanner launch.
                    this.rsLocalizari = LocalizariRS.deserialize(jsonResult);
                    if (this.rsLocalizari != null) {
                        if (!rsLocalizari.succes) {
                            String message = Language.getString(this, R.string.ErrUnexpected) + rsLocalizari.getErrors() + rsLocalizari.getWarnings();
                            throw new Exception(message);
                        }
                        Log.e("results", "" + rsLocalizari.results.size());
                    } else {
                        throw new Exception("Error on deserialize response!");
                    }
                }
            }
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Start tracking service only if permission is granted
     *
     * @param checkPermission check the location permission first and request it if missing
     * @param permisionExists whether the location permission is already known to be granted
     */
    private void startTrackingService(boolean checkPermission, boolean permisionExists) {
        // With checkPermission true, the real permission decides. If it is missing, it is
        // requested (API 23+) and the method returns without changing the started flag;
        // onRequestPermissionsResult later calls back with checkPermission false and the outcome.
        // Otherwise permisionExists decides whether to start the service and alarm, and the
        // started flag is set to match.
        boolean startService = permisionExists;
        if (checkPermission) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSIONS_REQUEST_LOCATION);
                }
                return;
            } else {
                startService = true;
            }
        }

        if (startService) {
            Intent startIntent = new Intent(this, TrackingService.class);
            ContextCompat.startForegroundService(this, startIntent);

            // The trigger time uses the elapsed-since-boot clock, so 15000 means 15 seconds after
            // boot and the first alarm is already due on a running device. Repeats are inexact, so
            // the system may batch them, and the WAKEUP type wakes the device.
            this.alarmManager.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, ALARM_MANAGER_INTERVAL, ALARM_MANAGER_INTERVAL, this.alarmIntent);

            this._preferences.set_started_gps(true);
        } else {
            this._preferences.set_started_gps(false);
        }
    }

    /**
     * Stop tracking service
     */
    private void stopTrackingService() {
        // Cancelling the alarm stops further broadcasts to AutostartReceiver; then the service is
        // stopped and the started flag cleared.
        if (this.alarmManager != null) {
            this.alarmManager.cancel(this.alarmIntent);
        }

        stopService(new Intent(this, TrackingService.class));

        this._preferences.set_started_gps(false);
    }

    /**
     * Request the camera permission to be able to open OCR Scanner
     */
    private void requestCameraPermission() {
        // Asks only when the system does not suggest showing a rationale; request code 219 comes
        // back in onRequestPermissionsResult.
        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, 219);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The location result counts as granted only if every entry is granted; an empty array
        // leaves it true. The tracking start is retried when the config allows it, and updates
        // start when granted and identification is on.
        if (requestCode == PERMISSIONS_REQUEST_LOCATION) {
            boolean permisionExists = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permisionExists = false;
                    break;
                }
            }

            if (this._preferences.canStartTrackingService())
                this.startTrackingService(false, permisionExists);

            if (permisionExists) {
                if (this._preferences.get_driver_identif())
                    this.startLocationUpdates();
            }
        }

        // The camera result is only logged.
        if (requestCode == 219) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Camera permission granted - initialize the camera source");
            }
        }
    }

    /**
     * Returns true when already granted. Otherwise it starts a permission request and returns
     * false, and the caller's work resumes in onRequestPermissionsResult.
     */
    protected boolean isAccessFineLocationGranted() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_LOCATION);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Gets location updates
     */
    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // A fix every 2.5 seconds, never faster than every 2 seconds, ending after 8 fixes, so
            // about 20 seconds per burst; callbacks run on the calling thread's looper.
            LocationRequest locationRequest = new LocationRequest()
                    .setInterval(2500)
                    .setFastestInterval(2000)
                    .setNumUpdates(8);

            if (this._fusedLocationClient != null) {
                this._fusedLocationClient.requestLocationUpdates(
                        locationRequest, this.locationCallback, Looper.myLooper());
            }
        }
    }

    /**
     * Keeps the first fix and after that only fixes more than 1 meter from the last kept one,
     * measured by Location.distanceBetween in meters; a 0.8 m jitter is dropped.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location location = locationResult.getLastLocation();
            boolean locationChanged = false;
            if (_lastLocation != null) {
                float[] results = new float[2];
                Location.distanceBetween(_lastLocation.getLatitude(), _lastLocation.getLongitude(),
                        location.getLatitude(), location.getLongitude(), results);
                // save only changes greater than 1 meter
                if (results[0] > 1) {
                    locationChanged = true;
                }
            } else {
                locationChanged = true;
            }

            if (locationChanged) {
                _lastLocation = location;
            }
        }
    };

    /**
     * Set the menu texts in the application language
     */
    private void setLanguage() {
        // Labels each menu tile with its localized string; every id must exist in activity_menu.
        setTextViewLanguage(R.id.txt_0, R.string.title_txt_0);
        setTextViewLanguage(R.id.txt_1, R.string.tickets);
        setTextViewLanguage(R.id.txt_2, R.string.title_txt_2);
        setTextViewLanguage(R.id.txt_3, R.string.compliance);
        setTextViewLanguage(R.id.txt_4, R.string.title_txt_4);
        setTextViewLanguage(R.id.txt_5, R.string.title_txt_5);
        setTextViewLanguage(R.id.txt_6, R.string.service);
    }

    /**
     * @param txtId         id of the text view to update
     * @param intResourceId id of the string resource to show
     */
    private void setTextViewLanguage(int txtId, int intResourceId) {
        // Looks up the view in the current layout and sets the text from Language.getString for
        // the given resource.
        TextView txt = findViewById(txtId);
        txt.setText(Language.getString(this, intResourceId));
    }
}
