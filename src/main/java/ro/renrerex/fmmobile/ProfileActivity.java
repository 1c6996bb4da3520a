/*
 * Shows the signed-in user's profile, vehicle, driver and GPS settings from saved preferences,
 * loads the vehicle's latest position in the background, and lets the user enter or scan a new
 * odometer index and send it to the server. onCreate fills the static sections and starts the
 * location task when a vehicle number is stored. Both background tasks report back through
 * processFinish, which picks the parser by the task id it gets back. An index comes from a second
 * tap on the edit button or from a camera scan, goes through a confirmation dialog, and is sent by
 * runAsyncTaskAddIndex. If the server rejects it, the user is asked to reconfirm and the same
 * value is sent again as a forced save. _skipIndexValidation and _indexSent carry that retry
 * between the dialog, the task and processFinish, and a successful save reloads the position.
 */
package ro.renrerex.fmmobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.zxing.client.android.CaptureActivity;

import java.util.Date;
import java.util.Locale;

import ro.renrerex.fmmobile.models.Localizare;
import ro.renrerex.fmmobile.models.LocalizariRS;
import ro.renrerex.fmmobile.models.VehiculeRS;

/**
 * Profile screen that receives the results of its own location and index-save tasks through the
 * AsyncResponse callback processFinish.
 */
public class ProfileActivity
extends MenuBaseActivity
implements AsyncResponse
{
    // region: "me" vars
    private static final String TAG = "ProfileActivity";

    /**
     * Location task in flight, if any. runAsyncTask cancels it before starting a new one, so only
     * the newest request is kept.
     */
    private LocationsAsyncTask  _asyncTask = null;
    /**
     * Index-save task in flight, if any. It is replaced the same way by runAsyncTaskAddIndex.
     */
    private AsyncTaskAddIndex _asyncTaskMileage = null;

    /**
     * Starts as an empty response object, so startScannerActivity can read getOdometru before any
     * location has arrived. Each location response then replaces it.
     */
    private LocalizariRS        _rs = new LocalizariRS();
    /**
     * Task ids given to each task's constructor and returned as the index argument of
     * processFinish. They are constant variables, so they can serve as switch case labels there.
     */
    private final int           INDEX_TASK_GET_LOCATION = 0;
    private final int           INDEX_TASK_ADD_INDEX = 1;

    /**
     * True while the editable mileage field is shown in place of the read-only one. Each
     * onClickEdit flips it.
     */
    private boolean             blnInEditMileage = false;

    /**
     * Request code for the scanner launch. onActivityResult handles only this code itself.
     */
    private static final int RC_OCR_CAPTURE = 9003;
    // endregion

    // region: "override" code



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before the findViewById calls in the setControls methods.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // An exception in any step skips the steps after it and goes to Utils.handleException
        // instead of crashing the activity.
        try
        {
            setControlsProfile();

            // trigger async task to get the vehicle location
            if (!Utils.isNullOrEmpty(_preferences.get_auto_number("")))
                runAsyncTask();

            // The driver and GPS sections are shown or hidden from preference flags alone and need
            // no server data.
            setControlsDriver();
            setControlsConfigGPS();
        }
        catch (Exception ex)
        {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    @Override
    public void onBackPressed()
    {
        // The default back handling runs first, then onBack opens the menu in its place.
        super.onBackPressed();

        // Passes the content root only to match the click-handler signature, since onBack never
        // reads its view.
        onBack(findViewById(android.R.id.content));
    }

    /**
     * Also reachable as a layout click handler, which is why it takes a View.
     */
    public void onBack(View view)
    {
        try
        {
            Intent intent = new Intent(this, MenuActivity.class);
            // Passed to MenuActivity under the key "noSplash" with the value "1".
            intent.putExtra("noSplash", "1");
            startActivity(intent);

            // Closes this activity and the ones below it in the task, so Back from the menu does
            // not return to a stale profile.
            finishAffinity();
        }
        catch (Exception ex)
        {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Reloads the position on demand. It does nothing while no vehicle number is saved.
     */
    public void onRefresh(View view)
    {
        if (!Utils.isNullOrEmpty(_preferences.get_auto_number("")))
            runAsyncTask();
    }

    // endregion

    // region "me" code

    private void setControlsProfile()
    {
        // Every preference read uses "" as its default, so missing values show as blank fields.
        TextView txtProUsername = findViewById(R.id.proUsername);
        txtProUsername.setText(_preferences.get_user_name(""));
        TextView txtProRole = findViewById(R.id.proRole);
        txtProRole.setText(_preferences.get_user_role(""));
        TextView txtProVehicle = findViewById(R.id.proVehicle);
        txtProVehicle.setText(_preferences.get_auto_number(""));
        TextView txtProCode = findViewById(R.id.proCode);
        txtProCode.setText(_preferences.get_auto_cod(""));
        TextView txtProCompany = findViewById(R.id.proCompany);
        txtProCompany.setText(_preferences.get_comp_name(""));
    }

    /**
     * Binds one location record to the position section. The same odometer text goes into both the
     * read-only view and the edit field, so editing starts from the current value.
     */
    private void setControlsPositioning(Localizare loc)
    {
        TextView txtProStatus = findViewById(R.id.posStatus);
        txtProStatus.setText(loc.status);
        TextView txtProStatusEngine = findViewById(R.id.posStatusEngine);
        txtProStatusEngine.setText(loc.statusMotor);
        TextView txtProPosition = findViewById(R.id.posFrom);
        txtProPosition.setText(loc.getData("%s"));
        TextView txtProAddress = findViewById(R.id.posPosition);
        txtProAddress.setText(loc.adresa);
        TextView txtProSpeed = findViewById(R.id.posSpeed);
        // The speed format string is chosen by the imperial-units preference.
        txtProSpeed.setText(loc.getViteza(_preferences.is_um_imperial() ? Language.getString(this, R.string.viteza_format_imperial) : Language.getString(this, R.string.viteza_format)));
        TextView txtProMileage = findViewById(R.id.posMileage);
        txtProMileage.setText(loc.getOdometru("%1$.1f"));
        // The edit field is refilled on every location load, so a refresh replaces whatever the
        // user had typed.
        EditText txtProMileageEdit = findViewById(R.id.txtMileageEdit);
        txtProMileageEdit.setText(loc.getOdometru("%1$.1f"));
        TextView txtProLastMsg = findViewById(R.id.posLastMessage);
        txtProLastMsg.setText(loc.getDataUltimEveniment("%s"));
        TextView txtProWorkingTime = findViewById(R.id.posWorkingHours);
        txtProWorkingTime.setText(loc.getTimpFunctionare("%1$.1f"));
    }

    private void setControlsDriver()
    {
        // The whole driver block is hidden with GONE when driver identification is off, so it
        // takes no space.
        LinearLayout layDriver = findViewById(R.id.lay_driver_profile);

        if (_preferences.get_driver_identif())
        {
            layDriver.setVisibility(View.VISIBLE);

            TextView txtDriverName = findViewById(R.id.proDriver);
            txtDriverName.setText(_preferences.get_driver_name(""));
            TextView txtDriverCode = findViewById(R.id.proRFIDCode);
            txtDriverCode.setText(_preferences.get_driver_codrfid(""));
            TextView txtOnline = findViewById(R.id.proOnline);
            // The online flag and the login time both come from the identification status, and the
            // time stays blank while it is false.
            txtOnline.setText(_preferences.get_driver_identif_status() ? Language.getString(this, R.string.Yes) : Language.getString(this, R.string.No));
            TextView txtLoginTime = findViewById(R.id.proLoginTime);
            // Pattern "dd-MMM-yy HH:mm" shows day, short month name, two-digit year and 24-hour
            // time.
            txtLoginTime.setText(_preferences.get_driver_identif_status() ? Utils.dateToString(_preferences.get_driver_identif_date(), "dd-MMM-yy HH:mm") : "");
            TextView txtOdometerMandatory = findViewById(R.id.proOdoMandatory);
            txtOdometerMandatory.setText(_preferences.get_driver_identif_declarare_odometru() ? Language.getString(this, R.string.Yes) : Language.getString(this, R.string.No));
        }
        else
        {
            layDriver.setVisibility(View.GONE);
        }
    }

    private void setControlsConfigGPS()
    {
        LinearLayout layConfigGPS = findViewById(R.id.lay_config_gps_profile);

        // The section is filled only when a GPS configuration exists, otherwise it is collapsed.
        if (_preferences.hasConfigGPS())
        {
            layConfigGPS.setVisibility(View.VISIBLE);

            TextView txtTrackingEnabled = findViewById(R.id.posTracking);
            // Inside this branch hasConfigGPS is already true, so this field shows Yes.
            txtTrackingEnabled.setText(_preferences.hasConfigGPS() ? Language.getString(this, R.string.Yes) : Language.getString(this, R.string.No));
            TextView txtStartedTracking = findViewById(R.id.posStarted);
            txtStartedTracking.setText(_preferences.get_started_gps() ? Language.getString(this, R.string.Yes) : Language.getString(this, R.string.No));
            TextView txtIntervalTracking = findViewById(R.id.posInterval);
            // Concatenating with "" makes a String, because setText with a plain int would be read
            // as a string resource id.
            txtIntervalTracking.setText("" + _preferences.get_interval_gps());
            TextView txtDistanceTracking = findViewById(R.id.posDistance);
            txtDistanceTracking.setText("" + _preferences.get_distance_gps());
            TextView txtAngleTracking = findViewById(R.id.posAngle);
            txtAngleTracking.setText("" + _preferences.get_angle_gps());
            TextView txtAccuracyTracking = findViewById(R.id.posAccuracy);
            txtAccuracyTracking.setText(_preferences.get_accuracy_gps());
            TextView txtStatusTracking = findViewById(R.id.posStatusTracking);
            txtStatusTracking.setText(_preferences.get_status_gps() ? Language.getString(this, R.string.Yes) : Language.getString(this, R.string.No));
        }
        else
        {
            layConfigGPS.setVisibility(View.GONE);
        }
    }

    /**
     * Two-tap editing: the first tap reveals the edit field, the second asks to confirm the value
     * typed there and hides the field again.
     */
    public void onClickEdit(View view)
    {
        try
        {
            ImageButton btnMileageEdit = findViewById(R.id.btnMileageEdit);
            EditText txtMileageEdit = findViewById(R.id.txtMileageEdit);
            TextView txtMileage = findViewById(R.id.posMileage);

            // Parsed with the device locale, so a comma-decimal locale reads "12345,6" as 12345.6.
            double oldVal = Utils.stringToDouble(txtMileageEdit.getText().toString().trim(), getResources().getConfiguration().locale);

            // save
            if (blnInEditMileage)
                alertConfirmOCR(Language.getString(this, R.string.confirm), String.format(getResources().getConfiguration().locale , Language.getString(this, R.string.areYouSureNewIndexFormat), oldVal), oldVal);

            // toggle states
            blnInEditMileage = !blnInEditMileage;
            // The toggle runs even after the confirmation dialog opens, so the field closes
            // whether or not the user later answers Yes. INVISIBLE keeps the layout space, so
            // swapping the two views does not shift the rows.
            txtMileage.setVisibility(blnInEditMileage ? View.INVISIBLE : View.VISIBLE);
            txtMileageEdit.setVisibility(blnInEditMileage ? View.VISIBLE : View.INVISIBLE);
            btnMileageEdit.setImageResource(blnInEditMileage ? R.drawable.ic_action_save : R.drawable.ic_action_edit);

        } catch (Exception ex)
        {
            Utils.handleException(ex, getApplicationContext());
        }
    }
    //endregion

    // region: OCR
    public void onClickCamera(View view)
    {
        // Also called with a null view from the try-again dialog. The permission is checked on
        // every call.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED)
        {
            startScannerActivity();
        }
        else
        {
            requestCameraPermission();
        }
    }

    private void startScannerActivity()
    {
        // Clears the static LAST_RESULT field shared with CaptureActivity before each launch.
        CaptureActivity.LAST_RESULT = "";
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("OnlyOnTap", true);
        intent.putExtra("OnDutyStatus", _preferences.is_driver_on_duty());
        intent.putExtra("OdometerMandatory", _preferences.get_driver_identif_declarare_odometru());
        // The previous odometer is sent only when the last location response carried one.
        if (_rs.getOdometru() != null)
            intent.putExtra("OldOdometerValue", _rs.getOdometru());
        intent.putExtra("DeclaredOdometerValue", _preferences.get_driver_identif_odometru_declarat_double());
        intent.putExtra("VehiclePlate", _preferences.get_auto_number(""));
        intent.putExtra("Language", _preferences.get_language());

        // The scan result comes back to onActivityResult under RC_OCR_CAPTURE.
        startActivityForResult(intent, RC_OCR_CAPTURE);
    }

    /**
     * Handle lack of permission to access camera.
     */
    private void requestCameraPermission()
    {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // On Android this returns false before the first request and true after a plain denial. So
        // the first ask shows the system prompt, and a later ask opens this app's settings page.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
        {
            // Request code 219 must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions, 219);
            return;
        }

        // User has previously denied the authorization, prompt the user through settings.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Callback from request for access to the camera.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Results for other request codes go to the default handling.
        if (requestCode != 219)
        {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array happens when the request is interrupted, and it is treated as a
        // refusal.
        if (grantResults.length != 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // We have permission, so start the scanner
            startScannerActivity();

            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // The listener does nothing, so OK only closes the explanation dialog.
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Language.getString(this, R.string.app_name));
        builder.setMessage(Language.getString(this, R.string.NoCameraPermission));
        builder.setPositiveButton(Language.getString(this, R.string.OK), dialogListener);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == RC_OCR_CAPTURE)
        {
            // Only CommonStatusCodes.SUCCESS counts as a finished scan. Any other code becomes the
            // error message and a try-again prompt.
            if (resultCode == CommonStatusCodes.SUCCESS)
            {
                if (data != null)
                {
                    // The scanned text comes back under the extra key "last result".
                    String odometerSt = data.getStringExtra("last result");
                    Log.d(TAG, "Text read: " + odometerSt);
                    // Parsed with Locale.US, so the scanner's text uses a dot as decimal separator
                    // whatever the device locale.
                    double odometerVal = Utils.stringToDouble(odometerSt, Locale.US);

                    EditText mMileageTextView = findViewById(R.id.txtMileageEdit);
                    if (mMileageTextView != null)
                        mMileageTextView.setText(String.format(getResources().getConfiguration().locale, "%1$.0f", odometerVal));

                    // forward
                    alertConfirmOCR(Language.getString(this, R.string.confirm), String.format(getResources().getConfiguration().locale , Language.getString(this, R.string.areYouSureNewIndexFormat), odometerVal), odometerVal);
                }
                else
                {
                    String sMsg = getString(R.string.ocr_failure);
                    Log.d(TAG, sMsg);
                    alertTryAgainOCR(Language.getString(this, R.string.ocr_try_again), sMsg);
                }
            }
            else
            {
                // The result code is turned into its status-code name for the message.
                String sMsg = String.format(getString(R.string.ocr_error), CommonStatusCodes.getStatusCodeString(resultCode));
                Log.d(TAG, sMsg);
                alertTryAgainOCR(Language.getString(this, R.string.ocr_try_again), sMsg);
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Validation-skip flag sent with each index save: 0 means the server validates the index, 1
     * means the save is forced. It is reset to 0 on success, on No, on closing the dialog, and
     * after a failed forced save.
     */
    private int _skipIndexValidation = 0;
    // The index of the last save, which a forced save sends again.
    private double _indexSent = 0;
    /**
     * Shared confirmation for typed, scanned and reconfirmed indexes. Yes sends the value with the
     * current skip flag, which is 0 on a first ask and 1 when processFinish reconfirms after a
     * rejection.
     */
    private void alertConfirmOCR(String caption, String message, final double index)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(caption);
        builder.setMessage(message);

        builder.setPositiveButton(Language.getString(this, R.string.Yes), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The index is stamped with the time Yes is tapped.
                runAsyncTaskAddIndex(new Date(), index, _skipIndexValidation);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(Language.getString(this, R.string.No), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                _skipIndexValidation =0;
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Closing the dialog with Back or a tap outside it declines as well.
                _skipIndexValidation =0;
            }
        });

        builder.create().show();
    }

    /**
     * Yes restarts the camera flow through onClickCamera, including the permission check. No only
     * closes the dialog.
     */
    private void alertTryAgainOCR(String caption, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(caption);
        builder.setMessage(message);

        builder.setPositiveButton(Language.getString(this, R.string.Yes), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                onClickCamera(null);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(Language.getString(this, R.string.No), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }
    // endregion

    //region: async operations
    private void runAsyncTask()
    {
        // is another async task running?
        if (_asyncTask != null)
        {
            // yes; cancel it before continue
            _asyncTask.cancel(true);
            // The reference is cleared so the new task below is the only one whose delegate points
            // here.
            _asyncTask = null;
        }

        // create a new instance of async task
        _asyncTask = new LocationsAsyncTask(this, INDEX_TASK_GET_LOCATION);
        // The delegate is what routes the task's output to processFinish.
        _asyncTask.delegate = this;

        // call async task to get locations
        _asyncTask.execute("" + _preferences.get_comp_id(), _preferences.get_user_id(""), _preferences.get_access_token(""), _myLang, "" + _preferences.get_auto_id());

        /*
            ARGS:
                0 - companyId
                1 - userId
                2 - accessToken
                3 - language
                4 - automId
         */
    }

    /**
     * Sends one odometer reading. skipIndexValidation is passed as text, "0" or "1".
     */
    private void runAsyncTaskAddIndex(Date dateIndex, double newIndex, int skipIndexValidation)
    {
        // is another async task running?
        if (_asyncTaskMileage != null)
        {
            // yes; cancel it before continue
            _asyncTaskMileage.cancel(true);
            // A previous save still running is cancelled before the new one starts.
            _asyncTaskMileage = null;
        }

        // Kept so a server rejection can resend exactly this value as a forced save.
        _indexSent = newIndex;
        // create a new instance of async task
        _asyncTaskMileage = new AsyncTaskAddIndex(this, INDEX_TASK_ADD_INDEX);
        // Results come back to processFinish under INDEX_TASK_ADD_INDEX.
        _asyncTaskMileage.delegate = this;

        // call async task to add the odometer index
        _asyncTaskMileage.execute(AsyncTaskAddIndex.OPERATIE_ADD_INDEX_ODOMETRU + "", "" +_preferences.get_comp_id(), "" + _preferences.get_auto_id(), Utils.dateToString(dateIndex, "yyyy-MM-dd'T'HH:mm:ss"), Utils.doubleToString(newIndex, 2), _preferences.get_access_token(""), _preferences.get_user_id(""), _myLang, "" + skipIndexValidation);

        /*
            ARGS:
                0 - operation
                1 - companyId
                2 - automId
                3 - logDate
                4 - mileage
                5 - accessToken
                6 - userId
                7 - language
                8 - skipValidation - force index save
         */

    }

    /**
     * Handles both tasks' raw JSON output. Any failure, including an empty output, goes to
     * Utils.handleException and leaves the screen as it was.
     */
    @Override
    public void processFinish(String output, int index)
    {
        try
        {
            if (Utils.isNullOrEmpty(output))
                throw new Exception("Null or empty response!");

            // de-serialize json to object
            switch (index)
            {
                case INDEX_TASK_GET_LOCATION:
                    // do we have a valid response obj?
                    _rs = LocalizariRS.deserialize(output);
                    // A null result from deserialize is turned into an error here.
                    if (_rs == null)
                        throw new Exception("Error on deserialize response!");

                    // was request successful?
                    if (!_rs.succes)
                        throw new Exception(Language.getString(this, R.string.ErrUnexpected) + _rs.getErrors() + _rs.getWarnings());

                    // bind locations list
                    if (_rs.results.size() > 0)
                        setControlsPositioning(_rs.results.get(0));

                    // Only the first record is bound. An empty list leaves the position fields
                    // unchanged.
                    break;

                case INDEX_TASK_ADD_INDEX:
                    // de-serialize json to object
                    VehiculeRS rs = VehiculeRS.deserialize(output);
                    // A null parse is reported the same way as for the location task.
                    if (rs == null)
                        throw new Exception("Error on deserialize response!");

                    // was request successful?
                    if (!rs.succes)
                    {
                        // A forced save that fails again is not retried. The flag goes back to 0
                        // and the server's errors and warnings are reported.
                        if (_skipIndexValidation != 0)
                        {
                            _skipIndexValidation = 0;
                            throw new Exception(Language.getString(this, R.string.ErrUnexpected)+ rs.getErrors() + rs.getWarnings());
                        }
                        else
                        {
                            // First rejection: the server's first error text becomes the question,
                            // and the flag is set to 1 before the dialog. Trace: 12345.6 is sent
                            // with "0" and rejected, then Yes sends 12345.6 with "1". A success
                            // resets the flag, and a failure reports the error.
                            String caption = Language.getString(this, R.string.reconfirm);
                            String message = (rs.errors.size() > 0) ? rs.errors.get(0).text : "";
                            _skipIndexValidation = 1;

                            // The resend uses the index first sent, not the edit field: after a
                            // scan that field holds the scanned value rounded to a whole number,
                            // e.g. 12345.6 is shown as "12346".
                            alertConfirmOCR(caption, message, _indexSent);
                        }
                    }
                    else
                    {
                        // A successful save returns no values the screen uses, only the result
                        // count is logged.
                        Log.e("results", "" + rs.results.size()); // nu avem valori de retour!

                        _skipIndexValidation = 0;
                        // Reloading the position shows the newly saved odometer.
                        runAsyncTask(); // refresh positions
                    }
                    break;
            }

        }
        catch (com.google.gson.JsonSyntaxException jx)
        {
            // error on de-serialize
            Utils.handleException(jx, getApplicationContext());
        }
        catch (Exception ex)
        {
            // Syntax errors from Gson are caught above and handled the same way as every other
            // failure here.
            Utils.handleException(ex, getApplicationContext());
        }
    }
    // endregion
}
