/*
 * Shows a form for one vehicle accident and posts it to the server as JSON. The form is filled
 * either from an Accident passed in the intent or from the vehicle and driver stored in
 * preferences. On creation, seven lookup lists are requested with one task each. Each reply comes
 * back through processFinish, is routed by its call index into the matching spinner, and the
 * controls are filled from the shared _accident only after the last list has arrived. Saving reads
 * the controls back into that same object, wraps it in a PostRQ and sends it through
 * AccidentAsyncTask, whose reply also returns through processFinish and, for a stored accident
 * with a positive id, opens AccidentsActivity. Date and time labels are edited with picker dialogs
 * and formatted by the preferred language, and the address can be filled by reverse-geocoding the
 * last known location once fine-location permission is granted.
 */
package ro.renrerex.fmmobile;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ro.renrerex.fmmobile.models.Accident;
import ro.renrerex.fmmobile.models.AccidenteRS;
import ro.renrerex.fmmobile.models.NomenclatoareRS;
import ro.renrerex.fmmobile.models.Nomenclator;
import ro.renrerex.fmmobile.models.PostRQ;

/**
 * The activity is the AsyncResponse for every task it starts, so every network reply, whether from
 * the save or from a list, reaches processFinish together with the call index that task was given.
 */
public class AccidentActivity extends MenuBaseActivity implements AsyncResponse {
    private static final String TAG = "AccidentActivity";
    /**
     * Call indexes tag each reply for processFinish. Index 0 marks the save reply and is the only
     * one parsed as AccidenteRS. Every other index is parsed as a lookup list and sent by the
     * switch to its spinner, so a new list needs its own index here, a case there and its own
     * runAsyncTaskGet method.
     */
    private static final int CALL_INDEX_UPD_ACCIDENT = 0;
    private static final int CALL_INDEX_GET_TIPURIACCIDENTE = 1;
    private static final int CALL_INDEX_GET_TIPURIEVENIMENTERUTIEREACCIDENTE = 2;
    private static final int CALL_INDEX_GET_TIPURIDAUNEACCIDENTE = 3;
    private static final int CALL_INDEX_GET_TIPURIVATAMARIACCIDENTE = 4;
    private static final int CALL_INDEX_GET_CONDITIIMEDIUACCIDENTE = 5;
    private static final int CALL_INDEX_GET_CONDITIIDRUMACCIDENTE = 6;
    private static final int CALL_INDEX_GET_CAUZEEVENIMENTERUTIEREACCIDENTE = 7;
    /**
     * These labels are not typed into directly. Vehicle and driver are written once from the
     * accident, and the four date and time labels are written by the fill and the pickers and
     * parsed back when saving.
     */
    private TextView
            _accVehicle,
            _accDriver,
            _accDate,
            _accTime,
            _accReportingDate,
            _accReportingTime;
    /**
     * The two free-text fields are trimmed when read back. The address field can also be filled
     * from the device location.
     */
    private EditText
            _accAddress,
            _accObservations;
    /**
     * There is one spinner per lookup list, each holding Nomenclator items, and
     * getObjectFromControls casts the selected item back to Nomenclator.
     */
    private Spinner
            _spinAccType,
            _spinAccIncident,
            _spinAccDamages,
            _spinAccInjury,
            _spinAccEnvConditions,
            _spinAccRoadConditions,
            _spinAccCause;
    /**
     * Each task is kept so that starting the same request again cancels the earlier one first. The
     * field is replaced by the next request and is not cleared when a task finishes.
     */
    private AccidentAsyncTask _asyncTaskUpdAccident = null;
    private AsyncTaskGetNomenclator _asyncTaskGetTIPURIACCIDENTE = null;
    private AsyncTaskGetNomenclator _asyncTaskGetTIPURIEVENIMENTERUTIEREACCIDENTE = null;
    private AsyncTaskGetNomenclator _asyncTaskGetTIPURIDAUNEACCIDENTE = null;
    private AsyncTaskGetNomenclator _asyncTaskGetTIPURIVATAMARIACCIDENTE = null;
    private AsyncTaskGetNomenclator _asyncTaskGetCONDITIIMEDIUACCIDENTE = null;
    private AsyncTaskGetNomenclator _asyncTaskGetCONDITIIDRUMACCIDENTE = null;
    private AsyncTaskGetNomenclator _asyncTaskGetCAUZEEVENIMENTERUTIEREACCIDENTE= null;
    /**
     * Each list response stays null until its setSpinner method stores a successful, non-empty
     * reply. setControlsFromObject uses these to turn stored ids into spinner positions, so it
     * must not run before all seven are set.
     */
    private NomenclatoareRS _rsTIPURIACCIDENTE = null;
    private NomenclatoareRS _rsTIPURIEVENIMENTERUTIEREACCIDENTE = null;
    private NomenclatoareRS _rsTIPURIDAUNEACCIDENTE = null;
    private NomenclatoareRS _rsTIPURIVATAMARIACCIDENTE = null;
    private NomenclatoareRS _rsCONDITIIMEDIUACCIDENTE = null;
    private NomenclatoareRS _rsCONDITIIDRUMACCIDENTE = null;
    private NomenclatoareRS _rsCAUZEEVENIMENTERUTIEREACCIDENTE = null;
    /**
     * This is the accident being edited. The form is filled from it, and saving writes the
     * controls back into this same instance, so fields that have no control, such as vehiculId and
     * soferId, are sent unchanged.
     */
    private Accident _accident = null;

    //region events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accident);
        try {
            // The controls are looked up before any list request starts, because the setSpinner
            // methods set adapters on these fields when the replies arrive.
            findControls();
            // An accident passed in the intent is edited as received. Otherwise a new one is built
            // for the vehicle stored in preferences.
            if (getIntent().hasExtra("accident")) {
                _accident = (Accident)getIntent().getSerializableExtra("accident");
            }
            else {
                _accident = new Accident();
                _accident.vehiculId = _preferences.get_auto_id();
                _accident.nrInmatriculare = _preferences.get_auto_number("");
                // The driver stored for the user takes precedence over the vehicle's own driver. A
                // driver id of 0 or less counts as none, and when both are 0 or less, soferId and
                // sofer are left unset.
                if (_preferences.get_driver_id() > 0) {
                    _accident.soferId = _preferences.get_driver_id();
                    _accident.sofer = _preferences.get_driver_name("");
                }
                else if (_preferences.get_vehicle_driver_id() > 0) {
                    _accident.soferId = _preferences.get_vehicle_driver_id();
                    _accident.sofer = _preferences.get_vehicle_driver_name("");
                }
                // Both the accident time and the reporting time start at now, so a new form shows
                // the current date and time in all four labels once it is filled.
                _accident.data = new Date();
                _accident.dataRaportare = new Date();
            }
            // The lists, and through them the form fill and saving, depend on hasNumber(). When it
            // returns false, nothing is requested and isAllLoaded never becomes true.
            if (hasNumber()) {
                runAsyncTaskGetTIPURIACCIDENTE();
                runAsyncTaskGetTIPURIEVENIMENTERUTIEREACCIDENTE();
                runAsyncTaskGetTIPURIDAUNEACCIDENTE();
                runAsyncTaskGetTIPURIVATAMARIACCIDENTE();
                runAsyncTaskGetCONDITIIMEDIUACCIDENTE();
                runAsyncTaskGetCONDITIIDRUMACCIDENTE();
                runAsyncTaskGetCAUZEEVENIMENTERUTIEREACCIDENTE();
            }
            // The location client is used later by requestLastLocation, once the user asks for the
            // address.
            _fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        }
        catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            // The root content view is passed only because onBack takes a View, and onBack does
            // not use it.
            onBack(findViewById(android.R.id.content));
        }
        catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    public void onBack(View v) {
        // Finishing returns to the previous screen without saving, so edits made in the form are
        // dropped.
        finish();
    }
    //endregion

    //region controls
    private void setSpinnerTIPURIACCIDENTE(NomenclatoareRS rs) {
        // Each setSpinner method binds its list to one spinner and stores the response, and
        // whichever of the seven arrives last finds isAllLoaded true and fills the form. For
        // example, when six lists are already stored and this reply is the seventh,
        // setControlsFromObject runs here exactly once.
        ArrayAdapter<Nomenclator> adapter = new ArrayAdapter<Nomenclator>(
                this, android.R.layout.simple_spinner_item, rs.results);
        // The dropdown uses its own row layout, separate from the closed spinner. ArrayAdapter
        // shows each item as the text of its toString.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinAccType.setAdapter(adapter);
        // The response is stored after the adapter is set, so when the fill runs, the positions
        // from indexOfById refer to the adapter just installed.
        _rsTIPURIACCIDENTE = rs;
        // dupa incarcarea tuturor nomenclatoarelor
        // completeaza formularul
        if (isAllLoaded()) {
            if (_accident != null) {
                setControlsFromObject(_accident);
            }
        }
    }

    private void setSpinnerTIPURIEVENIMENTERUTIEREACCIDENTE(NomenclatoareRS rs) {
        ArrayAdapter<Nomenclator> adapter = new ArrayAdapter<Nomenclator>(
                this, android.R.layout.simple_spinner_item, rs.results);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // This follows the same pattern as the type list, for the incident spinner.
        _spinAccIncident.setAdapter(adapter);
        _rsTIPURIEVENIMENTERUTIEREACCIDENTE = rs;
        // dupa incarcarea tuturor nomenclatoarelor
        // completeaza formularul
        if (isAllLoaded()) {
            if (_accident != null) {
                setControlsFromObject(_accident);
            }
        }
    }

    private void setSpinnerTIPURIDAUNEACCIDENTE(NomenclatoareRS rs) {
        ArrayAdapter<Nomenclator> adapter = new ArrayAdapter<Nomenclator>(
                this, android.R.layout.simple_spinner_item, rs.results);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // This follows the same pattern, for the damages spinner.
        _spinAccDamages.setAdapter(adapter);
        _rsTIPURIDAUNEACCIDENTE = rs;
        // dupa incarcarea tuturor nomenclatoarelor
        // completeaza formularul
        if (isAllLoaded()) {
            if (_accident != null) {
                setControlsFromObject(_accident);
            }
        }
    }

    private void setSpinnerTIPURIVATAMARIACCIDENTE(NomenclatoareRS rs) {
        ArrayAdapter<Nomenclator> adapter = new ArrayAdapter<Nomenclator>(
                this, android.R.layout.simple_spinner_item, rs.results);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // This follows the same pattern, for the injury spinner.
        _spinAccInjury.setAdapter(adapter);
        _rsTIPURIVATAMARIACCIDENTE = rs;
        // dupa incarcarea tuturor nomenclatoarelor
        // completeaza formularul
        if (isAllLoaded()) {
            if (_accident != null) {
                setControlsFromObject(_accident);
            }
        }
    }

    private void setSpinnerCONDITIIMEDIUACCIDENTE(NomenclatoareRS rs) {
        ArrayAdapter<Nomenclator> adapter = new ArrayAdapter<Nomenclator>(
                this, android.R.layout.simple_spinner_item, rs.results);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // This follows the same pattern, for the environment-conditions spinner.
        _spinAccEnvConditions.setAdapter(adapter);
        _rsCONDITIIMEDIUACCIDENTE = rs;
        // dupa incarcarea tuturor nomenclatoarelor
        // completeaza formularul
        if (isAllLoaded()) {
            if (_accident != null) {
                setControlsFromObject(_accident);
            }
        }
    }

    private void setSpinnerCONDITIIDRUMACCIDENTE(NomenclatoareRS rs) {
        ArrayAdapter<Nomenclator> adapter = new ArrayAdapter<Nomenclator>(
                this, android.R.layout.simple_spinner_item, rs.results);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // This follows the same pattern, for the road-conditions spinner.
        _spinAccRoadConditions.setAdapter(adapter);
        _rsCONDITIIDRUMACCIDENTE = rs;
        // dupa incarcarea tuturor nomenclatoarelor
        // completeaza formularul
        if (isAllLoaded()) {
            if (_accident != null) {
                setControlsFromObject(_accident);
            }
        }
    }

    private void setSpinnerCAUZEEVENIMENTERUTIEREACCIDENTE(NomenclatoareRS rs) {
        ArrayAdapter<Nomenclator> adapter = new ArrayAdapter<Nomenclator>(
                this, android.R.layout.simple_spinner_item, rs.results);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // This follows the same pattern, for the cause spinner, the last of the seven setters.
        _spinAccCause.setAdapter(adapter);
        _rsCAUZEEVENIMENTERUTIEREACCIDENTE = rs;
        // dupa incarcarea tuturor nomenclatoarelor
        // completeaza formularul
        if (isAllLoaded()) {
            if (_accident != null) {
                setControlsFromObject(_accident);
            }
        }
    }

    /**
     * True only when all seven lists have arrived. A list that fails or comes back empty is never
     * stored, and the form then stays unfilled and is not saved.
     */
    private boolean isAllLoaded() {
        return _rsTIPURIACCIDENTE != null &&
                _rsTIPURIEVENIMENTERUTIEREACCIDENTE != null &&
                _rsTIPURIDAUNEACCIDENTE != null &&
                _rsTIPURIVATAMARIACCIDENTE != null &&
                _rsCONDITIIMEDIUACCIDENTE != null &&
                _rsCONDITIIDRUMACCIDENTE != null &&
                _rsCAUZEEVENIMENTERUTIEREACCIDENTE != null;
    }
    //endregion

    //region main form
    private void findControls() {
        // Each control is looked up once. The fields are then read by the fill, the save and the
        // pickers for the life of the activity.
        _accVehicle = findViewById(R.id.accVehicle);
        _accDriver = findViewById(R.id.accDriver);
        _accDate = findViewById(R.id.accDate);
        _accTime = findViewById(R.id.accTime);
        _accAddress = findViewById(R.id.accAddress);
        _spinAccType = findViewById(R.id.spinAccType);
        _spinAccIncident = findViewById(R.id.spinAccIncident);
        _spinAccDamages = findViewById(R.id.spinAccDamages);
        _spinAccInjury = findViewById(R.id.spinAccInjury);
        _spinAccEnvConditions = findViewById(R.id.spinAccEnvConditions);
        _spinAccRoadConditions = findViewById(R.id.spinAccRoadConditions);
        _spinAccCause = findViewById(R.id.spinAccCause);
        _accObservations = findViewById(R.id.accObservations);
        _accReportingDate = findViewById(R.id.accReportingDate);
        _accReportingTime = findViewById(R.id.accReportingTime);
    }

    private void setControlsFromObject(Accident accident) {
        // Vehicle and driver are only shown here, and getObjectFromControls never reads them back.
        _accVehicle.setText(accident.nrInmatriculare);
        _accDriver.setText(accident.sofer);
        // The accident's single Date feeds both the date label and the time label, and the two are
        // joined again when read back.
        setAccidentDate(accident.data);
        setAccidentTime(accident.data);
        _accAddress.setText(accident.adresa);
        // A negative index means the stored id is not in the list. The spinner then stays on its
        // current item, which is the first one because the adapter was just set, and saving would
        // send that item's id.
        int i = _rsTIPURIACCIDENTE.indexOfById(accident.tipAccidentId);
        if (i >= 0) {
            _spinAccType.setSelection(i);
        }
        i = _rsTIPURIEVENIMENTERUTIEREACCIDENTE.indexOfById(accident.tipEvenimentRutierId);
        if (i >= 0) {
            _spinAccIncident.setSelection(i);
        }
        i = _rsTIPURIDAUNEACCIDENTE.indexOfById(accident.tipDaunaId);
        if (i >= 0) {
            _spinAccDamages.setSelection(i);
        }
        i = _rsTIPURIVATAMARIACCIDENTE.indexOfById(accident.tipVatamareId);
        if (i >= 0) {
            _spinAccInjury.setSelection(i);
        }
        i = _rsCONDITIIMEDIUACCIDENTE.indexOfById(accident.conditiiMediuId);
        if (i >= 0) {
            _spinAccEnvConditions.setSelection(i);
        }
        i = _rsCONDITIIDRUMACCIDENTE.indexOfById(accident.conditiiDrumId);
        if (i >= 0) {
            _spinAccRoadConditions.setSelection(i);
        }
        i = _rsCAUZEEVENIMENTERUTIEREACCIDENTE.indexOfById(accident.cauzaEvenimentRutierId);
        if (i >= 0) {
            _spinAccCause.setSelection(i);
        }
        _accObservations.setText(accident.observatii);
        setAccidentReportingDate(accident.dataRaportare);
        setAccidentReportingTime(accident.dataRaportare);
    }

    private Accident getObjectFromControls() {
        // The method works on _accident itself rather than a copy, so fields without a control
        // keep their earlier values.
        Accident accident = _accident;
        // A null from getAccidentDate, meaning blank or unparsable labels, is written as it is and
        // replaces the earlier date.
        accident.data = getAccidentDate();
        accident.adresa = _accAddress.getText().toString().trim();
        // getSelectedItem returns null only when a spinner has no items. Saving requires
        // isAllLoaded, so every spinner holds a non-empty list and has one item selected.
        Nomenclator nom = (Nomenclator) _spinAccType.getSelectedItem();
        if (nom != null) {
            accident.tipAccidentId = nom.id;
            accident.tipAccident = nom.descriere;
        }
        nom = (Nomenclator) _spinAccIncident.getSelectedItem();
        if (nom != null) {
            accident.tipEvenimentRutierId = nom.id;
            accident.tipEvenimentRutier = nom.descriere;
        }
        nom = (Nomenclator) _spinAccDamages.getSelectedItem();
        if (nom != null) {
            accident.tipDaunaId = nom.id;
            accident.tipDauna = nom.descriere;
        }
        nom = (Nomenclator) _spinAccInjury.getSelectedItem();
        if (nom != null) {
            accident.tipVatamareId = nom.id;
            accident.tipVatamare = nom.descriere;
        }
        nom = (Nomenclator) _spinAccEnvConditions.getSelectedItem();
        if (nom != null) {
            accident.conditiiMediuId = nom.id;
            accident.conditiiMediu = nom.descriere;
        }
        nom = (Nomenclator) _spinAccRoadConditions.getSelectedItem();
        if (nom != null) {
            accident.conditiiDrumId = nom.id;
            accident.conditiiDrum = nom.descriere;
        }
        nom = (Nomenclator) _spinAccCause.getSelectedItem();
        if (nom != null) {
            accident.cauzaEvenimentRutierId = nom.id;
            accident.cauzaEvenimentRutier = nom.descriere;
        }
        // Observations and address are trimmed, and an empty field is sent as an empty string
        // rather than null.
        accident.observatii = _accObservations.getText().toString().trim();
        accident.dataRaportare = getAccidentReportingDate();
        return accident;
    }

    /**
     * Sends the accident as the only element of a request that also carries the company and user
     * from preferences. Nothing is sent before the form is filled, since the blank controls
     * would overwrite the accident.
     */
    public void onAccSave(View v) {
        if (!isAllLoaded()) {
            return;
        }
        // The request carries exactly one element, so processFinish reads the reply's first
        // element as this accident.
        Accident accident = getObjectFromControls();
        PostRQ<Accident> rq = new PostRQ<>();
        rq.companieId = _preferences.get_comp_id();
        rq.companie = _preferences.get_comp_name("");
        rq.user_id = _preferences.get_user_id("");
        rq.user_name = _preferences.get_user_name("");
        rq.elemente = new ArrayList<>();
        rq.elemente.add(accident);
        String data = rq.serializeJSON();
        Log.e(TAG, data);
        // The access token and language are read from preferences inside runAsyncTaskUpdAccident,
        // not here.
        runAsyncTaskUpdAccident(data);
    }

    private Date getAccidentDate() {
        Date data = null;
        // The date and time labels are joined with one space, so the parse pattern must also have
        // exactly one space between its two parts.
        String s = _accDate.getText().toString() + " " + _accTime.getText();
        String lang = _preferences.get_language();
        // The language "ro" gives dd.MM.yyyy HH:mm and any other language gives MM/dd/yyyy HH:mm.
        // These patterns must stay in step with setAccidentDate and setAccidentTime, or labels
        // written by one will not parse in the other.
        String pattern = lang.equals("ro")?"dd.MM.yyyy":"MM/dd/yyyy";
        pattern += " " + "HH:mm";
        data = Utils.stringToDate(s, pattern);
        if (data != null) {
            Log.e(TAG, data.toString());
        }
        return data;
    }

    private void setAccidentDate(Date data) {
        String lang = _preferences.get_language();
        String pattern = lang.equals("ro")?"dd.MM.yyyy":"MM/dd/yyyy";
        // Only the date part is written, using the same language rule that getAccidentDate uses to
        // parse it.
        _accDate.setText(Utils.dateToString(data, pattern));
    }

    private void setAccidentTime(Date data) {
        // The time is always written in 24-hour form, so 2:05 in the afternoon shows as 14:05,
        // matching the HH:mm part of the parse pattern.
        String pattern = "HH:mm";
        _accTime.setText(Utils.dateToString(data, pattern));
    }

    /**
     * The calendar starts from the current labels, or from now while they are blank or do not
     * parse. Only the date label is rewritten and the time label is left as it was.
     */
    public void onShowAccDateCalendar(View view) {
        final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        Date date = getAccidentDate();
        if (date != null) {
            cal.setTime(date);
        }
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based like Calendar.MONTH, so month is stored
                // unchanged. The hour and minute parsed from the labels stay in cal, but
                // setAccidentDate prints only the date part.
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                try {
                    Date data = cal.getTime();
                    setAccidentDate(data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        DatePickerDialog dialog = new DatePickerDialog(this, onDateSetListener,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * Opens a 24-hour clock seeded from the current labels, or from now as the calendar does.
     * Only the time label is rewritten.
     */
    public void onShowAccDateClock(View view) {
        final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        Date date = getAccidentDate();
        if (date != null) {
            cal.setTime(date);
        }
        TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Seconds and milliseconds are cleared so the Date matches the minute that was
                // picked, and only HH:mm is shown.
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                try {
                    Date data = cal.getTime();
                    setAccidentTime(data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        TimePickerDialog dialog = new TimePickerDialog(this, onTimeSetListener,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE), true);
        dialog.show();
    }

    private Date getAccidentReportingDate() {
        Date data = null;
        // This is the same parse as getAccidentDate, applied to the reporting labels. Saving
        // stores its result in dataRaportare, including a null.
        String s = _accReportingDate.getText().toString() + " " + _accReportingTime.getText();
        String lang = _preferences.get_language();
        String pattern = lang.equals("ro")?"dd.MM.yyyy":"MM/dd/yyyy";
        pattern += " " + "HH:mm";
        data = Utils.stringToDate(s, pattern);
        if (data != null) {
            Log.e(TAG, data.toString());
        }
        return data;
    }

    private void setAccidentReportingDate(Date data) {
        String lang = _preferences.get_language();
        String pattern = lang.equals("ro")?"dd.MM.yyyy":"MM/dd/yyyy";
        // The same language rule as the accident date keeps this label parseable by
        // getAccidentReportingDate.
        _accReportingDate.setText(Utils.dateToString(data, pattern));
    }

    private void setAccidentReportingTime(Date data) {
        // As with the accident time, only hours and minutes in 24-hour form are written.
        String pattern = "HH:mm";
        _accReportingTime.setText(Utils.dateToString(data, pattern));
    }

    /**
     * Reporting-date counterpart of onShowAccDateCalendar, starting from now in the same way.
     */
    public void onShowAccReportingDateCalendar(View view) {
        final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        Date date = getAccidentReportingDate();
        if (date != null) {
            cal.setTime(date);
        }
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // As in the accident calendar, only the date part changes, and only the reporting
                // date label is rewritten.
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                try {
                    Date data = cal.getTime();
                    setAccidentReportingDate(data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        DatePickerDialog dialog = new DatePickerDialog(this, onDateSetListener,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * This is the reporting-time counterpart of onShowAccDateClock. It seeds a 24-hour clock from
     * the reporting labels, or from now when they do not parse, and rewrites only the reporting
     * time label.
     */
    public void onShowAccReportingTimeClock(View view) {
        final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        Date date = getAccidentReportingDate();
        if (date != null) {
            cal.setTime(date);
        }
        TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Seconds and milliseconds are cleared for the same reason as in the accident
                // clock.
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                try {
                    Date data = cal.getTime();
                    setAccidentReportingTime(data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        TimePickerDialog dialog = new TimePickerDialog(this, onTimeSetListener,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE), true);
        dialog.show();
    }

    public void onGetAccAddress(View view) {
        // When permission is not granted, the check asks for it and returns false. The lookup then
        // continues from onRequestPermissionsResult, so no second tap is needed after granting.
        if (isAccessFineLocationGranted()) {
            requestLastLocation();
        }
    }
    //endregion

    //region loc
    protected final int REQUEST_LOCATION = 12345;
    /**
     * The client is created in onCreate, and requestLastLocation reads the last known fix from it.
     */
    protected FusedLocationProviderClient _fusedLocationClient;
    /**
     * The method returns true only when fine location is already granted. Otherwise it starts the
     * system request and returns false at once, before the user answers.
     */
    protected boolean isAccessFineLocationGranted() {
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION);
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only replies to this activity's location request are handled. The length check expects a
        // single result for the single permission asked for, and an empty array, as when the
        // request is interrupted, counts as refused and shows the error.
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLastLocation();
            }
            else {
                Utils.showMessage(this, Language.getString(this, R.string.ErrLocation));
            }
        }
    }

    public void requestLastLocation() {
        // Permission is checked again because this method is also called straight from the
        // permission result, and nothing happens when it is not granted.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // The listener is registered with this activity, so it runs on the main thread and is
            // removed when the activity stops.
            _fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                Geocoder geocoder = null;
                                try {
                                    // getFromLocation asks for at most one match. It can throw
                                    // IOException when no geocoding service is reachable, and the
                                    // address field is then left as it was.
                                    geocoder = new Geocoder(AccidentActivity.this, Locale.getDefault());
                                    List<Address> addresses = geocoder.getFromLocation(
                                            location.getLatitude(), location.getLongitude(),
                                            1);
                                    if (addresses != null && addresses.size() > 0) {
                                        // Only the first address line is written to the field.
                                        // City, region, country, postal code and feature name are
                                        // read only for the debug log.
                                        String address = addresses.get(0).getAddressLine(0);
                                        // To get city name
                                        String city = addresses.get(0).getLocality();
                                        // To get state name
                                        String state = addresses.get(0).getAdminArea();
                                        // To get country name
                                        String country = addresses.get(0).getCountryName();
                                        // To get postal code
                                        String postalCode = addresses.get(0).getPostalCode();
                                        // To get the name of the result
                                        String knownName = addresses.get(0).getFeatureName();
                                        Log.d("address", "getAddress:  address " + address);
                                        Log.d("address", "getAddress:  city " + city);
                                        Log.d("address", "getAddress:  state " + state);
                                        Log.d("address", "getAddress:  country " + country);
                                        Log.d("address", "getAddress:  postalCode " + postalCode);
                                        Log.d("address", "getAddress:  knownName " + knownName);
                                        _accAddress.setText(address);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }
    //endregion

    //region async tasks
    private void runAsyncTaskUpdAccident(String data) {
        // Saving is skipped when hasNumber() returns false, the same gate that guards the list
        // requests.
        if (!hasNumber()) {
            return;
        }
        // A save still running is cancelled with interruption before the new one starts. A
        // cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the new task
        // reaches processFinish.
        if (_asyncTaskUpdAccident != null) {
            _asyncTaskUpdAccident.cancel(true);
            _asyncTaskUpdAccident = null;
        }
        _asyncTaskUpdAccident = new AccidentAsyncTask();
        _asyncTaskUpdAccident.delegate = this;
        // doInBackground reads these values by position: the JSON body first, then the access
        // token.
        _asyncTaskUpdAccident.execute(data, _preferences.get_access_token(""), _myLang);
    }

    private void runAsyncTaskGetTIPURIACCIDENTE() {
        // A list request still running for this same list is cancelled first, so only the newest
        // reply of each kind reaches processFinish.
        if (_asyncTaskGetTIPURIACCIDENTE != null) {
            _asyncTaskGetTIPURIACCIDENTE.cancel(true);
            _asyncTaskGetTIPURIACCIDENTE = null;
        }
        // The task is built with this activity and its call index, and the delegate is assigned
        // separately before execute.
        _asyncTaskGetTIPURIACCIDENTE = new AsyncTaskGetNomenclator(this, CALL_INDEX_GET_TIPURIACCIDENTE);
        _asyncTaskGetTIPURIACCIDENTE.delegate = this;
        // The parameters are the company id as text, the user id, the list's server code, the
        // access token and the language, in that order.
        _asyncTaskGetTIPURIACCIDENTE.execute(
                _preferences.get_comp_id() + "", _preferences.get_user_id(""), "GPS_TIPURIACCIDENTE",
                _preferences.get_access_token(""), _myLang);
    }

    private void runAsyncTaskGetTIPURIEVENIMENTERUTIEREACCIDENTE() {
        if (_asyncTaskGetTIPURIEVENIMENTERUTIEREACCIDENTE != null) {
            _asyncTaskGetTIPURIEVENIMENTERUTIEREACCIDENTE.cancel(true);
            _asyncTaskGetTIPURIEVENIMENTERUTIEREACCIDENTE = null;
        }
        // This is the same request with its own code and call index, and the same holds for the
        // five methods after it.
        _asyncTaskGetTIPURIEVENIMENTERUTIEREACCIDENTE = new AsyncTaskGetNomenclator(this, CALL_INDEX_GET_TIPURIEVENIMENTERUTIEREACCIDENTE);
        _asyncTaskGetTIPURIEVENIMENTERUTIEREACCIDENTE.delegate = this;
        _asyncTaskGetTIPURIEVENIMENTERUTIEREACCIDENTE.execute(
                _preferences.get_comp_id() + "", _preferences.get_user_id(""), "GPS_TIPURIEVENIMENTERUTIEREACCIDENTE",
                _preferences.get_access_token(""), _myLang);
    }

    private void runAsyncTaskGetTIPURIDAUNEACCIDENTE() {
        if (_asyncTaskGetTIPURIDAUNEACCIDENTE != null) {
            _asyncTaskGetTIPURIDAUNEACCIDENTE.cancel(true);
            _asyncTaskGetTIPURIDAUNEACCIDENTE = null;
        }
        _asyncTaskGetTIPURIDAUNEACCIDENTE = new AsyncTaskGetNomenclator(this, CALL_INDEX_GET_TIPURIDAUNEACCIDENTE);
        _asyncTaskGetTIPURIDAUNEACCIDENTE.delegate = this;
        _asyncTaskGetTIPURIDAUNEACCIDENTE.execute(
                _preferences.get_comp_id() + "", _preferences.get_user_id(""), "GPS_TIPURIDAUNEACCIDENTE",
                _preferences.get_access_token(""), _myLang);
    }

    private void runAsyncTaskGetTIPURIVATAMARIACCIDENTE() {
        if (_asyncTaskGetTIPURIVATAMARIACCIDENTE != null) {
            _asyncTaskGetTIPURIVATAMARIACCIDENTE.cancel(true);
            _asyncTaskGetTIPURIVATAMARIACCIDENTE = null;
        }
        _asyncTaskGetTIPURIVATAMARIACCIDENTE = new AsyncTaskGetNomenclator(this, CALL_INDEX_GET_TIPURIVATAMARIACCIDENTE);
        _asyncTaskGetTIPURIVATAMARIACCIDENTE.delegate = this;
        _asyncTaskGetTIPURIVATAMARIACCIDENTE.execute(
                _preferences.get_comp_id() + "", _preferences.get_user_id(""), "GPS_TIPURIVATAMARIACCIDENTE",
                _preferences.get_access_token(""), _myLang);
    }

    private void runAsyncTaskGetCONDITIIMEDIUACCIDENTE() {
        if (_asyncTaskGetCONDITIIMEDIUACCIDENTE != null) {
            _asyncTaskGetCONDITIIMEDIUACCIDENTE.cancel(true);
            _asyncTaskGetCONDITIIMEDIUACCIDENTE = null;
        }
        _asyncTaskGetCONDITIIMEDIUACCIDENTE = new AsyncTaskGetNomenclator(this, CALL_INDEX_GET_CONDITIIMEDIUACCIDENTE);
        _asyncTaskGetCONDITIIMEDIUACCIDENTE.delegate = this;
        _asyncTaskGetCONDITIIMEDIUACCIDENTE.execute(
                _preferences.get_comp_id() + "", _preferences.get_user_id(""), "GPS_CONDITIIMEDIUACCIDENTE",
                _preferences.get_access_token(""), _myLang);
    }

    private void runAsyncTaskGetCONDITIIDRUMACCIDENTE() {
        if (_asyncTaskGetCONDITIIDRUMACCIDENTE != null) {
            _asyncTaskGetCONDITIIDRUMACCIDENTE.cancel(true);
            _asyncTaskGetCONDITIIDRUMACCIDENTE = null;
        }
        _asyncTaskGetCONDITIIDRUMACCIDENTE = new AsyncTaskGetNomenclator(this, CALL_INDEX_GET_CONDITIIDRUMACCIDENTE);
        _asyncTaskGetCONDITIIDRUMACCIDENTE.delegate = this;
        _asyncTaskGetCONDITIIDRUMACCIDENTE.execute(
                _preferences.get_comp_id() + "", _preferences.get_user_id(""), "GPS_CONDITIIDRUMACCIDENTE",
                _preferences.get_access_token(""), _myLang);
    }

    private void runAsyncTaskGetCAUZEEVENIMENTERUTIEREACCIDENTE() {
        if (_asyncTaskGetCAUZEEVENIMENTERUTIEREACCIDENTE != null) {
            _asyncTaskGetCAUZEEVENIMENTERUTIEREACCIDENTE.cancel(true);
            _asyncTaskGetCAUZEEVENIMENTERUTIEREACCIDENTE = null;
        }
        _asyncTaskGetCAUZEEVENIMENTERUTIEREACCIDENTE = new AsyncTaskGetNomenclator(this, CALL_INDEX_GET_CAUZEEVENIMENTERUTIEREACCIDENTE);
        _asyncTaskGetCAUZEEVENIMENTERUTIEREACCIDENTE.delegate = this;
        _asyncTaskGetCAUZEEVENIMENTERUTIEREACCIDENTE.execute(
                _preferences.get_comp_id() + "", _preferences.get_user_id(""), "GPS_CAUZEEVENIMENTERUTIEREACCIDENTE",
                _preferences.get_access_token(""), _myLang);
    }
    //endregion

    //region async task response
    @Override
    public void processFinish(String result, int callIndex) {
        try {
            // Every reply passes through here. An empty result, which AccidentAsyncTask returns
            // for any failure or any status other than HTTP 200, is turned into an exception and
            // reported through Utils.handleException.
            if (Utils.isNullOrEmpty(result)) {
                throw new Exception("Null or empty response!");
            }
            if (callIndex == CALL_INDEX_UPD_ACCIDENT) {
                // Index 0 is the save reply, and every other index is treated as a list reply.
                AccidenteRS rs = AccidenteRS.deserialize(result);
                if (rs == null) {
                    throw new Exception("Error on deserialize response!");
                }
                if (rs.succes) {
                    // Only a reply whose first element has a positive id opens AccidentsActivity.
                    // A successful reply with no elements, or with an id of 0 or below, leaves the
                    // user on this form with no message, and this activity is not finished in
                    // either case.
                    if (rs.elemente != null && rs.elemente.size() > 0) {
                        Accident accident = rs.elemente.get(0);
                        if (accident.id > 0) {
                            Intent intent = new Intent(this, AccidentsActivity.class);
                            startActivity(intent);
                        }
                    }
                }
                else {
                    // The server's errors and warnings are appended to the generic message and
                    // passed on in the exception.
                    String rsErr = rs.getErrors();
                    String rsWarn = rs.getWarnings();
                    String msg = Language.getString(this, R.string.ErrUnexpected) + rsErr + rsWarn;
                    throw new Exception(msg);
                }
            }
            else {
                NomenclatoareRS rs = NomenclatoareRS.deserialize(result);
                if (rs == null) {
                    throw new Exception("Error on deserialize response!");
                }
                if (rs.succes) {
                    if (rs.results != null && rs.results.size() > 0) {
                        // An index without a case in the switch is ignored without a message.
                        switch (callIndex) {
                            case CALL_INDEX_GET_TIPURIACCIDENTE:
                                setSpinnerTIPURIACCIDENTE(rs);
                                break;
                            case CALL_INDEX_GET_TIPURIEVENIMENTERUTIEREACCIDENTE:
                                setSpinnerTIPURIEVENIMENTERUTIEREACCIDENTE(rs);
                                break;
                            case CALL_INDEX_GET_TIPURIDAUNEACCIDENTE:
                                setSpinnerTIPURIDAUNEACCIDENTE(rs);
                                break;
                            case CALL_INDEX_GET_TIPURIVATAMARIACCIDENTE:
                                setSpinnerTIPURIVATAMARIACCIDENTE(rs);
                                break;
                            case CALL_INDEX_GET_CONDITIIMEDIUACCIDENTE:
                                setSpinnerCONDITIIMEDIUACCIDENTE(rs);
                                break;
                            case CALL_INDEX_GET_CONDITIIDRUMACCIDENTE:
                                setSpinnerCONDITIIDRUMACCIDENTE(rs);
                                break;
                            case CALL_INDEX_GET_CAUZEEVENIMENTERUTIEREACCIDENTE:
                                setSpinnerCAUZEEVENIMENTERUTIEREACCIDENTE(rs);
                                break;
                        }
                    }
                }
                else {
                    String rsErr = rs.getErrors();
                    String rsWarn = rs.getWarnings();
                    String msg = Language.getString(this, R.string.ErrUnexpected) + rsErr + rsWarn;
                    throw new Exception(msg);
                }
            }
        }
        catch (JsonSyntaxException ex) {
            // Parse errors get the same handling as every other failure: both catches pass the
            // exception to Utils.handleException with the application context.
            Utils.handleException(ex, getApplicationContext());
        }
        catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }
    //endregion

    //region async tasks
    private class AccidentAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * The delegate is set by runAsyncTaskUpdAccident before execute, and onPostExecute calls
         * it on every completed run.
         */
        public AsyncResponse delegate = null;
        private ProgressDialog _waitDialog = null;
        /**
         * These fields are written on the worker thread and read in onPostExecute, which AsyncTask
         * runs after doInBackground has returned.
         */
        private boolean _errInTask = false;
        private String _errMessage = "";

        @Override
        protected void onPreExecute() {
            _errInTask = false;
            _errMessage = "";
            _waitDialog = new ProgressDialog(AccidentActivity.this);
            _waitDialog.setTitle(Language.getString(AccidentActivity.this, R.string.loading));
            _waitDialog.setMessage(Language.getString(AccidentActivity.this, R.string.pleasewaitt));
            // The user can dismiss this dialog, but the request keeps running and still reports
            // back.
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            HttpURLConnection connection = null;

            try {
                int postDataPos = 0;
                // postDataPos steps through the parameters in the order runAsyncTaskUpdAccident
                // passed them.
                String postData = strings[postDataPos++];
                String apiKey = "Bearer " + strings[postDataPos++];
                String connectURL = Utils.getURL("accidente");
                // Content-Length counts UTF-8 bytes rather than characters, so a body containing
                // one "ș" adds 2 to the length for that single character.
                byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);
                URL url = new URL(connectURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                // Redirects are not followed, so a 3xx reply ends with a status other than 200 and
                // an empty result.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                connection.setRequestProperty("Content-Length", Integer.toString(postDataBytes.length));
                connection.setRequestProperty("Authorization", apiKey);
                connection.setUseCaches(false);
                // A failed write is recorded but not rethrown. The response code is still
                // requested, and an IOException there goes to the outer catch, which replaces the
                // message.
                try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
                    wr.write(postDataBytes);
                    wr.flush();
                }
                catch (IOException ex) {
                    _errInTask = true;
                    _errMessage = ex.getMessage();
                    Utils.handleException(ex);
                }

                int status = connection.getResponseCode();
                StringBuilder sb = new StringBuilder();
                // For an error status, HttpURLConnection throws from getInputStream, so the inner
                // catch records the failure and sb stays empty. Lines are joined without
                // separators, which leaves JSON intact, and the reader uses the platform default
                // charset, which is UTF-8 on Android.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }
                catch (IOException ex) {
                    _errInTask = true;
                    _errMessage = ex.getMessage();
                    Utils.handleException(ex);
                }
                result = sb.toString();

                // Only HTTP 200 returns the body, and any other status falls through to the
                // empty-string return even when a body was read.
                if (status == HttpURLConnection.HTTP_OK) {
                    return result;
                }
            }
            catch (MalformedURLException ex) {
                _errInTask = true;
                _errMessage = Language.getString(AccidentActivity.this, R.string.ErrInvalidURL);
                Utils.handleException(ex);
                // Could not create URL.
            }
            catch (IOException ex) {
                // Could not connect.
                _errInTask = true;
                _errMessage = Language.getString(AccidentActivity.this, R.string.ErrInvalidRequest);
                Utils.handleException(ex);
            }
            catch (Exception ex) {
                _errInTask = true;
                _errMessage = Language.getString(AccidentActivity.this, R.string.ErrUnexpected);
                Utils.handleException(ex);
            }
            finally {
                // The finally block also runs after the return above, so the connection is closed
                // on every path.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // This return is reached on every caught failure and on any status other than 200.
            // processFinish rejects the empty string as an empty response.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A failed dismiss is only printed, so the toast and the delegate call below still
                // happen.
                if (_waitDialog != null && _waitDialog.isShowing()) {
                    _waitDialog.dismiss();
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
            // The toast shows only errors recorded on the worker thread. processFinish is called
            // either way, and for an empty result it reports its own error as well.
            if (_errInTask) {
                Toast.makeText(AccidentActivity.this, _errMessage, Toast.LENGTH_SHORT).show();
            }
            delegate.processFinish(result, CALL_INDEX_UPD_ACCIDENT);
        }
    }
    //endregion
}
