/*
 * Shows the road sheets for the configured vehicle on one selected day in a swipeable list. Each
 * row has an Edit action that opens RoadmapDetailsActivity with that sheet. Date navigation works
 * as in the other screens: step one day back or forward, or pick a day, then redraw the labels and
 * reload. The inner RoadmapAsyncTask does the GET request off the UI thread and shows a progress
 * dialog while it runs. It then always calls back into processFinish, which checks the response
 * and swaps the adapter's items.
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
import android.view.ViewGroup;
import android.widget.DatePicker;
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
import java.util.Locale;
import java.util.TimeZone;

import ro.renrerex.fmmobile.models.FoaieParcurs;
import ro.renrerex.fmmobile.models.FoaieParcursRS;

public class RoadmapActivity extends MenuBaseActivity implements AsyncResponse {
    /**
     * Intent extra key under which onEdit sends the selected sheet to the details screen.
     */
    public static final String EXTRA_FOAIE_PARCURS = "foaie parcurs";
    private RoadmapAdapter _adapter;
    private TextView txt_yesterday;
    private TextView txt_calendar;
    private TextView txt_tomorrow;

    private String _myToken = "";
    /**
     * Read once in onCreate, so a vehicle change in preferences takes effect only when this screen
     * is recreated.
     */
    private int _vehiculId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roadmap);
        try {
            _preferences = new FMPreferences(this);
            _vehiculId = _preferences.get_auto_id();
            _myToken = _preferences.get_access_token("");
            _myLang = Language.setDefaultLocale(this);
            Intent intentFromMainActivity = getIntent();
            String dateCrt = intentFromMainActivity.getStringExtra("dateCrt");
            // The caller must send the date as yyyy-MM-dd.
            _dateCrt = Utils.stringToDate(dateCrt, "yyyy-MM-dd");

            txt_yesterday = findViewById(R.id.txt_yesterday);
            txt_tomorrow = findViewById(R.id.txt_tomorrow);
            txt_calendar = findViewById(R.id.txt_calendar);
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
            View rootView = findViewById(android.R.id.content);
            onBack(rootView);
        } catch(Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }

    public void onBack(View view) {
        finish();
    }

    // On resume refresh
    @Override public void onResume() {
        super.onResume();
        // onResume also follows onCreate, so the first start triggers a load here too; returning
        // from the details screen reloads the day as well.
        runAsyncTask();
    }

    public void onRefresh(View view) {
        runAsyncTask();
    }

    private void setupListView() {
        FoaieParcursRS foiList = new FoaieParcursRS();

        // The adapter starts with the `results` of a fresh, empty response object and gets real
        // rows only through setListItems in processFinish.
        _adapter = new RoadmapAdapter(this, foiList.results, _preferences);

        SwipeMenuListView listMain = findViewById(R.id.listRoadMaps);
        listMain.setAdapter(_adapter);

        ViewGroup headerList = (ViewGroup) getLayoutInflater().inflate(R.layout.roadmap_list_header , listMain, false);
        listMain.addHeaderView(headerList);

        listMain.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Create different menus depending on the view type
                switch (menu.getViewType()) {
                    // Only rows of view type 0 get the Edit action; other view types get an empty
                    // swipe menu.
                    case 0:
                        // Create "Edit" item
                        SwipeMenuItem editItem = new SwipeMenuItem(
                                getApplicationContext());
                        // Set item background
                        editItem.setBackground(R.color.colorBgNotifications);
                        // Set item width
                        editItem.setWidth(200);
                        // Set item title
                        editItem.setTitle(Language.getString(RoadmapActivity.this, R.string.edit));
                        // Set item title fontsize
                        editItem.setTitleSize(12);
                        // Set item title font color
                        editItem.setTitleColor(Color.WHITE);
                        // Set item icon
                        editItem.setIcon(R.drawable.ic_action_edit);

                        // Add menu item
                        menu.addMenuItem(editItem);
                        break;
                }
            }
        });

        // set SwipeMenuListener
        listMain.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The sheet is taken from the adapter at the swiped position, and index 0 is the
                // only menu item, which is Edit.
                FoaieParcurs item = _adapter.getItem(position);
                switch (index) {
                    case 0:
                        onEdit(item);
                        break;
                }
                return false;
            }
        });
    }

    private void onEdit(FoaieParcurs item) {
        try {
            Intent intent = new Intent(this, RoadmapDetailsActivity.class);
            // putExtra only accepts the item if FoaieParcurs is Serializable or Parcelable, so
            // that type must stay one of them.
            intent.putExtra(RoadmapActivity.EXTRA_FOAIE_PARCURS, item);
            startActivity(intent);
        } catch(Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }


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
            String month = String.valueOf(selectedMonth + 1);
            // The month is converted from DatePicker's zero-based index; day 5 with month index 0
            // becomes "5/1/" plus the year, which parses with dd/MM/yyyy.
            String date = String.valueOf(selectedDay) + "/" + month + "/" + year;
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
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        // Calendar.MONTH is zero-based, the same as the dialog's month argument.
        c.setTime(_dateCrt);
        DatePickerDialog dpd = new DatePickerDialog(this, datePickerListener, c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        dpd.show();
    }

    private void runAsyncTask() {
        // Do nothing if not has USER PREFERENCES configuration
        if ( !hasNumber() )
            return;

        RoadmapAsyncTask asyncTask = new RoadmapAsyncTask();
        asyncTask.delegate = this;
        // Order must match the indices read in doInBackground: 0 token, 1 company id, 2 language,
        // 3 vehicle id, 4 date as yyyy-MM-dd, 5 user id.
        asyncTask.execute(_myToken, _preferences.get_comp_id() + "",
                _myLang,
                _vehiculId + "",
                Utils.dateToString(_dateCrt, "yyyy-MM-dd"),
                _preferences.get_user_id("") );
    }

    @Override
    public void processFinish(String output, int asyncId) {
        try {
            if ( Utils.isNullOrEmpty(output) )
                throw new Exception("Null or empty response!");

            FoaieParcursRS initList = FoaieParcursRS.deserialize(output);
            if ( initList == null )
                throw new Exception("Error on deserialize response!");

            if ( !initList.succes ) {
                String errMsgText = Language.getString(this, R.string.ErrUnexpected) + initList.getErrors() + initList.getWarnings();
                throw new Exception(errMsgText);
            }

            _adapter.setListItems(initList.results);
            _adapter.notifyDataSetChanged();
        } catch (JsonSyntaxException e) {
            Utils.handleException(e, getApplicationContext());
        } catch (Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }

    /**
     * One instance is created for each load, because an AsyncTask can be executed only once; it
     * reports through `delegate` with async id 0.
     */
    private class RoadmapAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Must be set before execute, because onPostExecute calls it without a null check.
         */
        public AsyncResponse delegate = null;

        private ProgressDialog _waitDialog = null;
        private boolean _errInTask = false;
        private String _errMessage = "";

        @Override
        protected void onPreExecute() {
            // Clears any error state before a run, since onPostExecute decides whether to show a
            // toast from these two fields.
            _errInTask = false;
            _errMessage = "";

            _waitDialog = new ProgressDialog(RoadmapActivity.this);
            _waitDialog.setTitle(Language.getString(RoadmapActivity.this, R.string.loading));
            _waitDialog.setMessage(Language.getString(RoadmapActivity.this, R.string.pleasewaitt));
            // The user can dismiss the dialog, but the request keeps running and still calls back
            // when it ends.
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String foiParcurs = "";
            // Stays 0 if the failure happens before a status code is read, so the error text then
            // ends in 0.
            int result = 0;
            HttpURLConnection urlConnection = null;

            try {
                String token = "Bearer " + params[0];
                String compId = params[1];
                String lang = params[2];
                String vehiculId = params[3];
                String dataFiltru = params[4];
                String userId = params[5];

                // Only the date is URL-encoded; the ids and language are appended as they are.
                String uri = Utils.getURL("foaieparcurs")
                        + "?companieId=" + compId
                        + "&vehiculId=" + vehiculId
                        + "&dataFiltru=" + URLEncoder.encode(dataFiltru, "UTF-8")
                        + "&userId=" + userId
                        + "&lang=" + lang;
                // Logs the full request URI, including the user and company ids, at error level.
                Log.e("uri", uri);
                URL url = new URL(uri);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Authorization", token);

                urlConnection.connect();

                result = urlConnection.getResponseCode();

                // For error status codes, HttpURLConnection throws IOException here, so a 404, for
                // example, ends in the IOException branch with the message ending in 404.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    buffer.append(line);
                reader.close();

                foiParcurs = buffer.toString();
            } catch (MalformedURLException e) {
                _errInTask = true;
                _errMessage = Language.getString(RoadmapActivity.this, R.string.ErrInvalidURL) + result;
                Utils.handleException(e);
            } catch (IOException e) {
                _errInTask = true;
                _errMessage = Language.getString(RoadmapActivity.this, R.string.ErrInvalidRequest) + result;
                Utils.handleException(e);
            } catch (Exception e) {
                _errInTask = true;
                _errMessage = Language.getString(RoadmapActivity.this, R.string.ErrUnexpected) + result;
                Utils.handleException(e);
            } finally {
                // Disconnects on both success and failure paths.
                if ( urlConnection != null )
                    urlConnection.disconnect();
            }

            // A body read with any status other than 200 is discarded, so processFinish receives
            // an empty string and reports it as an empty response.
            if ( result == HttpURLConnection.HTTP_OK )
                return foiParcurs;
            else
                return "";
        }

        @Override
        protected void onPostExecute(String output) {
            try {
                // Guarded because dismissing can throw if the activity's window is already gone by
                // the time the task ends.
                if ( _waitDialog != null && _waitDialog.isShowing() )
                    _waitDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Transport errors are shown here as a short toast, separately from the error handling
            // in processFinish.
            if ( _errInTask )
                Toast.makeText(RoadmapActivity.this, _errMessage, Toast.LENGTH_SHORT).show();

            // Called even after an error, so the delegate always learns that the load finished,
            // and an empty output goes through its null-or-empty path.
            delegate.processFinish(output, 0);
        }
    }
}
