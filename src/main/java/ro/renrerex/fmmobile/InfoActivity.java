/*
 * Shows one day's tasks for the stored vehicle in a list, with day navigation, an info-only
 * checkbox and a status filter popup. onCreate reads identity and language from FMPreferences and
 * the day from the "dateCrt" extra in ISO form, then builds the adapter and starts the first load.
 * Every control that changes the day or the filter ends in runAsyncTask, whose RoutesAsyncTask
 * calls back processFinish, and only a successful response replaces _rs and refills the adapter.
 * _dateCrt is the state shared by navigation, the request and the return to RouteActivity, which
 * gets the same day back as an ISO extra.
 */
package ro.renrerex.fmmobile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ro.renrerex.fmmobile.models.SarciniRS;

public class InfoActivity extends Activity implements AsyncResponse {
    private String _myLang = "";
    private String _myToken = "";
    private int _vehiculId = 0;
    /**
     * Last successful response; it starts empty so the adapter has a list before the first load,
     * and onOnlyWithInfo re-filters from it without a new request.
     */
    SarciniRS _rs = new SarciniRS();
    private InfoArrayAdapter adapter;
    private FMPreferences _preferences;

    /**
     * Day being shown; the arrows and the date picker move it, each request sends it, and onBack
     * hands it back to RouteActivity.
     */
    private Date _dateCrt;
    private TextView txt_yesterday;
    private TextView txt_calendar;
    private TextView txt_tomorrow;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        try {
            _preferences = new FMPreferences(this);
            _vehiculId = _preferences.get_auto_id();
            _myToken = _preferences.get_access_token("");
            _myLang = Language.setDefaultLocale(this);

            String dateCrtStr = getIntent().getStringExtra("dateCrt");
            // The extra must be yyyy-MM-dd text, the same format onBack writes, so the day
            // survives the trip between the two activities.
            _dateCrt = Utils.stringToDate(dateCrtStr,Language.DATE_FORMAT_ISO);

            txt_yesterday = findViewById(R.id.txt_yesterday);
            txt_tomorrow = findViewById(R.id.txt_tomorrow);
            txt_calendar = findViewById(R.id.txt_calendar);
            // Needs _myLang set above, because the display format is chosen by language.
            setCalendarDate();

            ListView listInfo = findViewById(R.id.listInfo);
            // Starts with the info-only filter off; the adapter keeps its own list, which
            // setListItems replaces after each load.
            adapter = new InfoArrayAdapter(this,false, _rs.results);
            listInfo.setAdapter(adapter);

            // header
            ViewGroup header = (ViewGroup)getLayoutInflater().inflate(R.layout.info_list_header, listInfo, false);
            listInfo.addHeaderView(header);

            // The request starts only after the adapter exists, because processFinish writes into
            // it.
            runAsyncTask();
            setupFilterState();
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }


    }

    private void setupFilterState(){
        TextView txt_filter = findViewById(R.id.txt_filter);
        ImageView img_filter = findViewById(R.id.img_filter);
        // Icon and label colour only show whether a status filter is saved; the filtering itself
        // happens in InfoArrayAdapter.setListItems.
        if (_preferences.has_filter_status()) {
            img_filter.setImageResource(R.drawable.filter_icon_on);
            txt_filter.setTextColor(getResources().getColor(R.color.statusTxtOn));
        } else {
            img_filter.setImageResource(R.drawable.filter_icon_off);
            txt_filter.setTextColor(getResources().getColor(R.color.textTitle));
        }
    }

    @Override
    public void onBackPressed() {
        // super already finishes this activity; onBack then starts RouteActivity so going back
        // keeps the selected day.
        super.onBackPressed();
        try {
            onBack(findViewById(android.R.id.content));
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }


    public void onBack (View view) {
        try {
            // Passes the day as ISO text so RouteActivity opens on the same day.
            Intent routeIntent = new Intent(this, RouteActivity.class);
            routeIntent.putExtra("dateCrt", Utils.dateToString(_dateCrt,Language.DATE_FORMAT_ISO));
            startActivity(routeIntent);
            finish();
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    public void onOnlyWithInfo (View view) {
        CheckBox chk = findViewById(R.id.chk_info);
        adapter.setOnlyWithInfo(chk.isChecked());
        // _rs is replaced only by a successful response, so this re-filters the shown results.
        adapter.setListItems(_rs.results);
        adapter.notifyDataSetChanged();
    }

    public void onFilter (View view) {
        try{
            LayoutInflater layoutInflater = getLayoutInflater();
            View popupView = layoutInflater.inflate(R.layout.layout_filter, null);
            // Width is a fixed 600 pixels; height wraps the filter list.
            final PopupWindow popupWindow = new PopupWindow(
                    popupView,
                    600,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            ListView listStatsFilter = popupView.findViewById(R.id.listStatsFilter);
            StatsArrayAdapterFilter statsArrayAdapterFilter = new StatsArrayAdapterFilter(this, _preferences);
            listStatsFilter.setAdapter(statsArrayAdapterFilter);
            // Focusable so the popup's list takes input while it is shown.
            popupWindow.setFocusable(true);

            popupWindow.setBackgroundDrawable(new ColorDrawable());
            int[] location = new int[2];
            view.getLocationOnScreen(location);

            // show the popup just below the clicked view
            popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1] + view.getHeight());
            // On close, reload and refresh the filter indicator; the reload's setListItems reads
            // the filter preferences anew, so choices made in the popup apply.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    runAsyncTask();
                    setupFilterState();
                }
            });
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }


    public void onRefresh (View view) {
        runAsyncTask();
    }

    private void setCalendarDate() {
        String sTmp = "";
        // Shows the day and its neighbours: with day D the left label shows D-1 and the right D+1,
        // all in the language's format from Utils.getDateFormat.
        sTmp = Utils.dateToString(_dateCrt, Utils.getDateFormat(_myLang));
        txt_calendar.setText(sTmp);
        sTmp = Utils.dateToString(Utils.addDays(_dateCrt, -1), Utils.getDateFormat(_myLang));
        txt_yesterday.setText(sTmp);
        sTmp = Utils.dateToString(Utils.addDays(_dateCrt, 1), Utils.getDateFormat(_myLang));
        txt_tomorrow.setText(sTmp);
    }

    public void onCalendarLeft (View view) {
        // Moves one day back, then relabels and reloads; onCalendarRight does the same one day
        // forward.
        _dateCrt = Utils.addDays(_dateCrt, -1);
        setCalendarDate();
        runAsyncTask();
    }

    public void onCalendarRight (View view) {
        _dateCrt = Utils.addDays(_dateCrt, 1);
        setCalendarDate();
        runAsyncTask();
    }

    public void onShowCalendar (View view) {
        showDatePicker();
    }


    private final DatePickerDialog.OnDateSetListener datePickerListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // DatePicker months are zero-based, hence month+1: day 5 with month 2 gives
                    // "5/3/" plus the year, and SimpleDateFormat accepts the single-digit day and
                    // month against dd/MM because the slashes delimit them.
                    String _data = String.valueOf(year);
                    String _month = String.valueOf(month+1);
                    _data = String.valueOf(day) + "/" + _month + "/" + _data;
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                    try {
                        _dateCrt = dateFormat.parse(_data);
                        setCalendarDate();
                        runAsyncTask();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            };

    private void showDatePicker() {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        // Opens the picker on the day being shown, not on today.
        cal.setTime(_dateCrt);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, datePickerListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    private void runAsyncTask(){
        RoutesAsyncTask routesTask = new RoutesAsyncTask(this, 0);
        routesTask.delegate = this;
        // The order of the values is fixed by position: company id, vehicle id, ISO day, token,
        // language, user id.
        routesTask.execute(
                _preferences.get_comp_id() + ""
                , _vehiculId + ""
                , Utils.dateToString(_dateCrt, Language.DATE_FORMAT_ISO)
                , _myToken
                , _myLang
                , _preferences.get_user_id("")
        );
    }

    @Override
    public void processFinish(String output, int callIndex) {
        // callIndex is ignored. Every failure, including an empty response or succes being false,
        // goes to Utils.handleException and leaves _rs and the adapter unchanged.
        try {
            if (Utils.isNullOrEmpty(output)) {
                // a aparut vreo eroare
                throw new Exception("Null or empty response!");
            }
            SarciniRS rs = SarciniRS.deserialize(output);
            if (rs==null) {
                throw new Exception("Error on deserialize response!");
            }
            if (!rs.succes) {
                // request-ul a esuat
                String sErr = Language.getString(this, R.string.ErrUnexpected) + rs.getErrors() + rs.getWarnings();
                throw new Exception(sErr);
            }

            _rs = rs;
            // setListItems applies the info-only and status filters again to the fresh results.
            adapter.setListItems(_rs.results);
            adapter.notifyDataSetChanged();
        } catch (JsonSyntaxException ex) {
            Utils.handleException(ex, getApplicationContext());
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }
}
