/*
 * Lists tickets fetched from the server's "tichete" endpoint for a company, vehicle, user and
 * From–To date range, and lets the user filter, refresh, add or edit them. onCreate wires the
 * search box and swipe list, sets From to Utils.getStartOfMonth() and To to Utils.getToday(), then
 * starts the first fetch. TicketsAsyncTask performs the GET off the UI thread and hands the body
 * to processFinish, which replaces _rs and pushes its results into the shared TicketsAdapter. The
 * date arrows and pickers only change _dateCrtFrom/_dateCrtTo and their labels; loading the new
 * range needs onTicketsRefresh.
 */
package ro.renrerex.fmmobile;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ro.renrerex.fmmobile.models.Tichet;
import ro.renrerex.fmmobile.models.TicheteRS;

public class TicketsActivity extends MenuBaseActivity implements AsyncResponse {
    /**
     * Intent extra key under which onEdit passes the selected Tichet to TicketActivity.
     */
    public static final String EXTRA_TICHET = "tichet";

    /**
     * Current response model; the search filter is applied to it, and processFinish replaces it
     * with each new server response.
     */
    private TicheteRS _rs;
    private TicketsAdapter _adapter;
    private SearchView _searchView;
    /**
     * Inclusive range sent to the server; the To date is widened with Utils.endOfDay before
     * sending.
     */
    private Date _dateCrtFrom;
    private Date _dateCrtTo;
    private TextView _txtFromDateDay;
    private TextView _txtFromDate;
    private TextView _txtToDateDay;
    private TextView _txtToDate;

    /**
     * The fetch in flight, if any; runAsyncTask cancels it before starting another so only one
     * request runs at a time.
     */
    private TicketsAsyncTask _asyncTask = null;
    /**
     * Index passed back to processFinish so it can tell which request produced the output; this
     * screen has only this one.
     */
    private final int INDEX_TASK_GET_TICKETS = 0;

    /**
     * Starts with an empty response object so setupListView has a results list to hand the adapter
     * before any server reply.
     */
    public TicketsActivity() {
        _rs = new TicheteRS();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets);

       // setupListView must run before runAsyncTask, because processFinish writes into _adapter.
       try {
            setupSearchView();
            setupListView();

            // set calendar pickers
            _txtFromDateDay = findViewById(R.id.txtFromDateDay);
            _txtFromDate = findViewById(R.id.txtFromDate);
            _txtToDateDay = findViewById(R.id.txtToDateDay);
            _txtToDate = findViewById(R.id.txtToDate);
            _dateCrtFrom = Utils.getStartOfMonth();
            _dateCrtTo = Utils.getToday();
            // Passing 0 with a non-null date just stores that date and renders both labels; the
            // offset is ignored.
            setCalendarDateFrom(0, _dateCrtFrom);
            setCalendarDateTo(0, _dateCrtTo);

            // load items from server
            runAsyncTask();

        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sends the user to MenuActivity in addition to the default back handling.
        onBack(findViewById(android.R.id.content));
    }

    public void onBack(View view) {
        try {
            Intent intent = new Intent(this, MenuActivity.class);
            // "noSplash" tells MenuActivity not to show its splash; finishAffinity then closes
            // this activity and the others in its task below it.
            intent.putExtra("noSplash", "1");
            startActivity(intent);
            finishAffinity();
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Closing the search box hides it; submitting hides it and filters; every keystroke filters
     * too. Returning false leaves the SearchView's default handling in place.
     */
    private void setupSearchView() {
        _searchView = findViewById(R.id.searchViewTickets);
        _searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                _searchView.setVisibility(View.INVISIBLE);
                return false;
            }
        });

        _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                _searchView.setVisibility(View.INVISIBLE);
                setListViewAdapter(s);
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                setListViewAdapter(s);
                return false;
            }
        });
    }

    /**
     * Applies the text as a filter on _rs and gives the adapter whatever getResults returns
     * afterwards, so filtering works on the last loaded response without a new request.
     */
    private void setListViewAdapter(String filter) {
        try {
            _rs.setFilter(filter);
            _adapter.setListItems(_rs.getResults());
            _adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    private void setupListView() {
        // The adapter starts on the initial empty results list; later loads swap the list through
        // setListItems.
        _adapter = new TicketsAdapter(this, _preferences, _rs.results);

        SwipeMenuListView listView = findViewById(R.id.listTickets);
        listView.setAdapter(_adapter);

        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Only rows reporting NORMAL_MENU get the edit item; TicketsAdapter reports that
                // type for every row.
                if (menu.getViewType() == TicketsAdapter.NORMAL_MENU) {
                    // create "edit" item
                    SwipeMenuItem detailsItem = new SwipeMenuItem(
                            getApplicationContext());
                    // set item background
                    detailsItem.setBackground(R.color.colorBgNotifications);
                    // set item width
                    detailsItem.setWidth(200);
                    // set item title
                    detailsItem.setTitle(Language.getString(TicketsActivity.this, R.string.edit));
                    // set item title fontsize
                    detailsItem.setTitleSize(12);
                    // set item title font color
                    detailsItem.setTitleColor(Color.WHITE);
                    // set a icon
                    detailsItem.setIcon(R.drawable.ic_action_edit);
                    // add to menu
                    menu.addMenuItem(detailsItem);
                }
            }
        };

        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                Tichet tichet = _adapter.getItem(position);
                // Index 0 is the edit item, the only item the creator adds; returning false lets
                // the list close the swipe menu.
                if (index == 0) {
                    onEdit(tichet);
                }
                return false;
            }
        });
    }

    public void onTicketsSearch(View view) {
        try {
            // Toggles the search box: when visible it is collapsed and hidden, otherwise shown and
            // expanded so the user can type at once.
            if (_searchView.getVisibility() == View.VISIBLE) {
                _searchView.setIconified(true);
                _searchView.setVisibility(View.INVISIBLE);
            } else {
                _searchView.setVisibility(View.VISIBLE);
                _searchView.setIconified(false);
            }
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    public void onTicketsRefresh(View view) {
        runAsyncTask();
    }

    public void onTicketsAdd(View view) {
        // A new ticket needs a driver id greater than 0 in preferences; otherwise only a toast is
        // shown.
        int idDriver = _preferences.get_driver_id();
        if (idDriver > 0) {
            Intent intent = new Intent(this, TicketActivity.class);
            startActivity(intent);
        } else {
            Toast.makeText(this, Language.getString(this, R.string.ticket_no_driver_msg), Toast.LENGTH_SHORT).show();
        }

    }

    private void onEdit(Tichet tichet) {
        try {
            Intent intent = new Intent(this, TicketActivity.class);
            // putExtra with an object compiles only for Serializable or Parcelable, so Tichet must
            // be one of them.
            intent.putExtra(EXTRA_TICHET, tichet);
            startActivity(intent);
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * With newDt null, nType is a day offset added to the current From date (the left arrow passes
     * -1 and moves one day back); with newDt set, that date replaces it and nType is ignored.
     * Either way both From labels are redrawn.
     */
    private void setCalendarDateFrom(int nType, Date newDt) {
        if (newDt == null) {
            _dateCrtFrom = Utils.addDays(_dateCrtFrom, nType);
        } else {
            _dateCrtFrom = newDt;
        }

        String formatStr = Utils.getDateFormatMMMdyyyy(_myLang);

        String dayName = Utils.dayName(_dateCrtFrom);
        _txtFromDateDay.setText(dayName);
        _txtFromDate.setText(Utils.dateToString(_dateCrtFrom, formatStr));
    }

    public void onCalendarLeft1(View view) {
        setCalendarDateFrom(-1, null);
    }

    public void onCalendarRight1(View view) {
        setCalendarDateFrom(1, null);
    }

    public void onShowCalendar1(View view) {
        showDatePicker1();
    }

    private void showDatePicker1() {
        // Opens the picker on the current From date; Calendar.MONTH is 0-based, the same as
        // DatePickerDialog expects.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(_dateCrtFrom);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog alert = new DatePickerDialog(this, datePickerListener1, year, month, day);
        alert.show();
    }

    private final DatePickerDialog.OnDateSetListener datePickerListener1 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // update TextView with the selected date
            String sDate = year + "-" + (month + 1) + "-" + day;
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // A parse failure is only printed, leaving the From date unchanged.
            try {
                Date dt = df.parse(sDate);
                setCalendarDateFrom(0, dt);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Same rule as setCalendarDateFrom, applied to the To date and its labels.
     */
    private void setCalendarDateTo(int nType, Date newDt) {
        if (newDt == null) {
            _dateCrtTo = Utils.addDays(_dateCrtTo, nType);
        } else {
            _dateCrtTo = newDt;
        }

        String formatStr = Utils.getDateFormatMMMdyyyy(_myLang);

        String dayName = Utils.dayName(_dateCrtTo);
        _txtToDateDay.setText(dayName);
        _txtToDate.setText(Utils.dateToString(_dateCrtTo, formatStr));
    }

    public void onCalendarLeft2(View view) {
        setCalendarDateTo(-1, null);
    }

    public void onCalendarRight2(View view) {
        setCalendarDateTo(1, null);
    }

    public void onShowCalendar2(View view) {
        showDatePicker2();
    }

    private void showDatePicker2() {
        // Opens the picker on the current To date; months are 0-based on both sides.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(_dateCrtTo);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog alert = new DatePickerDialog(this, datePickerListener2, year, month, day);
        alert.show();
    }

    private final DatePickerDialog.OnDateSetListener datePickerListener2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // update TextView with the selected date
            String sDate = year + "-" + (month + 1) + "-" + day;
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                Date dt = df.parse(sDate);
                setCalendarDateTo(0, dt);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    // get data from server
    private void runAsyncTask() {
        // Nothing is fetched while hasNumber() is false.
        if (!hasNumber()) {
            return;
        }
        if (_asyncTask != null) {
            // cancel(true) interrupts the old request; a cancelled AsyncTask does not run
            // onPostExecute, so its result never reaches processFinish.
            _asyncTask.cancel(true);
            _asyncTask = null;
        }
        _asyncTask = new TicketsAsyncTask();
        _asyncTask.delegate = this;
        // Argument order must match the params indices read in doInBackground (0 company, 1
        // vehicle, 2 token, 3 start, 4 stop, 5 user, 6 language).
        _asyncTask.execute(
                "" + _preferences.get_comp_id(),
                "" + _preferences.get_auto_id(),
                _preferences.get_access_token(""),
                Utils.dateToString(_dateCrtFrom, "yyyy-MM-dd'T'HH:mm:ss"),
                Utils.dateToString(Utils.endOfDay(_dateCrtTo), "yyyy-MM-dd'T'HH:mm:ss"),
                _preferences.get_user_id(""), // userId
                _myLang
        );
    }

    @Override
    public void processFinish(String output, int index) {
        try {
            // doInBackground returns an empty string for any non-200 reply or exception, so this
            // branch reports every failed request, on top of any toast from onPostExecute.
            if (Utils.isNullOrEmpty(output)) {
                throw new Exception("Null or empty response!");
            } else if (index == INDEX_TASK_GET_TICKETS) {
                _rs = TicheteRS.deserialize(output);
                if (_rs == null) {
                    throw new Exception("Error on deserialize response!");
                } else if (!_rs.succes) {
                    String sMsg = Language.getString(this, R.string.ErrUnexpected) + _rs.getErrors() + _rs.getWarnings();
                    throw new Exception(sMsg);
                } else {
                    // Only a successful reply replaces the adapter's list; after a failure, the
                    // list and _rs keep showing earlier data.
                    _adapter.setListItems(_rs.getResults());
                    _adapter.notifyDataSetChanged();
                }
            }
        } catch (JsonSyntaxException ex) {
            Utils.handleException(ex, getApplicationContext());
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Runs one GET for the tickets list: a progress dialog on the UI thread, the request on a
     * background thread, then the callback to delegate.
     */
    private class TicketsAsyncTask extends AsyncTask<String, Void, String> {
        private ProgressDialog _waitDialog = null;
        /**
         * Set when doInBackground catches an exception; onPostExecute shows _errMessage as a toast
         * when it is set.
         */
        private boolean _errInTask = false;
        private String _errMessage = "";

        public AsyncResponse delegate = null;

        @Override
        protected void onPreExecute() {
            _errInTask = false;
            _errMessage = "";
            // progress dialog
            _waitDialog = new ProgressDialog(TicketsActivity.this);
            _waitDialog.setTitle(Language.getString(TicketsActivity.this, R.string.loading));
            _waitDialog.setMessage(Language.getString(TicketsActivity.this, R.string.pleasewaitt));
            // The dialog can be dismissed by the user; that does not cancel the request.
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            int responseCode = 0;
            String result = "";
            // Any exception below leaves responseCode at 0, and the method then returns "".
            try {
                String companieId = params[0];
                String vehiculId = params[1];
                String token = "Bearer " + params[2];
                String startDate = params[3];
                String stopDate = params[4];
                String userId = params[5];
                String lang = params[6];

                // create URL object
                String strURL = Utils.getURL("tichete");
                // Company, vehicle, user and language are appended raw; only the two date strings
                // are URL-encoded.
                strURL += "?companieId=" + companieId + "&vehiculId=" + vehiculId;
                strURL += "&dataStart=" + URLEncoder.encode(startDate, "UTF-8");
                strURL += "&dataStop=" + URLEncoder.encode(stopDate, "UTF-8");
                strURL += "&userId=" + userId;
                strURL += "&lang=" + lang;
                Log.e("URL", strURL);
                URL url = new URL(strURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // The access token is sent as a Bearer value in the Authorization header.
                urlConnection.setRequestProperty("Authorization", token);

                urlConnection.connect();

                responseCode = urlConnection.getResponseCode();
                // get result
                BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();
                result = sb.toString();
            } catch (MalformedURLException ex) {
                _errInTask = true;
                _errMessage = Language.getString(TicketsActivity.this, R.string.ErrInvalidURL);
                Utils.handleException(ex);
            } catch (IOException ex) {
                _errInTask = true;
                _errMessage = Language.getString(TicketsActivity.this, R.string.ErrInvalidRequest);
                Utils.handleException(ex);
            } catch (Exception ex) {
                _errInTask = true;
                _errMessage = Language.getString(TicketsActivity.this, R.string.ErrUnexpected);
                Utils.handleException(ex);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // Only HTTP 200 returns the body; any other code yields "", which processFinish treats
            // as a failure.
            if (responseCode == HttpURLConnection.HTTP_OK) return result;
            else return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // hide progress indicator here
                if (_waitDialog != null) {
                    if (_waitDialog.isShowing()) {
                        _waitDialog.dismiss();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The toast is shown before the callback, and the callback runs even after an error so
            // processFinish can report the empty result.
            if (_errInTask) {
                Toast.makeText(TicketsActivity.this, _errMessage, Toast.LENGTH_SHORT).show();
            }
            delegate.processFinish(result, INDEX_TASK_GET_TICKETS);
        }
    }
}
