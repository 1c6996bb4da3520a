/*
 * Lets the user pick an hour range for one stop on a given day and sends it to the server.
 * onCreate builds a grid of the day's hourly slots from the intent extras and passes on any range
 * given there. onSaveInterval reads the selection back from HoursArrayAdapter, and runAsyncTask
 * launches HoursAsyncTask to call the updateinterval endpoint off the UI thread. The task reports
 * back through processFinish, which opens RouteActivity for the same date when the reply succeeds.
 * The adapter's list is the shared state: button clicks flip flags on its items, and the save
 * reads those flags.
 */
package ro.renrerex.fmmobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import ro.renrerex.fmmobile.models.IntervalOrar;
import ro.renrerex.fmmobile.models.SearchRS;

public class HoursActivity extends RouteBaseActivity implements AsyncResponse {

    /**
     * The request in flight, if any. A cancelled AsyncTask does not get onPostExecute, so a
     * request replaced by a newer save never reaches processFinish.
     */
    private HoursAsyncTask _asyncTask = null;
    /**
     * Stop id from the punctDeAtinsID extra, or 0 when the extra is missing; it is sent as the
     * first task parameter.
     */
    private long _taskID;
    private HoursArrayAdapter _adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hours);

        try {
            this._taskID = getIntent().getLongExtra("punctDeAtinsID", 0);
            String dateCrt = getIntent().getStringExtra("dateCrt");
            // Defaults to today and is replaced only when a non-empty dateCrt extra is given,
            // which is parsed as yyyy-MM-dd.
            this._dateCrt = new Date();
            if (!Utils.isNullOrEmpty(dateCrt))
                this._dateCrt = Utils.stringToDate(dateCrt, "yyyy-MM-dd");

            String oraMin = getIntent().getStringExtra("oraMin");
            String oraMax = getIntent().getStringExtra("oraMax");

            // A preselected range is built only when both oraMin and oraMax are non-empty;
            // otherwise null is passed to getIntervaleOrareZi.
            IntervalOrar perioadaSelectata = null;
            if (!Utils.isNullOrEmpty(oraMin) && !Utils.isNullOrEmpty(oraMax))
                perioadaSelectata = new IntervalOrar(oraMin, oraMax);

            //lista cu intervalele orare ale zilei
            List<IntervalOrar> _hours = IntervalOrar.getIntervaleOrareZi(0, 24, perioadaSelectata);
            // The adapter keeps this list itself, so the selection flags its buttons set are the
            // ones onSaveInterval later reads.
            _adapter = new HoursArrayAdapter(this, _hours);

            ListView lv = findViewById(R.id.listHours);
            lv.setAdapter(_adapter);

        } catch (Exception ex) {
            // Any exception during setup goes to Utils.handleException instead of ending the
            // activity, and the setup steps after the failing one are skipped.
            Utils.handleException(ex, getApplicationContext());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public void onBack(View v)
    {
        finish();
    }

    /**
     * Save handler. With no slot selected it still sends a request, using 00:00 for both ends.
     */
    public void onSaveInterval(View v)
    {
        IntervalOrar interval = _adapter.getIntervalSelectat();

        if (interval != null)
            runAsyncTask(interval.getOraMinText(), interval.getOraMaxText());
        else
            runAsyncTask("00:00", "00:00");
    }

    /**
     * The old task is cancelled before the new one is created. doInBackground reads the parameters
     * by position, so their order here must match the indexes it uses.
     */
    private void runAsyncTask(String oraMin, String oraMax)
    {
        if (this._asyncTask != null) {
            this._asyncTask.cancel(true);
            this._asyncTask = null;
        }

        //porneste asyntask in fundal
        this._asyncTask = new HoursAsyncTask();
        this._asyncTask.delegate = this;
        this._asyncTask.execute(_taskID + "", oraMin, oraMax, _myToken, _myLang, _preferences.get_user_id(""),
                _preferences.get_comp_id() + "");
    }

    @Override
    protected void runAsyncTaskSarcini() {

    }

    @Override
    public void processFinish(String result, int processID)
    {
        try {
            if (Utils.isNullOrEmpty(result))
                throw new Exception("Null or empty response!");

            //analizeaza response
            SearchRS jsonRes = SearchRS.deserialize(result);
            if (jsonRes == null)
                throw new Exception("Error on deserialize response!");

            // A reply that parses but has succes false is turned into an error that carries the
            // server's errors and warnings.
            if (!jsonRes.succes)
                throw new Exception(Language.getString(this, R.string.ErrUnexpected) + jsonRes.getErrors() + jsonRes.getWarnings());

            Log.e("success", "OK");

            //faci refresh la pagina sarcini
            Intent intent = new Intent(this, RouteActivity.class);
            // The date goes back in the same yyyy-MM-dd form that onCreate reads, so the route
            // screen reopens on that day.
            intent.putExtra("dateCrt", Utils.dateToString(_dateCrt, "yyyy-MM-dd"));
            this.startActivity(intent);

        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Trimite in fundal intervalul orar selectat catre server
     */
    private class HoursAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Must be set before execute, as runAsyncTask does, because onPostExecute calls it without
         * a null check.
         */
        public AsyncResponse delegate = null;
        private ProgressDialog _waitDialog = null;
        /**
         * Set only in doInBackground's catch blocks and read in onPostExecute; AsyncTask publishes
         * background results to onPostExecute, so no locking is used.
         */
        private boolean _errInTask = false;
        private String _errMessage = "";

        @Override
        protected void onPreExecute()
        {
            _errInTask = false;
            _errMessage = "";
            _waitDialog = new ProgressDialog(HoursActivity.this);
            _waitDialog.setTitle(Language.getString(HoursActivity.this, R.string.loading));
            _waitDialog.setMessage(Language.getString(HoursActivity.this, R.string.pleasewaitt));
            // The user can dismiss the dialog, but that does not cancel the request.
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;
            int status = 0;
            try {
                String punctDeAtinsId = params[0];
                String oraMin = params[1];
                String oraMax = params[2];
                // The token is sent as a Bearer Authorization header, not in the query string.
                String token = "Bearer " + params[3];
                String userId = params[5];
                String companieId = params[6];

                // The times are URL-encoded because they contain ':' (08:00 becomes 08%3A00); the
                // ids are appended as they are.
                String urlStr = Utils.getURL("sarcini/updateinterval") + "?punctDeAtinsId=" + punctDeAtinsId + "&oraMin=" + URLEncoder.encode(oraMin, "UTF-8") +
                        "&oraMax=" + URLEncoder.encode(oraMax, "UTF-8") +
                        "&userId=" + userId + "&companieId=" + companieId;

                Log.e("uri", urlStr);

                URL url = new URL(urlStr);

                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                connection.setRequestProperty("Authorization", token);

                connection.connect();

                //get status code, 200 is ok
                status = connection.getResponseCode();

                //get response in a StringBuilder
                BufferedReader sbStream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // Lines are joined without separators, so line breaks in the body are dropped.
                StringBuilder responseSb = new StringBuilder();
                String resLine;
                while ((resLine = sbStream.readLine()) != null) {
                    responseSb.append(resLine);
                }

                //close reader
                sbStream.close();

                String response = responseSb.toString();

                // A body read with any status other than 200 is thrown away and reported as an
                // empty result.
                if (status == HttpURLConnection.HTTP_OK)
                    return response;
                else
                    return "";
            }
            catch (MalformedURLException urlex) {
                this._errInTask = true;
                // status is still 0 here, because the URL is parsed before any connection is made.
                this._errMessage = Language.getString(HoursActivity.this, R.string.ErrInvalidURL) + status;
                Utils.handleException(urlex);
            } catch (IOException ioex) {
                this._errInTask = true;
                // HttpURLConnection.getInputStream throws for error statuses of 400 and above, so
                // those replies land here, with the status code already read and appended to the
                // message.
                this._errMessage = Language.getString(HoursActivity.this, R.string.ErrInvalidRequest) + status;
                Utils.handleException(ioex);
            } catch (Exception ex) {
                this._errInTask = true;
                this._errMessage = Language.getString(HoursActivity.this, R.string.ErrUnexpected) + status;
                Utils.handleException(ex);
            } finally {
                // Runs on every path, including the early return of the response.
                if (connection != null)
                    connection.disconnect();
            }

            // Reached only after one of the catch blocks.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Guarded and wrapped because dismiss can throw if the dialog's window is no
                // longer attached when the task ends.
                if (this._waitDialog != null && this._waitDialog.isShowing())
                    this._waitDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The toast shows the task's own error text, and processFinish then reports the empty
            // result through Utils.handleException as well.
            if (this._errInTask) {
                Toast.makeText(HoursActivity.this, this._errMessage, Toast.LENGTH_SHORT).show();
            }

            // Called even after an error, with an empty string in that case.
            delegate.processFinish(result, 1);
        }
    }
}
