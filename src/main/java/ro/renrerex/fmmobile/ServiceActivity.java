/*
 * Lets the driver record a new odometer or work-hours reading for the current vehicle, either
 * typed in or read by a camera scanner, and shows the last known values fetched from the server.
 * onCreate picks one of the two modes from preferences and, if hasNumber() holds, starts a
 * LocationsAsyncTask. That task and AsyncTaskAddIndex both report back through processFinish,
 * which tells them apart by callIndex 0 or 1. Every send goes through addIndex's confirm dialog; a
 * first server rejection reopens that dialog as a reconfirm and sets _skipIndexValidation so the
 * next send carries 1, with _indexSent holding the value to resend. The camera path checks the
 * permission, launches CaptureActivity and, on a result, fills the index field and joins the same
 * confirm flow.
 */
package ro.renrerex.fmmobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.gson.JsonSyntaxException;
import com.google.zxing.client.android.CaptureActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ro.renrerex.fmmobile.models.Localizare;
import ro.renrerex.fmmobile.models.LocalizariRS;
import ro.renrerex.fmmobile.models.VehiculeRS;

public class ServiceActivity extends MenuBaseActivity implements AsyncResponse {

    private static final String TAG = "ServiceActivity";

    // cod cerere pentru permisiunea camerei
    private static final int RC_CAMERA = 219;
    // cod cerere pentru activitatea de scanare OCR
    private static final int RC_OCR_CAPTURE = 9003;

    /**
     * The pending location fetch. runAsyncTaskGetLocations cancels it and replaces it on each
     * call, so at most one fetch is tracked at a time.
     */
    private LocationsAsyncTask _asyncTask = null;
    /**
     * The pending index send, replaced the same way by runAsyncTaskAddIndex.
     */
    private AsyncTaskAddIndex _asyncTaskMileage = null;

    /**
     * Passed to each task as callIndex and handed back to processFinish, which uses it to tell the
     * two responses apart.
     */
    private final int INDEX_TASK_GET_LOCATION = 0;
    private final int INDEX_TASK_ADD_INDEX = 1;
    /**
     * Set to 1 only between a first rejected send and the user's answer to the reconfirm dialog.
     * Answering No, closing the dialog, a successful send or a second rejection all reset it to 0.
     */
    private int _skipIndexValidation = 0; // 1 daca indexul se retrimite fara validare dupa reconfirmare
    // The index of the last send, which the reconfirmed send sends again.
    private double _indexSent = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service);

        try {
            TimePicker tpService = findViewById(R.id.tpOdometruService);
            tpService.setIs24HourView(true); //pt formatul 24 ore

            LinearLayout layOdometru = findViewById(R.id.lay_service_odometer);
            LinearLayout layTimp = findViewById(R.id.lay_service_work_time);
            Button btnAddOdometru = findViewById(R.id.btnAddIndexOdometru);
            Button btnAddTimpFunctionare = findViewById(R.id.btnAddIndexTimpFunctionare);
            // Work-hours vehicles keep only the work-time layout and button, and also lose the
            // camera button, because a scanned value is always sent as an odometer index. Other
            // vehicles hide the work-time controls.
            if (_preferences.get_vehicle_work_hours()) {
                layOdometru.setVisibility(View.GONE);
                btnAddOdometru.setVisibility(View.GONE);

                ImageButton btnCam = findViewById(R.id.imgOpenCamera);
                // The camera button may be absent from the layout, so it is hidden only when it is
                // found.
                if (btnCam != null){
                    btnCam.setVisibility(View.GONE);
                }
            } else {
                layTimp.setVisibility(View.GONE);
                btnAddTimpFunctionare.setVisibility(View.GONE);
            }


            // The displayed odometer and work-time values are fetched only when hasNumber() holds.
            // runAsyncTaskAddIndex applies the same check before it sends anything.
            if (hasNumber()) {
                runAsyncTaskGetLocations();
            }
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * The default back handling runs first. onBack then starts MenuActivity again and closes the
     * task's activities.
     */
    public void onBackPressed() {
        super.onBackPressed();

        onBack(findViewById(android.R.id.content));
    }

    /**
     * Returns to MenuActivity with the extra noSplash set to "1". finishAffinity closes this
     * activity and the ones below it in the task, so Back from the menu does not land here again.
     */
    public void onBack(View view) {
        try {
            Intent intent = new Intent(this, MenuActivity.class);
            intent.putExtra("noSplash", "1");
            startActivity(intent);
            finishAffinity();
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Reads the typed value and builds the confirmation text around it, for example 1234.5
     * inserted into areYouSureNewIndexFormat. addIndex sends it only after Yes.
     */
    public void onAddIndexOdometru(View view) {
        double indexNou = readNewIndex();
        String messageAlert = String.format(Locale.getDefault(), Language.getString(this, R.string.areYouSureNewIndexFormat), indexNou);

        addIndex(AsyncTaskAddIndex.OPERATIE_ADD_INDEX_ODOMETRU, indexNou, messageAlert);
    }

    /**
     * Reads the same txtIndexOdometru field as the odometer handler; only the operation code
     * passed to addIndex differs.
     */
    public void onAddIndexTimpFunctionare(View view) {
        double indexNou = readNewIndex();
        String messageAlert = String.format(Locale.getDefault(), Language.getString(this, R.string.areYouSureNewIndexFormat), indexNou);

        addIndex(AsyncTaskAddIndex.OPERATIE_ADD_INDEX_TIMP_FUNCTIONARE, indexNou, messageAlert);
    }

    /**
     * Parses the displayed odometer label with the default locale and returns 0 when the label is
     * missing. The result is passed to the scanner as OldOdometerValue.
     */
    private double readOldIndex() {
        TextView lbl = findViewById(R.id.lblOdometer);
        if (lbl != null) {
            return Utils.stringToDouble(lbl.getText().toString(), Locale.getDefault());
        }

        return 0;
    }

    /**
     * Turns a decimal comma into a dot before parsing, so "1234,5" and "1234.5" give the same
     * value. Returns 0 when the field is missing.
     */
    private double readNewIndex() {
        EditText text = findViewById(R.id.txtIndexOdometru);
        if (text != null) {
            return Utils.stringToDouble(text.getText().toString().replace(",","."));
        }

        return 0;
    }

    /**
     * Builds the reading time from the pickers and asks for confirmation. Yes sends the index with
     * the current _skipIndexValidation; No, Back or a tap outside the dialog clears it.
     */
    private void addIndex(final int operation, final double indexNou, final String messageAlert) {
        // Clearing focus makes each picker commit any value still being edited in its text field,
        // so the getters below read what the user sees.
        final DatePicker dpService = findViewById(R.id.dpOdometruService);
        dpService.clearFocus();
        final TimePicker tpService = findViewById(R.id.tpOdometruService);
        tpService.clearFocus();

        // Starts from the current instant, so the time zone and the fields not set here come from
        // now. Seconds and milliseconds are zeroed, so a picked 14:05 becomes exactly
        // 14:05:00.000.
        final Calendar myCal = Calendar.getInstance();
        myCal.set(Calendar.YEAR, dpService.getYear());
        // DatePicker months are zero-based like Calendar.MONTH, so the value is copied without
        // adjustment.
        myCal.set(Calendar.MONTH, dpService.getMonth());
        myCal.set(Calendar.DAY_OF_MONTH, dpService.getDayOfMonth());
        myCal.set(Calendar.HOUR_OF_DAY, tpService.getCurrentHour());
        myCal.set(Calendar.MINUTE, tpService.getCurrentMinute());
        myCal.set(Calendar.SECOND, 0);
        myCal.set(Calendar.MILLISECOND, 0);

        final Date dataOraAlegere = myCal.getTime();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // On a reconfirm only the title changes. The message is whatever the caller passed, which
        // is the server's error text when processFinish reopens the dialog.
        if (_skipIndexValidation == 0) {
            builder.setTitle(Language.getString(this, R.string.confirm));
            builder.setMessage(messageAlert);
        } else {
            builder.setTitle(Language.getString(this, R.string.reconfirm));
            builder.setMessage(messageAlert);
        }
        // The flag is read when Yes is tapped, so the value processFinish set before reopening the
        // dialog is the one sent.
        builder.setPositiveButton(Language.getString(this, R.string.Yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        runAsyncTaskAddIndex(operation, dataOraAlegere, indexNou, _skipIndexValidation);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(Language.getString(this, R.string.No),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        _skipIndexValidation = 0;
                        dialog.dismiss();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                _skipIndexValidation = 0;
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Writes both labels using the pattern "%1$.1f" (one decimal), whichever mode is visible.
     * readOldIndex later parses lblOdometer's text back for the scanner.
     */
    private void setControlsPositioning(Localizare localizare) {
        TextView lbl = findViewById(R.id.lblOdometer);
        lbl.setText(localizare.getOdometru("%1$.1f"));

        lbl = findViewById(R.id.lblWorkTime);
        lbl.setText(localizare.getTimpFunctionare("%1$.1f"));
    }

    /***
     * Start scannerActivity if user press on camera button.
     * If have permission to use camera.
     * If no permission, is request this permission
     * @param view
     */
    public void onClickServiceCamera(View view) {
        // check if the app has permission to use camera
        int perm = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (perm == PackageManager.PERMISSION_GRANTED) {
            startScannerActivity();
        } else {
            requestCameraPermission();
        }
    }

    /***
     * Apeleaza activitatea de scanare
     */
    private void startScannerActivity() {
        // LAST_RESULT is a static field on CaptureActivity that outlives any single scan, so it is
        // reset to empty before every launch.
        CaptureActivity.LAST_RESULT = "";

        // The extras give the scanner the driver's duty status, the odometer-declaration settings,
        // the currently displayed odometer, the plate and the language. The outcome arrives in
        // onActivityResult under RC_OCR_CAPTURE.
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("OnlyOnTap", true);
        intent.putExtra("OnDutyStatus", _preferences.is_driver_on_duty());
        intent.putExtra("OdometerMandatory", _preferences.get_driver_identif_declarare_odometru());
        intent.putExtra("OldOdometerValue", readOldIndex());
        intent.putExtra("DeclaredOdometerValue", _preferences.get_driver_identif_odometru_declarat_double());
        intent.putExtra("VehiclePlate", _preferences.get_auto_number(""));
        intent.putExtra("Language", _preferences.get_language());

        startActivityForResult(intent, RC_OCR_CAPTURE);
    }

    /**
     * Handles the requesting of the camera permission. If no rationale
     * should be shown the permission is requested, otherwise the
     * application details settings screen is opened.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // shouldShowRequestPermissionRationale returns true after an earlier denial, and then the
        // app's settings page opens instead of a new request. It returns false both before the
        // first request and after a permanent denial; in the second case the request is refused at
        // once and onRequestPermissionsResult shows the no-permission dialog.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_CAMERA);
        } else {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code is passed to the base class untouched.
        if (requestCode != RC_CAMERA) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults, as when the request is interrupted, counts as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so start the scanner
            startScannerActivity();
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // in case if permission is denied
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Language.getString(this, R.string.app_name))
                .setMessage(Language.getString(this, R.string.NoCameraPermission))
                .setPositiveButton(Language.getString(this, R.string.OK), listener)
                .show();
    }

    /***
     * Atunci cand revin din scanerOCR se executa acest metoda
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A success with data offers the "last result" text for confirmation. A success without
        // data, or any other result code, offers to retry the scan.
        if (requestCode == RC_OCR_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    String text = data.getStringExtra("last result");
                    Log.d(TAG, "Text read: " + text);

                    alertConfirmOCR(Language.getString(this, R.string.confirm_new_mileage), text);
                } else {
                    String text = getString(R.string.ocr_failure);
                    Log.d(TAG, text);

                    alertTryAgainOCR(Language.getString(this, R.string.ocr_try_again), text);
                }
            } else {
                // The failure message embeds the readable name of the status code.
                String message = String.format(getString(R.string.ocr_error), CommonStatusCodes.getStatusCodeString(resultCode));
                Log.d(TAG, message);

                alertTryAgainOCR(Language.getString(this, R.string.ocr_try_again), message);
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Yes turns the scanned text into a number, shows it in the index field and opens the normal
     * confirm dialog as an odometer send. No discards the scan.
     */
    private void alertConfirmOCR(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(Language.getString(this, R.string.Yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Parsed with Locale.US, as in MenuActivity. The field shows it rounded, e.g. 12345.6 as
                // "12346", but the unrounded value is sent, and sent again if reconfirmed.
                double newIndex = Utils.stringToDouble(message, Locale.US);

                EditText editText = findViewById(R.id.txtIndexOdometru);
                editText.setText(String.format(Locale.getDefault(),"%1$.0f", newIndex));

                String messageAlert = String.format(Locale.getDefault(), Language.getString(ServiceActivity.this, R.string.areYouSureNewIndexFormat), newIndex);
                // Always the odometer operation, which matches onCreate hiding the camera button
                // in work-hours mode.
                addIndex(AsyncTaskAddIndex.OPERATIE_ADD_INDEX_ODOMETRU, newIndex, messageAlert);

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(Language.getString(this, R.string.No), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Yes goes back through onClickServiceCamera, so the camera permission is checked again before
     * the scanner reopens. The null view is never used there.
     */
    private void alertTryAgainOCR(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(Language.getString(this, R.string.Yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onClickServiceCamera(null);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(Language.getString(this, R.string.No), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Cancels any earlier fetch so that only the latest response updates the labels.
     */
    private void runAsyncTaskGetLocations() {
        if (_asyncTask != null) {
            _asyncTask.cancel(true);
            _asyncTask = null;
        }

        _asyncTask = new LocationsAsyncTask(this, INDEX_TASK_GET_LOCATION);
        _asyncTask.delegate = this;

        // Numeric ids are turned into strings with + "" because the task takes only String
        // parameters.
        String compID = _preferences.get_comp_id() + "";
        String userID = _preferences.get_user_id("");
        String token = _preferences.get_access_token("");
        String lang = _myLang;
        String autoID = _preferences.get_auto_id() + "";

        // The parameters are read by position, so this order (company, user, token, language,
        // vehicle) must stay in step with LocationsAsyncTask.
        String[] parameters = new String[5];
        parameters[0] = compID;
        parameters[1] = userID;
        parameters[2] = token;
        parameters[3] = lang;
        parameters[4] = autoID;

        _asyncTask.execute(parameters);
    }

    /**
     * Returns quietly without hasNumber(), so a confirmed Yes then sends nothing and leaves
     * _skipIndexValidation as it was.
     */
    private void runAsyncTaskAddIndex(int operation, Date dataOra, double index, int skipValidation) {
        if (!hasNumber()) {
            return;
        }

        // A newer send replaces an unfinished one, so only one add-index response is expected at a
        // time.
        if (_asyncTaskMileage != null) {
            _asyncTaskMileage.cancel(true);
            _asyncTaskMileage = null;
        }

        // Saved before launch so that processFinish can resend exactly this value when the server
        // rejects it.
        _indexSent = index;
        _asyncTaskMileage = new AsyncTaskAddIndex(this, INDEX_TASK_ADD_INDEX);
        _asyncTaskMileage.delegate = this;

        String compID = _preferences.get_comp_id() + "";
        String autoId = _preferences.get_auto_id() + "";
        String operationParam = operation + "";

        // Local wall-clock time with no zone, built from the pattern "yyyy-MM-dd'T'HH:mm:ss".
        String dataOraStr = Utils.dateToString(dataOra, "yyyy-MM-dd'T'HH:mm:ss");

        String indexStr = Utils.doubleToString(index, 2);
        String token = _preferences.get_access_token("");
        String userID = _preferences.get_user_id("");
        String lang = _myLang;

        // Nine positional parameters. The last is "0" for a normal send and "1" for the
        // reconfirmed send that skips validation.
        String[] parameters = new String[9];
        parameters[0] = operationParam;
        parameters[1] = compID;
        parameters[2] = autoId;
        parameters[3] = dataOraStr;
        parameters[4] = indexStr;
        parameters[5] = token;
        parameters[6] = userID;
        parameters[7] = lang;
        parameters[8] = skipValidation + "";

        _asyncTaskMileage.execute(parameters);
    }

    /***
     * Raspuns de la cele 2 AsyncTask: LocationsAsyncTask, AsyncTaskAddIndex
     * Unde actualizez indexul afisat sau confirm adaugarea indexului
     *
     * @param result raspuns asinctask
     * @param callIndex 0 daca LocationsAsyncTask, 1 daca AsyncTaskAddIndex
     */
    @Override
    public void processFinish(String result, int callIndex) {

        // An empty or null response is turned into an exception, so it reaches the same handler as
        // every other failure.
        try {
            if (Utils.isNullOrEmpty(result)) {
                throw new Exception("Null or empty response!");
            }

            // Only the first location result fills the labels. An empty success leaves them as
            // they are, and a failure reports the joined errors and warnings.
            if (callIndex == INDEX_TASK_GET_LOCATION) {
                //apel pentru a prelua locatia din masina
                LocalizariRS localizariRS = LocalizariRS.deserialize(result);
                if (localizariRS == null) {
                    throw new Exception("Error on deserialize response!");
                }

                if (localizariRS.succes) {
                    if (localizariRS.results.size() > 0) {
                        Localizare item = localizariRS.results.get(0);
                        setControlsPositioning(item);
                    }
                } else {
                    String message = Language.getString(this, R.string.ErrUnexpected) + localizariRS.getErrors() + localizariRS.getWarnings();
                    throw new Exception(message);
                }
            } else if (callIndex == INDEX_TASK_ADD_INDEX) {
                //apel pentru a adauga o noua situatie odometru
                VehiculeRS vehiculeRS = VehiculeRS.deserialize(result);
                if (vehiculeRS == null) {
                    throw new Exception("Error on deserialize response!");
                }

                // On success the reconfirm flag is cleared, and the locations are fetched again so
                // the labels show the new index.
                if (vehiculeRS.succes) {
                    Log.e("results", vehiculeRS.results.size()+"");

                    _skipIndexValidation = 0;
                    Toast.makeText(this, Language.getString(this, R.string.IndexUpdated), Toast.LENGTH_SHORT).show();
                    // refresh positioning
                    runAsyncTaskGetLocations();
                } else {
                    // First rejection: the dialog reopens as a reconfirm, showing the server's
                    // first error text and the same _indexSent value. If the answer is Yes, the
                    // send carries skipValidation 1.
                    if (_skipIndexValidation == 0) {
                        // index out of limits, need to force add index
                        // extragem mesajul de eroare
                        String eroare = "";
                        // With no error entries the reconfirm dialog shows an empty message.
                        if (vehiculeRS.errors.size() > 0) {
                            eroare = vehiculeRS.errors.get(0).text;
                        }

                        _skipIndexValidation = 1;

                        // The operation comes from the work-hours preference, not from the
                        // rejected send. It matches the single add button onCreate left visible.
                        int operation = _preferences.get_vehicle_work_hours() ?
                                AsyncTaskAddIndex.OPERATIE_ADD_INDEX_TIMP_FUNCTIONARE
                                : AsyncTaskAddIndex.OPERATIE_ADD_INDEX_ODOMETRU;
                        addIndex(operation, _indexSent, eroare);
                    } else {
                        // Second rejection, after a reconfirm: the flag is cleared so the next
                        // attempt starts a fresh confirm cycle, and the errors are reported.
                        _skipIndexValidation = 0;

                        String problemDetails = Language.getString(this, R.string.ErrUnexpected) + vehiculeRS.getErrors() + vehiculeRS.getWarnings();
                        throw new Exception(problemDetails);
                    }
                }
            }

        } catch (JsonSyntaxException ex) {
            Utils.handleException(ex, getApplicationContext());
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }
}
