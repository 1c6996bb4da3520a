/*
 * Shows, for one selected day, a grouped list of order documents with a totals footer, and lets
 * the user step one day back or forward or pick a day from a calendar. onCreate reads the token,
 * language and start date, builds the list and starts a load. Each change of `_dateCrt` first
 * redraws the three date labels and then calls runAsyncTask. DocumentsAsyncTask calls back into
 * processFinish, which replaces the shared `_rs` result and pushes it into both the adapter and
 * the footer. `_preferences`, `_myLang` and `_dateCrt` are inherited fields that this class sets.
 */
package ro.renrerex.fmmobile;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import ro.renrerex.fmmobile.models.ComenziDocumenteRS;

public class RampsActivity extends MenuBaseActivity implements AsyncResponse {
    /**
     * Read once in onCreate and sent as the first task parameter on every reload.
     */
    private String _myToken = "";

    /**
     * Starts as an empty result so that the adapter and footer have an object to read before the
     * first response; processFinish replaces it on each successful load.
     */
    private ComenziDocumenteRS _rs = new ComenziDocumenteRS();
    private DocRampsExpAdapter _adapter;
    private TextView txt_yesterday;
    private TextView txt_calendar;
    private TextView txt_tomorrow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ramps);
        try {
            _preferences = new FMPreferences(this);

            _myToken = _preferences.get_access_token("");
            _myLang = Language.setDefaultLocale(this);
            Intent intent = getIntent();
            String dateCrt = intent.getStringExtra("dateCrt");
            // The caller must send the date as yyyy-MM-dd, the same pattern runAsyncTask uses when
            // sending it to the server.
            _dateCrt = Utils.stringToDate(dateCrt, "yyyy-MM-dd");

            txt_yesterday = findViewById(R.id.txt_yesterday);
            txt_tomorrow = findViewById(R.id.txt_tomorrow);
            txt_calendar = findViewById(R.id.txt_calendar);
            // The labels must exist and be set before the first load, because later date changes
            // only update them through this method.
            setCalendarDate();

            setupListView();
            runAsyncTask();
        } catch(Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        try {
            onBack(findViewById(android.R.id.content));
        } catch(Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }

    public void onBack(View view) {
        finish();
    }

    // On resume refresh
    @Override public void onResume() {
        // Android calls onResume right after onCreate, so on the first start a load is triggered
        // here as well as in onCreate; later resumes reload the current day.
        super.onResume();
        runAsyncTask();
    }

    public void onRefresh(View view) {
        runAsyncTask();
    }

    private void setupListView() {
        // The adapter gets the initial empty `_rs`; processFinish later hands it the new instance
        // through setListItems.
        _adapter = new DocRampsExpAdapter(this, _preferences, _rs);

        ExpandableListView listMain = findViewById(R.id.listRamps);
        listMain.setAdapter(_adapter);

        View headerList = getLayoutInflater().inflate(R.layout.ramp_article_list_header, listMain, false);
        listMain.addHeaderView(headerList);

        View footerList = getLayoutInflater().inflate(R.layout.ramp_article_list_footer, listMain, false);
        listMain.addFooterView(footerList);
        // Until the first response arrives, the totals come from the empty initial `_rs`.
        setFooterData();
    }

    private void setFooterData() {
        TextView lblCmd = findViewById(R.id.lblRampCmdFooter);
        TextView lblClient = findViewById(R.id.lblRampClientFooter);
        TextView lblArt = findViewById(R.id.lblRampArticolFooter);
        TextView lblCant = findViewById(R.id.lblRampCantFooter);

        lblCmd.setText(_rs.getNrComenzi()+"");
        lblClient.setText(_rs.getNrClienti()+"");
        lblArt.setText(_rs.getNrResults() + "");
        // The total quantity is shown with zero decimals, while the other counts are plain
        // integers.
        lblCant.setText(Utils.doubleToString(_rs.getCantTotal(), 0));
    }


    /**
     * Shows the selected day in the middle and its neighbours on both sides, all in the date
     * format for the current language.
     */
    private void setCalendarDate() {
        txt_calendar.setText(Utils.dateToString(_dateCrt, Utils.getDateFormat(_myLang)));
        txt_yesterday.setText(Utils.dateToString(Utils.addDays(_dateCrt, -1), Utils.getDateFormat(_myLang)));
        txt_tomorrow.setText(Utils.dateToString(Utils.addDays(_dateCrt, 1), Utils.getDateFormat(_myLang)));
    }


    public void onCalendarLeft(final View view) {
        _dateCrt = Utils.addDays(_dateCrt, -1);
        setCalendarDate();
        runAsyncTask();
    }

    public void onCalendarRight(final View view) {
        _dateCrt = Utils.addDays(_dateCrt, 1);
        setCalendarDate();
        runAsyncTask();
    }

    public void onShowCalendar(final View view) {
        showDatePicker();
    }

    private final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            String year = String.valueOf(selectedYear);
            // DatePicker months are zero-based, so month index 2 becomes "3" before parsing with
            // dd/MM/yyyy.
            String month = String.valueOf(selectedMonth + 1);
            String date = selectedDay + "/" + month + "/" + year;
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            try {
                _dateCrt = format.parse(date);
                setCalendarDate();
                runAsyncTask();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void showDatePicker() {
        // Seeds the dialog with the current day in the default time zone; Calendar.MONTH is
        // zero-based, which matches what DatePickerDialog expects.
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTime(_dateCrt);
        DatePickerDialog dpd = new DatePickerDialog(this, datePickerListener, c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        dpd.show();
    }

    private void runAsyncTask() {
        // Do nothing if not has USER PREFERENCES configuration
        if ( !hasNumber() )
            return;

        DocumentsAsyncTask asyncTask = new DocumentsAsyncTask(this, 0);
        asyncTask.delegate = this;
        // Positional parameters: token, company id, user id, language, vehicle id, then the day as
        // yyyy-MM-dd.
        asyncTask.execute(_myToken, _preferences.get_comp_id() + "",
                _preferences.get_user_id(""),
                _myLang,
                _preferences.get_auto_id() + "",
                Utils.dateToString(_dateCrt, "yyyy-MM-dd"));
    }

    @Override
    public void processFinish(String output, int asyncId) {
        try {
            if ( Utils.isNullOrEmpty(output) )
                throw new Exception("Null or empty response!");

            // The result is assigned to the field before validation, so a response with `succes`
            // false still replaces `_rs`, even though the adapter and footer are not updated.
            _rs = ComenziDocumenteRS.deserialize(output);
            if ( _rs == null )
                throw new Exception("Error on deserialize response!");

            if ( !_rs.succes ) {
                // The error text is the localized prefix followed directly by the server's errors
                // and warnings; it is thrown so that the catch below reports it.
                String errMsgText = Language.getString(this, R.string.ErrUnexpected) + _rs.getErrors() + _rs.getWarnings();
                throw new Exception(errMsgText);
            }

            // Gives the adapter the new instance, then notifies it so the list redraws, and
            // recomputes the footer from the same data.
            _adapter.setListItems(_rs);
            _adapter.notifyDataSetChanged();
            setFooterData();
        } catch (JsonSyntaxException e) {
            Utils.handleException(e, getApplicationContext());
        } catch (Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }
}
