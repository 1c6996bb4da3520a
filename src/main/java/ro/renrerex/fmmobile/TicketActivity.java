/*
 * Shows one ticket for editing and posts it to the server. onCreate takes the ticket from the
 * launching intent, or builds a new one from the saved vehicle and driver preferences. When
 * hasNumber() holds, it then starts two lookups, one for ticket types and one for statuses. Each
 * lookup result reaches processFinish and fills its spinner, and once both lists are held the
 * controls are filled from the ticket. Saving reads the controls back into that same ticket object
 * and posts it through TicketAsyncTask. When the server returns a saved ticket with a positive id,
 * processFinish opens TicketsActivity.
 */
package ro.renrerex.fmmobile;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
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
import java.util.TimeZone;

import ro.renrerex.fmmobile.models.NomenclatoareRS;
import ro.renrerex.fmmobile.models.Nomenclator;
import ro.renrerex.fmmobile.models.PostRQ;
import ro.renrerex.fmmobile.models.Tichet;
import ro.renrerex.fmmobile.models.TicheteRS;

/**
 * Implements AsyncResponse so the save task and both lookup tasks report back to processFinish,
 * which tells them apart by call index.
 */
public class TicketActivity extends MenuBaseActivity implements AsyncResponse {
    private static final String TAG = "TicketActivity";
    /**
     * The ticket being edited. It is set in onCreate, and getObjectFromControls later overwrites
     * that same object field by field. Fields with no control, such as vehiculId and soferId, keep
     * the values the ticket started with.
     */
    private Tichet _tichet = null;

    private TextView _ticVehicle;
    private TextView _ticDriver;
    private TextView _ticDate;
    private TextView _ticTime;
    private Spinner _spinTicType;
    private TextView _ticIssueDate;
    private TextView _ticIssueTime;
    private EditText _ticDescription;
    private EditText _ticOwner;
    private EditText _ticCategory;
    private Spinner _spinTicStatus;
    private TextView _ticClosureDate;
    private TextView _ticClosureTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket);

        try {
            findControls();

            if(getIntent().hasExtra("tichet"))
                _tichet = (Tichet)getIntent().getSerializableExtra("tichet");
            else
            {
                _tichet = new Tichet();
                // A new ticket takes its vehicle from preferences. The driver comes from the
                // driver preference first and falls back to the vehicle's driver; it stays unset
                // when both ids are 0 or less.
                _tichet.vehiculId = _preferences.get_auto_id();
                _tichet.nrInmatriculare = _preferences.get_auto_number("");
                if(_preferences.get_driver_id() > 0)
                {
                    _tichet.soferId = _preferences.get_driver_id();
                    _tichet.sofer = _preferences.get_driver_name("");
                }
                else if(_preferences.get_vehicle_driver_id() > 0)
                {
                    _tichet.soferId = _preferences.get_vehicle_driver_id();
                    _tichet.sofer = _preferences.get_vehicle_driver_name("");
                }

                // Ticket time and issue time both start at now. The closure date is not set here.
                _tichet.data = new Date();
                _tichet.dataEmitere = new Date();
            }

            // Both lookups run only when hasNumber() holds. Without them isAllLoaded() never turns
            // true, so setControlsFromObject is never called, the fields stay as laid out and the
            // ticket is not saved.
            if(hasNumber()){
                runAsyncTaskGetTIPURITICHETE();
                runAsyncTaskGetSTATUSURITICHETE();
            }
        }
        catch (Exception ex)
        {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        try {
            onBack(findViewById(android.R.id.content));
        }
        catch (Exception ex)
        {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    public void onBack(final View view)
    {
        finish();
    }

    /**
     * Either lookup may finish first. Each setter stores its list, and only a setter that finds
     * the other list already stored passes isAllLoaded and fills the controls.
     */
    private void setSpinnerTIPURITICHETE(NomenclatoareRS nomenclatoare) {
        ArrayAdapter<Nomenclator> adp = new ArrayAdapter<Nomenclator>(this, android.R.layout.simple_spinner_item, nomenclatoare.results);
        adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinTicType.setAdapter(adp);
        _rsTIPURITICHETE = nomenclatoare;

        if(isAllLoaded() && _tichet != null)
            setControlsFromObject(_tichet);
    }
    private void setSpinnerSTATUSURITICHETE(NomenclatoareRS nomenclatoare) {
        ArrayAdapter<Nomenclator> adp = new ArrayAdapter<Nomenclator>(this, android.R.layout.simple_spinner_item, nomenclatoare.results);
        adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinTicStatus.setAdapter(adp);
        _rsSTATUSURITICHETE = nomenclatoare;

        if(isAllLoaded() && _tichet != null)
            setControlsFromObject(_tichet);
    }
    /**
     * The two stored lookup results double as load flags. A list that came back empty never
     * reaches its setter, so the matching field stays null and this stays false.
     */
    private boolean isAllLoaded()
    {
        if(_rsTIPURITICHETE == null || _rsSTATUSURITICHETE == null)
            return false;
        return true;
    }
    private void findControls()
    {
        _ticVehicle = findViewById(R.id.ticVehicle);
        _ticDriver = findViewById(R.id.ticDriver);
        _ticDate = findViewById(R.id.ticDate);
        _ticTime = findViewById(R.id.ticTime);
        _spinTicType = findViewById(R.id.spinTicType);
        _ticIssueDate = findViewById(R.id.ticIssueDate);
        _ticIssueTime = findViewById(R.id.ticIssueTime);
        _ticDescription = findViewById(R.id.ticDescription);
        _ticOwner = findViewById(R.id.ticOwner);
        _ticCategory = findViewById(R.id.ticCategory);
        _spinTicStatus = findViewById(R.id.spinTicStatus);
        _ticClosureDate = findViewById(R.id.ticClosureDate);
        _ticClosureTime = findViewById(R.id.ticClosureTime);
    }
    /**
     * Needs both lookup lists, since it searches them for the ticket's type and status ids.
     */
    private void setControlsFromObject(Tichet tichet)
    {
        _ticVehicle.setText(tichet.nrInmatriculare);
        _ticDriver.setText(tichet.sofer);
        setTicketDate(tichet.data);
        setTicketTime(tichet.data);
        // When the id is not in the list, the selection stays where the new adapter put it, the
        // first entry. A later save then writes that entry's id back into the ticket.
        int index = _rsTIPURITICHETE.indexOfById(tichet.tipTichetId);
        if(index >= 0) _spinTicType.setSelection(index);
        setTicketIssueDate(tichet.dataEmitere);
        setTicketIssueTime(tichet.dataEmitere);
        _ticDescription.setText(tichet.descriere);
        _ticOwner.setText(tichet.proprietarVehicul);
        _ticCategory.setText(tichet.categorie);
        index = _rsSTATUSURITICHETE.indexOfById(tichet.statusId);
        if(index >= 0) _spinTicStatus.setSelection(index);
        setTicketClosureDate(tichet.dataInchidere);
        setTicketClosureTime(tichet.dataInchidere);
    }
    /**
     * Works on _tichet itself rather than a copy, so values are written into the ticket even if
     * the save later fails. Date fields that do not parse under the current language pattern can
     * come back null.
     */
    private Tichet getObjectFromControls()
    {
        Tichet tichet = _tichet;
        tichet.data = getTicketDate();
        // A spinner with no adapter or no items gives null here, and the ticket then keeps its
        // previous type.
        Nomenclator nomenclator = (Nomenclator)_spinTicType.getSelectedItem();
        if(nomenclator != null)
        {
            tichet.tipTichetId = nomenclator.id;
            tichet.tipTichet = nomenclator.descriere;
        }
        tichet.dataEmitere = getTicketIssueDate();
        tichet.descriere = _ticDescription.getText().toString().trim();
        tichet.proprietarVehicul = _ticOwner.getText().toString().trim();
        tichet.categorie = _ticCategory.getText().toString().trim();
        nomenclator = (Nomenclator)_spinTicStatus.getSelectedItem();
        if(nomenclator != null)
        {
            tichet.statusId = nomenclator.id;
            tichet.status = nomenclator.descriere;
        }
        tichet.dataInchidere = getTicketClosureDate();
        // status 2 without a closure date gets the current time
        if(tichet.dataInchidere == null && (tichet.statusId != null && tichet.statusId == 2))
            tichet.dataInchidere = new Date();

        // The user fields are filled from preferences only when they are empty, so an existing
        // ticket keeps the user it already names.
        if(Utils.isNullOrEmpty(tichet.userId))
            tichet.userId = _preferences.get_user_id("");
        if(Utils.isNullOrEmpty(tichet.utilizator))
            tichet.utilizator = _preferences.get_user_name("");

        return tichet;
    }
    /**
     * The server takes a list, so the single ticket is sent as a one-element list under the
     * company and user from preferences. Nothing is sent before the controls are filled, since
     * their blank values would overwrite the ticket.
     */
    public void onTicSave(final View view)
    {
        if(!isAllLoaded())
            return;
        Tichet tichet = getObjectFromControls();
        PostRQ<Tichet> pst = new PostRQ<>();
        pst.companieId = _preferences.get_comp_id();
        pst.companie = _preferences.get_comp_name("");
        pst.user_id = _preferences.get_user_id("");
        pst.user_name = _preferences.get_user_name("");
        pst.elemente = new ArrayList<>();
        pst.elemente.add(tichet);
        String rq = pst.serializeJSON();
        Log.e(TAG, rq);
        // Nothing is sent when hasNumber() is false, because runAsyncTaskUpdTichet checks it
        // again.
        runAsyncTaskUpdTichet(rq);
    }

    /**
     * Joins the date and time fields with a space and parses them with the pattern for the current
     * language: "dd.MM.yyyy HH:mm" under "ro" and "MM/dd/yyyy HH:mm" otherwise. The result can be
     * null, which callers check for.
     */
    private Date getTicketDate()
    {
        String scDate = _ticDate.getText().toString() + " " + _ticTime.getText();
        String stFormat = (_preferences.get_language().equals("ro") ? "dd.MM.yyyy" : "MM/dd/yyyy") + " " + "HH:mm";
        Date date = Utils.stringToDate(scDate, stFormat);
        if(date != null)
            Log.e(TAG, date.toString());
        return date;
    }
    /**
     * Writes only the date part; setTicketTime gets the same Date for the HH:mm part. Reading both
     * back through getTicketDate drops seconds, so 14:30:45 is shown as 14:30 and saved as
     * 14:30:00.
     */
    private void setTicketDate(Date date)
    {
        String stFormat = _preferences.get_language().equals("ro") ? "dd.MM.yyyy" : "MM/dd/yyyy";
        _ticDate.setText(Utils.dateToString(date, stFormat));
    }
    private void setTicketTime(Date date)
    {
        String stFormat = "HH:mm";
        _ticTime.setText(Utils.dateToString(date, stFormat));
    }
    private Date getTicketIssueDate()
    {
        String scDate = _ticIssueDate.getText().toString() + " " + _ticIssueTime.getText();
        String stFormat = (_preferences.get_language().equals("ro") ? "dd.MM.yyyy" : "MM/dd/yyyy") + " " + "HH:mm";
        Date date = Utils.stringToDate(scDate, stFormat);
        if(date != null)
            Log.e(TAG, date.toString());
        return date;
    }
    private void setTicketIssueDate(Date date)
    {
        String stFormat = _preferences.get_language().equals("ro") ? "dd.MM.yyyy" : "MM/dd/yyyy";
        _ticIssueDate.setText(Utils.dateToString(date, stFormat));
    }
    private void setTicketIssueTime(Date date)
    {
        String stFormat = "HH:mm";
        _ticIssueTime.setText(Utils.dateToString(date, stFormat));
    }
    /**
     * Only the date text field is changed and the time field is left as it is, so the next save
     * combines the picked day with the time already shown.
     */
    public void onShowTicIssueCalendar(final View view) {
        final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        // The picker starts from the issue fields, or from now while they are empty or do not
        // parse under the current language pattern.
        Date issueDate = getTicketIssueDate();
        if(issueDate != null)
            cal.setTime(issueDate);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                cal.set(Calendar.YEAR, year);
                // DatePicker months count from 0, as Calendar months do, so the value is stored
                // without adjustment.
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, day);
                try{
                    Date date = cal.getTime();
                    setTicketIssueDate(date);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).show();
    }
    /**
     * Works like the date picker: it starts from the issue fields or from now, and rewrites only
     * the time text field in 24-hour form.
     */
    public void onShowTicIssueTimeClock(final View view) {
        final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        Date issueDate = getTicketIssueDate();
        if(issueDate != null)
            cal.setTime(issueDate);
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                // Seconds and milliseconds are cleared, though the HH:mm field shows only hours
                // and minutes anyway.
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                try{
                    Date date = cal.getTime();
                    setTicketIssueTime(date);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
    }

    /**
     * Empty closure fields give a null date here. getObjectFromControls then keeps it null unless
     * the status id is 2.
     */
    private Date getTicketClosureDate()
    {
        String scDate = _ticClosureDate.getText().toString() + " " + _ticClosureTime.getText();
        String stFormat = (_preferences.get_language().equals("ro") ? "dd.MM.yyyy" : "MM/dd/yyyy") + " " + "HH:mm";
        Date date = Utils.stringToDate(scDate, stFormat);
        if(date != null)
            Log.e(TAG, date.toString());
        return date;
    }
    private void setTicketClosureDate(Date date)
    {
        String stFormat = _preferences.get_language().equals("ro") ? "dd.MM.yyyy" : "MM/dd/yyyy";
        _ticClosureDate.setText(Utils.dateToString(date, stFormat));
    }
    private void setTicketClosureTime(Date date)
    {
        String stFormat = "HH:mm";
        _ticClosureTime.setText(Utils.dateToString(date, stFormat));
    }


    /**
     * TicketAsyncTask reports CALL_INDEX_UPD_TICHET from onPostExecute. The nomenclator indexes
     * route responses in processFinish.
     */
    private static final int CALL_INDEX_UPD_TICHET = 0;
    private static final int CALL_INDEX_GET_TIPURITICHETE = 1;
    private static final int CALL_INDEX_GET_STATUSURITICHETE = 2;

    /**
     * Only one save task is kept, and starting another cancels the previous one. A task cancelled
     * this way does not run onPostExecute, so its result never reaches processFinish.
     */
    private TicketAsyncTask _asyncTaskUpdTichet = null;

    private AsyncTaskGetNomenclator _asyncTaskGetTIPURITICHETE = null;

    /**
     * Set only by setSpinnerTIPURITICHETE and only with a non-empty list; null means the types are
     * not loaded yet.
     */
    private NomenclatoareRS _rsTIPURITICHETE = null;

    private AsyncTaskGetNomenclator _asyncTaskGetSTATUSURITICHETE = null;

    private NomenclatoareRS _rsSTATUSURITICHETE = null;

    private void runAsyncTaskUpdTichet(String rq) {
        if (!hasNumber())
            return;

        if (_asyncTaskUpdTichet != null) {
            _asyncTaskUpdTichet.cancel(true);
            _asyncTaskUpdTichet = null;
        }
        _asyncTaskUpdTichet = new TicketAsyncTask();
        _asyncTaskUpdTichet.delegate = this;
        // doInBackground reads only params[0], the JSON body, and params[1], the token.
        _asyncTaskUpdTichet.execute(rq, _preferences.get_access_token(""), _myLang);
    }
    private void runAsyncTaskGetTIPURITICHETE() {
        if (_asyncTaskGetTIPURITICHETE != null) {
            _asyncTaskGetTIPURITICHETE.cancel(true);
            _asyncTaskGetTIPURITICHETE = null;
        }
        _asyncTaskGetTIPURITICHETE = new AsyncTaskGetNomenclator(this, CALL_INDEX_GET_TIPURITICHETE);
        _asyncTaskGetTIPURITICHETE.delegate = this;
        // The company id is turned into a string because the task takes only strings. The third
        // parameter names the list to fetch, and processFinish matches the result against the
        // index given to the constructor.
        _asyncTaskGetTIPURITICHETE.execute("" + _preferences.get_comp_id(), _preferences.get_user_id(""), "GPS_TIPURITICHETE", _preferences.get_access_token(""), _myLang);
    }
    private void runAsyncTaskGetSTATUSURITICHETE() {
        if (_asyncTaskGetSTATUSURITICHETE != null) {
            _asyncTaskGetSTATUSURITICHETE.cancel(true);
            _asyncTaskGetSTATUSURITICHETE = null;
        }
        _asyncTaskGetSTATUSURITICHETE = new AsyncTaskGetNomenclator(this, CALL_INDEX_GET_STATUSURITICHETE);
        _asyncTaskGetSTATUSURITICHETE.delegate = this;
        _asyncTaskGetSTATUSURITICHETE.execute("" + _preferences.get_comp_id(), _preferences.get_user_id(""), "GPS_STATUSURITICHETE", _preferences.get_access_token(""), _myLang);
    }


    /**
     * Every failure is thrown and ends in Utils.handleException: an empty response, a response
     * that does not deserialize, or one with succes false. An empty output also arrives when the
     * save got a status other than 200, since the task then returns an empty string.
     */
    @Override
    public void processFinish(String output, int callIndex)
    {
        try {
            if(Utils.isNullOrEmpty(output))
                throw new Exception("Null or empty response!");

            if(callIndex == CALL_INDEX_UPD_TICHET)
            {
                TicheteRS ticheteLoadRS = TicheteRS.deserialize(output);
                if (ticheteLoadRS == null)
                    throw new Exception("Error on deserialize response!");
                if (!ticheteLoadRS.succes){
                    String message = Language.getString(this, R.string.ErrUnexpected) + ticheteLoadRS.getErrors() + ticheteLoadRS.getWarnings();
                    throw new Exception(message);
                }

                // Moves on to the list screen only when the server sends back at least one ticket
                // and the first has a positive id. Otherwise the screen stays open with no
                // message.
                if(ticheteLoadRS.elemente != null && ticheteLoadRS.elemente.size() > 0 && ticheteLoadRS.elemente.get(0).id > 0)
                {
                    Intent intent = new Intent(TicketActivity.this, TicketsActivity.class);
                    startActivity(intent);
                }
            }
            else
            {
                NomenclatoareRS nomenclatoareRS = NomenclatoareRS.deserialize(output);
                if (nomenclatoareRS == null)
                    throw new Exception("Error on deserialize response!");
                if (!nomenclatoareRS.succes){
                    String message = Language.getString(this, R.string.ErrUnexpected) + nomenclatoareRS.getErrors() + nomenclatoareRS.getWarnings();
                    throw new Exception(message);
                }

                // An empty list is skipped, which leaves that spinner without an adapter and
                // isAllLoaded false. The controls are then never filled, and save does nothing.
                if(nomenclatoareRS.results != null && nomenclatoareRS.results.size() > 0)
                {
                    switch (callIndex)
                    {
                        case CALL_INDEX_GET_TIPURITICHETE:{
                            setSpinnerTIPURITICHETE(nomenclatoareRS);
                            break;
                        }
                        case CALL_INDEX_GET_STATUSURITICHETE:{
                            setSpinnerSTATUSURITICHETE(nomenclatoareRS);
                            break;
                        }
                    }
                }
            }
        }
        catch (JsonSyntaxException jsEx) {
            Utils.handleException(jsEx, getApplicationContext());
        }
        catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Posts the serialized request on a background thread while a progress dialog is shown. It
     * hands the response body back to processFinish.
     */
    private class TicketAsyncTask extends AsyncTask<String, Void, String> {
        public AsyncResponse delegate = null;

        private ProgressDialog _waitDialog = null;

        /**
         * Set by any caught exception during the request and read in onPostExecute to show a
         * toast. onPreExecute resets it, so a rerun does not report an earlier error.
         */
        private boolean _errInTask = false;
        private String _errMessage = "";

        @Override
        protected void onPreExecute() {
            _errInTask = false;
            _errMessage = "";

            _waitDialog = new ProgressDialog(TicketActivity.this);
            _waitDialog.setTitle(Language.getString(TicketActivity.this, R.string.loading));
            _waitDialog.setMessage(Language.getString(TicketActivity.this, R.string.pleasewaitt));
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            int responseCode = 0;
            String response = "";

            HttpURLConnection urlConnection = null;
            try {
                String parameter = params[0];
                String access_token = "Bearer " + params[1];
                String urlString = Utils.getURL("tichete");

                // The length header must count bytes, not characters. A 10-character body holding
                // one two-byte UTF-8 letter gives 11.
                byte[] postData = parameter.getBytes(StandardCharsets.UTF_8);

                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                // Redirects are not followed, so a redirect ends as a status other than 200 and an
                // empty result.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Content-Length", Integer.toString(postData.length));
                urlConnection.setRequestProperty("Authorization", access_token);
                urlConnection.setUseCaches(false);
                // write and read errors are recorded, the request still goes on
                try (DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream())) {
                    outputStream.write(postData);
                    outputStream.flush();
                } catch (IOException e) {
                    _errInTask = true;
                    _errMessage = e.getMessage();
                    Utils.handleException(e);
                }

                // Reached after a failed body write as well, so the status code is still asked
                // for.
                responseCode = urlConnection.getResponseCode();

                StringBuilder sb = new StringBuilder();

                // HttpURLConnection throws from getInputStream on error statuses. For those the
                // body stays empty and the error flag is set.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                } catch (IOException e) {
                    _errInTask = true;
                    _errMessage = e.getMessage();
                    Utils.handleException(e);
                }
                response = sb.toString();
            } catch (MalformedURLException e) {
                _errInTask = true;
                _errMessage = Language.getString(TicketActivity.this, R.string.ErrInvalidURL);
                Utils.handleException(e);
                return response;
            } catch (IOException e) {
                _errInTask = true;
                _errMessage = Language.getString(TicketActivity.this, R.string.ErrInvalidRequest);
                Utils.handleException(e);
                return response;
            } catch (Exception e) {
                _errInTask = true;
                _errMessage = Language.getString(TicketActivity.this, R.string.ErrUnexpected);
                Utils.handleException(e);
                return response;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // Only status 200 returns the body; any other code, even another 2xx, gives an empty
            // string.
            if(responseCode == HttpURLConnection.HTTP_OK){
                return response;
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (_waitDialog != null && _waitDialog.isShowing())
                    _waitDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A toast is shown for the task's own error, and processFinish is still called
            // afterwards. An empty result therefore also raises its own error there.
            if (_errInTask)
                Toast.makeText(TicketActivity.this, _errMessage, Toast.LENGTH_SHORT).show();

            // CALL_INDEX_UPD_TICHET routes the result to the ticket-save branch.
            delegate.processFinish(result, CALL_INDEX_UPD_TICHET);
        }
    }
}
