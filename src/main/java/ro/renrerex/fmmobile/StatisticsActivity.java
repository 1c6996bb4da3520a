/*
 * Shows a daily summary screen for one vehicle: for the day held in _dateCrt it requests two JSON
 * replies over HTTP GET, a summary and a scoring, and draws them as needle gauges, split bars and
 * text. onCreate reads the vehicle id, token and language from preferences and sets the day to
 * now. onStart, the arrows, the refresh button and the date picker all go through runAsyncTask,
 * which starts one task per endpoint. Each task returns its body through processFinish with a call
 * index, which deserializes it into _rsSinteza or _rsScoring and then redraws that half of the
 * screen. The two replies may arrive in either order and update separate views.
 */
package ro.renrerex.fmmobile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ro.renrerex.fmmobile.models.Scoring;
import ro.renrerex.fmmobile.models.ScoringRS;
import ro.renrerex.fmmobile.models.Sinteza;
import ro.renrerex.fmmobile.models.SintezaRS;

/**
 * Acts as the AsyncResponse delegate of both inner tasks, so the index passed to processFinish is
 * the only thing that tells a summary reply from a scoring reply.
 */
public class StatisticsActivity extends Activity implements AsyncResponse {

    /**
     * Hold the task in flight for each endpoint so that a new request can cancel the older one;
     * both are null before the first run.
     */
    private StatisticsAsyncTask _asyncTask = null;
    private ScoringAsyncTask _asyncTaskScoring = null;
    /**
     * Indexes the tasks pass back to processFinish; any index other than CALL_INDEX_SINTEZA is
     * parsed as scoring.
     */
    private final int CALL_INDEX_SINTEZA = 0;
    private final int CALL_INDEX_SCORING = 1;
    /**
     * Start as empty replies so the setters always have an object to read; each is overwritten by
     * every deserialize result before its succes flag is checked.
     */
    private SintezaRS _rsSinteza = new SintezaRS();
    private ScoringRS _rsScoring = new ScoringRS();

    /**
     * Language code returned by Language.setDefaultLocale; it picks the label date format and is
     * sent as the lang query parameter.
     */
    private String _myLang = "";
    private String _myToken = "";
    /**
     * Vehicle id from preferences; a value of 0 or below makes hasNumber block every request.
     */
    private int _vehiculId = 0;
    private FMPreferences _preferences;
    /**
     * Day being shown; every navigation method moves it, then relabels, then requests.
     */
    private Date _dateCrt;
    TextView txt_yesterday;
    TextView txt_tomorrow;
    TextView txt_calendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        // Any failure while reading preferences or binding views goes to Utils.handleException,
        // and the activity stays open with whatever was set up before the failure.
        try {
            _preferences = new FMPreferences(this);
            _vehiculId = _preferences.get_auto_id();
            _myToken = _preferences.get_access_token("");
            _myLang = Language.setDefaultLocale(this);

            txt_yesterday = findViewById(R.id.txt_yesterday);
            txt_tomorrow = findViewById(R.id.txt_tomorrow);
            txt_calendar = findViewById(R.id.txt_calendar);

            // The day must be set before setCalendarDate formats it; the first request is made by
            // onStart, not here.
            setDateCurrent();
            setCalendarDate();
            // Both split bars start at an even 50/50 until real data arrives.
            setLayoutWeights(0.5f);
            setLayoutWeightsTime(0.5f);

            ImageView stat_speed_bottom = findViewById(R.id.stat_speed_bottom);
            ImageView stat_speed_bottom_max = findViewById(R.id.stat_speed_bottom_max);
            // Imperial mode swaps only the scale images of both speed gauges; the needles are
            // turned by the same raw values either way.
            if (_preferences.is_um_imperial()) {
                stat_speed_bottom.setImageResource(R.drawable.stat_speed_bottom_imperial);
                stat_speed_bottom_max.setImageResource(R.drawable.stat_speed_bottom_imperial);
            }
        } catch (Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setDateCurrent() {
        _dateCrt = new Date();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, so the captions are rewritten and the data
        // reloaded on every return, not just once.
        setLanguage();
        runAsyncTask();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity first; onBack then opens the menu and closes
        // the rest of the task.
        super.onBackPressed();
        onBack(findViewById(android.R.id.content));
    }

    public void onBack(View v) {

        try {
            // Passes noSplash as the string "1" to MenuActivity; finishAffinity then closes this
            // activity and those below it in the same task.
            Intent in = new Intent(this, MenuActivity.class);
            in.putExtra("noSplash", "1");
            StatisticsActivity.this.startActivity(in);
            finishAffinity();
        } catch (Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }

    private void setCalendarDate() {
        // The middle label shows the chosen day and the arrow labels its neighbours, e.g. with
        // _dateCrt on the 10th they read the 9th and the 11th, all in the language's date format.
        txt_calendar.setText(Utils.dateToString(_dateCrt, Utils.getDateFormat(_myLang)));
        txt_yesterday.setText(Utils.dateToString(Utils.addDays(_dateCrt, -1), Utils.getDateFormat(_myLang)));
        txt_tomorrow.setText(Utils.dateToString(Utils.addDays(_dateCrt, 1), Utils.getDateFormat(_myLang)));
    }

    public void onCalendarLeft(View v) {
        // Steps one day back, relabels, then reloads; no bound is applied in either direction.
        _dateCrt = Utils.addDays(_dateCrt, -1);
        setCalendarDate();
        runAsyncTask();
    }

    public void onCalendarRight(View v) {
        _dateCrt = Utils.addDays(_dateCrt, 1);
        setCalendarDate();
        runAsyncTask();
    }

    @SuppressWarnings("unused")
    public void onShowCalendar(View v) {
        showDatePicker();
    }

    public void onRefresh(View v) {
        // Reloads the same day; runAsyncTask cancels any reply still pending.
        runAsyncTask();
    }

    public void onRoadmap(View v) {
        Intent in = new Intent(this, RoadmapActivity.class);
        // Hands the shown day to RoadmapActivity as a yyyy-MM-dd string under the dateCrt extra.
        in.putExtra("dateCrt", Utils.dateToString(_dateCrt, "yyyy-MM-dd"));
        startActivity(in);
    }

    private void showDatePicker() {
        // The picker opens on _dateCrt; Calendar months are zero-based, which the listener below
        // undoes.
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTime(_dateCrt);

        DatePickerDialog date = new DatePickerDialog(this, datePickerListener, c
                .get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.show();
    }

    private final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            String strYear = String.valueOf(selectedYear);
            // selectedMonth is zero-based, so +1 gives 1..12 for the dd/MM/yyyy pattern; e.g.
            // month 0, day 5 of year Y becomes "5/1/Y".
            String strMonth = String.valueOf(selectedMonth + 1);
            String strDay = String.valueOf(selectedDay);
            String strDate = strDay + "/" + strMonth + "/" + strYear;
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

            try {
                // If parsing fails, _dateCrt, the labels and the data stay as they were.
                _dateCrt = sdf.parse(strDate);
                setCalendarDate();
                runAsyncTask();
            } catch (Exception e) {
                // eat exception
            }
        }
    };

    /**
     * Makes the needle and dial visible again, since setTxtValues hides them when no fuel data
     * came back, then sweeps the needle over 1.5 s.
     */
    private void rotateBitmapAnimateFuel(float fuel) {

        ImageView arrow_comb = findViewById(R.id.stat_arrow_fuel);
        ImageView fuel_img = findViewById(R.id.stat_fuel);

        arrow_comb.setVisibility(View.VISIBLE);
        fuel_img.setVisibility(View.VISIBLE);

        float toDegrees = fuelToDegrees(fuel);
        // The pivot is the horizontal centre and bottom edge of the image, so the needle turns
        // about its base; fill-after keeps it at the end angle.
        RotateAnimation animation = new RotateAnimation(0, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        animation.setDuration(1500);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);

        arrow_comb.startAnimation(animation);
    }

    private void rotateBitmapAnimate(float speed) {

        ImageView image = findViewById(R.id.stat_arrow_speed);
        // The speed value is used directly as degrees, e.g. an average of 60 turns the needle 60
        // degrees; each sweep starts from 0, so every reload replays it.
        RotateAnimation animation = new RotateAnimation(0, speed, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        animation.setDuration(1500);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);

        image.startAnimation(animation);
    }

    private void rotateBitmapAnimateMax(float speed) {

        ImageView image = findViewById(R.id.stat_arrow_speed_max);
        RotateAnimation animation = new RotateAnimation(0, speed, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        // The max-speed needle sweeps over 2.5 s, longer than the average needle's 1.5 s.
        animation.setDuration(2500);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);

        image.startAnimation(animation);
    }

    /**
     * Splits the service bar between two LinearLayout children, e.g. 0.3 gives the left 0.3 and
     * the right 0.7 with labels 30% and 70%; negative input is raised to 0.
     */
    private void setLayoutWeights(float weight) {
        if (weight < 0) weight = 0;
        TextView txt_bar_left = findViewById(R.id.txt_bar_left);
        TextView txt_bar_right = findViewById(R.id.txt_bar_right);
        // The percent is truncated, not rounded, and the right label is 100 minus it so the two
        // always sum to 100; e.g. 0.337 shows 33% and 67%.
        txt_bar_left.setText(((int) (weight * 100)) + "%");
        txt_bar_right.setText((100 - ((int) (weight * 100))) + "%");

        // A label is hidden when its own segment is 15% wide or less; e.g. 0.1 hides the left
        // label and 0.9 hides the right one.
        if (weight <= 0.15f) {
            txt_bar_left.setVisibility(View.GONE);
        } else {
            txt_bar_left.setVisibility(View.VISIBLE);
        }

        if (weight >= 0.85f) {
            txt_bar_right.setVisibility(View.GONE);
        } else {
            txt_bar_right.setVisibility(View.VISIBLE);
        }

        LinearLayout bar_left = findViewById(R.id.lay_bar_left);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bar_left.getLayoutParams();
        LinearLayout bar_right = findViewById(R.id.lay_bar_right);
        LinearLayout.LayoutParams layoutParamsRight = (LinearLayout.LayoutParams) bar_right.getLayoutParams();

        // Weights are relative, so the segments share the parent's space in proportion;
        // setLayoutParams is what makes the new weights take effect.
        layoutParams.weight = weight;
        layoutParamsRight.weight = 1 - weight;

        bar_left.setLayoutParams(layoutParams);
        bar_right.setLayoutParams(layoutParamsRight);
    }

    /**
     * Same split as setLayoutWeights but on the time bar's views; setTxtValues feeds it the
     * in-place share of operating hours.
     */
    private void setLayoutWeightsTime(float weight) {
        if (weight < 0) weight = 0;
        TextView txt_bar_left = findViewById(R.id.txt_bar_left_time);
        TextView txt_bar_right = findViewById(R.id.txt_bar_right_time);
        txt_bar_left.setText(((int) (weight * 100)) + "%");
        txt_bar_right.setText((100 - ((int) (weight * 100))) + "%");

        if (weight <= 0.15f) {
            txt_bar_left.setVisibility(View.GONE);
        } else {
            txt_bar_left.setVisibility(View.VISIBLE);
        }

        if (weight >= 0.85f) {
            txt_bar_right.setVisibility(View.GONE);
        } else {
            txt_bar_right.setVisibility(View.VISIBLE);
        }

        LinearLayout bar_left = findViewById(R.id.lay_bar_left_time);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bar_left.getLayoutParams();
        LinearLayout bar_right = findViewById(R.id.lay_bar_right_time);
        LinearLayout.LayoutParams layoutParamsRight = (LinearLayout.LayoutParams) bar_right.getLayoutParams();

        layoutParams.weight = weight;
        layoutParamsRight.weight = 1 - weight;

        bar_left.setLayoutParams(layoutParams);
        bar_right.setLayoutParams(layoutParamsRight);
    }

    /**
     * Draws the score bar from the first scoring result; with no results a default Scoring stands
     * in, so every field read below still has an object.
     */
    private void setScoringValues() {
        Scoring data = new Scoring();
        if (_rsScoring.results != null && _rsScoring.results.size() > 0) {
            data = _rsScoring.results.get(0);
        }

        LinearLayout lay_scoring = findViewById(R.id.lay_scoring);
        // INVISIBLE hides the section but keeps its space; it applies when there are no results or
        // the status id is 0 or less, and the views below are still filled in.
        if (_rsScoring.results == null || _rsScoring.results.size() <= 0 || data.statusId <= 0) {
            lay_scoring.setVisibility(View.INVISIBLE);
        } else {
            lay_scoring.setVisibility(View.VISIBLE);
        }

        // Bar length comes from the status id through Scoring.getPercentFromStatusId, and the left
        // text is the status description instead of a percent.
        float weight = Scoring.getPercentFromStatusId(data.statusId);

        if (weight < 0) weight = 0;
        TextView txt_bar_left = findViewById(R.id.txt_bar_scoring_left);
        TextView txt_bar_right = findViewById(R.id.txt_bar_scoring_right);

        txt_bar_left.setText(data.statusDescriere);
        txt_bar_right.setText("");

        if (weight <= 0.15f) {
            txt_bar_left.setVisibility(View.GONE);
        } else {
            txt_bar_left.setVisibility(View.VISIBLE);
        }

        if (weight >= 0.85f) {
            txt_bar_right.setVisibility(View.GONE);
        } else {
            txt_bar_right.setVisibility(View.VISIBLE);
        }

        LinearLayout bar_left = findViewById(R.id.lay_bar_scoring_left);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bar_left.getLayoutParams();
        LinearLayout bar_right = findViewById(R.id.lay_bar_scoring_right);
        LinearLayout.LayoutParams layoutParamsRight = (LinearLayout.LayoutParams) bar_right.getLayoutParams();

        layoutParams.weight = weight;
        layoutParamsRight.weight = 1 - weight;

        bar_left.setLayoutParams(layoutParams);
        bar_right.setLayoutParams(layoutParamsRight);

        TextView txt_depasiri = findViewById(R.id.depasiriAccFr);
        // Fills the localized format with the result's three counters in the order depasiri,
        // accelerari, decelerari.
        String str = String.format(Language.getString(this, R.string.dep_acc_fr_format),
                data.depasiri, data.accelerari, data.decelerari);
        txt_depasiri.setText(str);
    }

    /**
     * A US locale keeps the decimal separator a dot whatever the device language, e.g. 3.14159
     * gives 3.14 and 2.5 gives 2.50.
     */
    static String twoDecimals(double d) {
        return String.format(Locale.US, "%.2f", d);
    }

    /**
     * Gate for runAsyncTask: a vehicle id of 0 or below shows a toast and blocks both requests.
     */
    private boolean hasNumber() {
        if (_vehiculId <= 0) {
            Toast.makeText(this, Language.getString(this, R.string.title_enter_car_numver), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Draws the summary from the first result, or from a default Sinteza when the list is null or
     * empty.
     */
    private void setTxtValues() {
        Sinteza data = new Sinteza();
        if (_rsSinteza.results != null && _rsSinteza.results.size() > 0) {
            data = _rsSinteza.results.get(0);
        }

        // The bar treats this value as a 0..1 fraction, e.g. 0.4 shows 40% on the left.
        setLayoutWeights((float) data.getOreInteresServiciuProcent());

        // Zero operating hours would divide by zero, so the time bar goes to 0%; otherwise it is
        // in-place hours over total hours, e.g. 2 of 8 gives 25%.
        if (data.getOreFunctionare() == 0) {
            setLayoutWeightsTime(0.0f);
        } else {
            setLayoutWeightsTime((float) (data.getOreFunctionarePeLoc() / data.getOreFunctionare()));
        }

        rotateBitmapAnimate((float) data.getVitezaMedie());
        rotateBitmapAnimateMax((float) data.getVitezaMax());

        // The fuel gauge shows only when both level and tank capacity are positive; e.g. 30 of 60
        // gives 0.5 and a 60 degree needle.
        if (data.getNivelCombustibil() > 0 && data.getCapacitateRezervor() > 0) {
            float pc = (float) (data.getNivelCombustibil() / data.getCapacitateRezervor());
            rotateBitmapAnimateFuel(pc);
        } else {
            ImageView arrow_comb = findViewById(R.id.stat_arrow_fuel);
            ImageView fuel_img = findViewById(R.id.stat_fuel);

            arrow_comb.setVisibility(View.GONE);
            fuel_img.setVisibility(View.GONE);
        }


        TextView distanta_parcursa = findViewById(R.id.DistantaParcursa);
        TextView ore_functionare = findViewById(R.id.OreFunctionare);
        TextView consumL = findViewById(R.id.ConsumL);
        TextView consumMediuL100Km = findViewById(R.id.ConsumMediuL100Km);
        TextView consumMediuLh = findViewById(R.id.ConsumMediuLh);

        String s_um_dist = Language.getString(this, R.string.um_dist);
        String s_hours = Language.getString(this, R.string.ore);
        // Imperial mode swaps only unit labels; the numbers are shown as the reply gave them.
        if (_preferences.is_um_imperial()) {
            s_um_dist = Language.getString(this, R.string.um_dist_imperial);
        }

        // Distance and hours carry a unit suffix; the three consumption values are bare numbers
        // whose units sit in the captions set below.
        distanta_parcursa.setText(twoDecimals(data.getDistantaKm()) + " " + s_um_dist);
        ore_functionare.setText(twoDecimals(data.getOreFunctionare()) + " " + s_hours);
        consumL.setText(twoDecimals(data.getConsum()));
        consumMediuL100Km.setText(twoDecimals(data.getConsumMediuKm()));
        consumMediuLh.setText(twoDecimals(data.getConsumMediuOra()));

        TextView consumcarb = findViewById(R.id.consumcarb);
        TextView consummediu1 = findViewById(R.id.consummediu1);
        TextView consummediu2 = findViewById(R.id.consummediu2);

        // setLanguage writes the metric captions in onStart before the request, so these imperial
        // captions, applied after each summary load, replace them.
        if (_preferences.is_um_imperial()) {
            consumcarb.setText(Language.getString(this, R.string.consumcarb_imperial));
            consummediu1.setText(Language.getString(this, R.string.consummediu1_imperial));
            consummediu2.setText(Language.getString(this, R.string.consummediu2_imperial));

        }

    }

    /**
     * Puts the localized string sid into the TextView with id rid.
     */
    private void setTextViewLanguage(int rid, int sid) {
        TextView tv = findViewById(rid);
        String s = Language.getString(this, sid);
        tv.setText(s);
    }

    /**
     * Writes every static caption through Language.getString, so a language change shows up on the
     * next onStart.
     */
    private void setLanguage() {
        setTextViewLanguage(R.id.stat_txt_title, R.string.title_txt_4);
        setTextViewLanguage(R.id.traveled, R.string.traveled);
        setTextViewLanguage(R.id.operating, R.string.operating);
        setTextViewLanguage(R.id.consumcarb, R.string.consumcarb);
        setTextViewLanguage(R.id.consummediu1, R.string.consummediu1);
        setTextViewLanguage(R.id.consummediu2, R.string.consummediu2);
        setTextViewLanguage(R.id.txt_refresh, R.string.refresh);
        setTextViewLanguage(R.id.interesserviciu, R.string.interesserviciu);
        setTextViewLanguage(R.id.interespersonal, R.string.interespersonal);

        setTextViewLanguage(R.id.stationare, R.string.stationare);
        setTextViewLanguage(R.id.inmers, R.string.inmers);
    }

    /**
     * Reloads both the summary and the scoring for _dateCrt. With no vehicle id it only shows a
     * toast, and the screen keeps whatever it showed before. Any running task is cancelled first,
     * with its wait dialog dismissed, so a slower reply for a previous date never reaches
     * processFinish through onPostExecute.
     */
    private void runAsyncTask() {

        if (!hasNumber()) {
            return;
        }

        if (_asyncTask != null) {
            _asyncTask._waitDialog.dismiss();
            _asyncTask.cancel(true);
            _asyncTask = null;
        }

        _asyncTask = new StatisticsAsyncTask();
        _asyncTask.delegate = this;
        // The order is fixed by doInBackground: company id, start day, next day, user id, vehicle
        // id, token, language. The window runs from _dateCrt to the following day, both as
        // yyyy-MM-dd.
        _asyncTask.execute(_preferences.get_comp_id() + "",
                Utils.dateToString(_dateCrt, "yyyy-MM-dd"), Utils.dateToString(Utils.addDays(_dateCrt, 1), "yyyy-MM-dd"),
                _preferences.get_user_id(""), _vehiculId + "", _myToken, _myLang);

        if (_asyncTaskScoring != null) {
            _asyncTaskScoring._waitDialog.dismiss();
            _asyncTaskScoring.cancel(true);
            _asyncTaskScoring = null;
        }

        // Started with the same seven arguments, so both replies cover the same day.
        _asyncTaskScoring = new ScoringAsyncTask();
        _asyncTaskScoring.delegate = this;
        _asyncTaskScoring.execute(
                _preferences.get_comp_id() + "", Utils.dateToString(_dateCrt, "yyyy-MM-dd"),
                Utils.dateToString(Utils.addDays(_dateCrt, 1), "yyyy-MM-dd"), _preferences.get_user_id(""),
                _vehiculId + "", _myToken, _myLang);
    }

    /**
     * Fetches the summary JSON off the UI thread with a cancelable wait dialog, then hands the
     * body to delegate on the UI thread.
     */
    private class StatisticsAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Must be set before execute, since onPostExecute calls it without a check.
         */
        public AsyncResponse delegate = null;

        private ProgressDialog _waitDialog = null;

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
         */
        private boolean _errInTask = false;
        private String _errMessage = "";

        @Override
        protected void onPreExecute() {
            _errInTask = false;
            _errMessage = "";

            _waitDialog = new ProgressDialog(StatisticsActivity.this);
            _waitDialog.setTitle(Language.getString(StatisticsActivity.this, R.string.loading));
            _waitDialog.setMessage(Language.getString(StatisticsActivity.this, R.string.pleasewaitt));
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            int responseCode = 0;
            String result = "";
            HttpURLConnection urlConnection = null;

            try {
                String companieId = args[0];
                String dataStart = args[1];
                String dataStop = args[2];
                String userId = args[3];
                String vehiculId = args[4];
                // The stored token goes in a Bearer Authorization header, not in the query.
                String access_token = "Bearer " + args[5];
                String lang = args[6];

                // Only the two dates are URL-encoded; the other parameters are appended as given.
                String uri = Utils.getURL("sinteza") + "?companieId=" + companieId + "&dataStart=" +
                        URLEncoder.encode(dataStart, "UTF-8") + "&dataStop=" + URLEncoder.encode(dataStop, "UTF-8") +
                        "&userId=" + userId + "&" + "vehiculId=" + vehiculId + "&lang=" + lang;
                Log.e("uri0", uri);

                URL url = new URL(uri);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Authorization", access_token);
                urlConnection.connect();
                // For an error status getInputStream throws IOException, so the toast shows
                // ErrInvalidRequest followed by that status, e.g. 401; a failure before any reply
                // leaves 0.
                responseCode = urlConnection.getResponseCode();
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream()));

                // Lines are joined without separators, which JSON parsing does not need.
                StringBuilder sb = new StringBuilder();
                String line = "";
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                result = sb.toString();
            } catch (java.net.MalformedURLException e) {
                _errInTask = true;
                _errMessage = Language.getString(StatisticsActivity.this, R.string.ErrInvalidURL) + responseCode;
                Utils.handleException(e);
            } catch (IOException e) {
                _errInTask = true;
                _errMessage = Language.getString(StatisticsActivity.this, R.string.ErrInvalidRequest) + responseCode;
                Utils.handleException(e);
            } catch (Exception e) {
                _errInTask = true;
                _errMessage = Language.getString(StatisticsActivity.this, R.string.ErrUnexpected) + responseCode;
                Utils.handleException(e);
            } finally {
                // Releases the connection on every path, success or failure.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // Only status 200 passes the body on; anything else becomes an empty string, which
            // processFinish rejects as an empty response.
            if (responseCode == 200) {
                return result;
            } else {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The dialog may already be closed by the user or by runAsyncTask, so it is
                // checked first; a failure here is only printed so delivery still happens.
                if (_waitDialog != null && _waitDialog.isShowing()) {
                    _waitDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The toast does not stop delivery: a failed request still reaches processFinish as an
            // empty string.
            if (_errInTask) {
                Toast.makeText(StatisticsActivity.this, _errMessage, Toast.LENGTH_SHORT).show();
            }

            delegate.processFinish(result, CALL_INDEX_SINTEZA);
        }
    }

    /**
     * Same request flow as StatisticsAsyncTask against the scoring endpoint, reporting under
     * CALL_INDEX_SCORING.
     */
    private class ScoringAsyncTask extends AsyncTask<String, Void, String> {

        public AsyncResponse delegate = null;

        private ProgressDialog _waitDialog = null;

        private boolean _errInTask = false;
        private String _errMessage = "";

        @Override
        protected void onPreExecute() {
            _errInTask = false;
            _errMessage = "";

            _waitDialog = new ProgressDialog(StatisticsActivity.this);
            _waitDialog.setTitle(Language.getString(StatisticsActivity.this, R.string.loading));
            _waitDialog.setMessage(Language.getString(StatisticsActivity.this, R.string.pleasewaitt));
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            int responseCode = 0;
            String result = "";
            HttpURLConnection urlConnection = null;
            try {
                String companieId = args[0];
                String dataStart = args[1];
                String dataStop = args[2];
                String userId = args[3];
                String vehiculId = args[4];
                String access_token = "Bearer " + args[5];
                String lang = args[6];

                String uri = Utils.getURL("scoring") + "?companieId=" + companieId + "&dataStart=" +
                        URLEncoder.encode(dataStart, "UTF-8") + "&dataStop=" + URLEncoder.encode(dataStop, "UTF-8") +
                        "&userId=" + userId + "&" + "vehiculId=" + vehiculId + "&lang=" + lang;

                // Appends the literal scoringFlota=false, built from the boolean by string
                // concatenation.
                uri = uri + "&scoringFlota=" + false;
                Log.e("uri1", uri);

                URL url = new URL(uri);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Authorization", access_token);
                urlConnection.connect();
                responseCode = urlConnection.getResponseCode();
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream()));

                StringBuilder sb = new StringBuilder();
                String line = "";
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                result = sb.toString();
            } catch (java.net.MalformedURLException e) {
                _errInTask = true;
                _errMessage = Language.getString(StatisticsActivity.this, R.string.ErrInvalidURL) + responseCode;
                Utils.handleException(e);
            } catch (IOException e) {
                _errInTask = true;
                _errMessage = Language.getString(StatisticsActivity.this, R.string.ErrInvalidRequest) + responseCode;
                Utils.handleException(e);
            } catch (Exception e) {
                _errInTask = true;
                _errMessage = Language.getString(StatisticsActivity.this, R.string.ErrUnexpected) + responseCode;
                Utils.handleException(e);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // As in the summary task, any status other than 200 yields an empty string.
            if (responseCode == 200) {
                return result;
            } else {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (_waitDialog != null && _waitDialog.isShowing()) {
                    _waitDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (_errInTask) {
                Toast.makeText(StatisticsActivity.this, _errMessage, Toast.LENGTH_SHORT).show();
            }

            // This index makes processFinish parse the body as a ScoringRS and redraw only the
            // score section.
            delegate.processFinish(result, CALL_INDEX_SCORING);
        }
    }

    /**
     * Parses one reply and redraws its half of the screen. An empty body, a null parse, succes
     * false and bad JSON all end in the catch blocks and go to Utils.handleException, leaving the
     * views as they were drawn before.
     */
    @Override
    public void processFinish(String response, int callTaskIndex) {
        try {
            if (Utils.isNullOrEmpty(response)) {
                throw new Exception("Null or empty response!");
            }

            if (callTaskIndex == CALL_INDEX_SINTEZA) {
                _rsSinteza = SintezaRS.deserialize(response);
                if (_rsSinteza == null) {
                    throw new Exception("Error on deserialize response!");
                }
                // With succes false the message is ErrUnexpected followed by the server's errors
                // and then its warnings.
                if (!_rsSinteza.succes) {
                    String errBody = Language.getString(this, R.string.ErrUnexpected);
                    errBody += _rsSinteza.getErrors();
                    errBody += _rsSinteza.getWarnings();
                    throw new Exception(errBody);
                }

                setTxtValues();
            } else {
                _rsScoring = ScoringRS.deserialize(response);
                if (_rsScoring == null) {
                    throw new Exception("Error on deserialize response!");
                }
                if (!_rsScoring.succes) {
                    String errBody = Language.getString(this, R.string.ErrUnexpected);
                    errBody += _rsScoring.getErrors();
                    errBody += _rsScoring.getWarnings();
                    throw new Exception(errBody);
                }

                setScoringValues();
            }
        } catch (JsonSyntaxException jse) {
            Utils.handleException(jse, getApplicationContext());
        } catch (Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }

    // Maps a fuel level fraction (0..1) to the gauge needle angle
    static public float fuelToDegrees(float pc) {
        // Linear mapping, e.g. a full tank at 1.0 gives 120 degrees and a quarter gives 30.
        return 120 * pc;
    }
}
