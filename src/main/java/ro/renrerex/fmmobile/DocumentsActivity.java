/*
 * Lets the user pick a delivery day and lists that day's order documents for the current vehicle,
 * with a totals footer. The day starts from the "dateCrt" extra, and the arrow buttons, the date
 * picker, refresh and every resume all end in runAsyncTask, which starts a DocumentsAsyncTask with
 * this activity as its delegate. processFinish parses the returned JSON into the shared response
 * field, hands it to the adapter and rewrites the footer totals. Requests are only sent when
 * hasNumber() returns true. Errors at each step go through Utils.handleException instead of ending
 * the activity.
 */
package ro.renrerex.fmmobile;

import android.app.DatePickerDialog;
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

public class DocumentsActivity extends MenuBaseActivity implements AsyncResponse {
    private String _myToken = "";
    private DocumentsExpAdapter _adapter;
    private TextView txt_calendar, txt_yesterday, txt_tomorrow;

    /**
     * Filled before any reply so the adapter constructor and setFooterData have a response to
     * read; processFinish replaces it with each parsed reply.
     */
    private ComenziDocumenteRS _rs = new ComenziDocumenteRS();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);

        try {
            // Load preferences
            _preferences = new FMPreferences(this);

            _myToken = _preferences.get_access_token("");
            _myLang = Language.setDefaultLocale(this);

            // The extra must use the yyyy-MM-dd pattern, the same one runAsyncTask uses when it
            // sends the date.
            _dateCrt =  Utils.stringToDate(getIntent().getStringExtra("dateCrt"), "yyyy-MM-dd");

            txt_yesterday = findViewById(R.id.txt_yesterday);
            txt_tomorrow = findViewById(R.id.txt_tomorrow);
            txt_calendar = findViewById(R.id.txt_calendar);
            // The three labels must be looked up first, since setCalendarDate writes to all of
            // them.
            setCalendarDate();

            setupListView();
            // Android calls onResume right after onCreate, and both call runAsyncTask, so opening
            // the screen sends the request twice.
            runAsyncTask();

        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        try {
            onBack(findViewById(android.R.id.content));
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Has the View parameter that an onClick handler needs; it only closes the activity.
     */
    public void onBack(View view) {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        runAsyncTask();
    }

    public void onRefresh(View view) {
        runAsyncTask();
    }

    private void setupListView() {
        _adapter = new DocumentsExpAdapter(
                this,
                _preferences,
                _rs
        );

        ExpandableListView list = findViewById(R.id.listDocuments);
        list.setAdapter(_adapter);

        // The footer view is added before setFooterData runs, so the totals below have labels to
        // write into.
        list.addHeaderView(getLayoutInflater().inflate(R.layout.article_list_header, list, false));
        list.addFooterView(getLayoutInflater().inflate(R.layout.article_list_footer, list, false));

        setFooterData();
    }

    private void setFooterData() {
        TextView txtCant = findViewById(R.id.lblArtCantFooter);
        TextView txtLiv = findViewById(R.id.lblArtLivFooter);
        TextView txtRid = findViewById(R.id.lblArtRidFooter);

        // Each total is formatted by doubleToString with 0 as its second argument, the same
        // argument the adapters pass to the getCant*Text methods.
        txtCant.setText(Utils.doubleToString(_rs.getCantTotal(), 0));
        txtLiv.setText(Utils.doubleToString(_rs.getCantLivTotal(), 0));
        txtRid.setText(Utils.doubleToString(_rs.getCantRidTotal(), 0));
    }

    private void setCalendarDate() {
        // All three labels use the language-dependent pattern from getDateFormat, with the shown
        // day between the day before and the day after.
        txt_calendar.setText(Utils.dateToString(_dateCrt, Utils.getDateFormat(_myLang)));
        txt_yesterday.setText(Utils.dateToString(Utils.addDays(_dateCrt, -1), Utils.getDateFormat(_myLang)));
        txt_tomorrow.setText(Utils.dateToString(Utils.addDays(_dateCrt, 1), Utils.getDateFormat(_myLang)));
    }
    private final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            String yearStr = String.valueOf(year);
            // DatePicker months are zero-based, so month 2 with day 5 becomes "5/3/" followed by
            // the year; dd/MM/yyyy still parses these single-digit fields.
            String monthStr = String.valueOf(month + 1);
            String dayStr = String.valueOf(day);

            String dateStr = dayStr + "/" + monthStr + "/" + yearStr;

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            try {
                _dateCrt = sdf.parse(dateStr);
                setCalendarDate();
                runAsyncTask();
            } catch (Exception e) {
                // A parse failure only prints the trace, so the previous date and list stay on
                // screen.
                e.printStackTrace();
            }
        }
    };
    public void onCalendarLeft(View view) {
        _dateCrt = Utils.addDays(_dateCrt, -1);
        setCalendarDate();
        runAsyncTask();
    }
    public void onCalendarRight(View view) {
        _dateCrt = Utils.addDays(_dateCrt, 1);
        setCalendarDate();
        runAsyncTask();
    }
    public void onShowCalendar(View view) {
        showDatePicker();
    }
    private void showDatePicker() {
        // Seeds the dialog with the shown day, read in the device's default time zone, so it opens
        // on that day.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(_dateCrt);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                datePickerListener,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    private void runAsyncTask() {
        // When hasNumber() is false no task is started and the list keeps its current data.
        if (!hasNumber()) {
            return;
        }

        DocumentsAsyncTask at = new DocumentsAsyncTask(this, 0);
        at.delegate = this;
        // The order must match the params indices read in DocumentsAsyncTask.doInBackground:
        // token, company id, user id, language, vehicle id, and the date as yyyy-MM-dd. The
        // numeric ids become strings by concatenation with "".
        at.execute(
                _myToken, ""+ _preferences.get_comp_id(),
                _preferences.get_user_id(""),
                _myLang,
                ""+ _preferences.get_auto_id(),
                Utils.dateToString(_dateCrt, "yyyy-MM-dd")
        );
    }

    @Override
    public void processFinish(String output, int callIndex) {
        try {
            // The task returns an empty string for any non-200 reply or failed request, and it has
            // already shown a toast for a failed request, so this adds a second report.
            if (Utils.isNullOrEmpty(output)) {
                throw new Exception("Null or empty response!");
            }

            _rs = ComenziDocumenteRS.deserialize(output);
            if (_rs == null) {
                throw new Exception("Error on deserialize response!");
            }
            if (!_rs.succes) {
                // The message is the generic unexpected-error text followed by the response's own
                // errors and warnings.
                String msg = Language.getString(this, R.string.ErrUnexpected);
                msg += _rs.getErrors() + _rs.getWarnings();
                throw new Exception(msg);
            }

            // The new maps must reach the adapter before notifyDataSetChanged, or the list redraws
            // the old data.
            _adapter.setListItems(_rs);
            _adapter.notifyDataSetChanged();
            setFooterData();
        } catch (JsonSyntaxException ex) {
            Utils.handleException(ex, getApplicationContext());
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }
}
