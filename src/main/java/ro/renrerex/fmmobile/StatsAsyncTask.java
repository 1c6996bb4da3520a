/*
 * Fetches the status list from the server on a background thread and hands the raw response text
 * to a delegate. onPreExecute shows a cancelable wait dialog. doInBackground builds a GET URL from
 * four parameters, sends it with a bearer token and reads the body. onPostExecute closes the
 * dialog, shows any error as a toast and calls processFinish with the result and the call index.
 * The result is an empty string for any failure or any response code other than 200.
 */
package ro.renrerex.fmmobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class StatsAsyncTask extends AsyncTask<String, Void, String> {

    /**
     * Must be set before execute(); onPostExecute calls it without a null check.
     */
    public AsyncResponse delegate = null;
    /**
     * Passed back to processFinish so one receiver can tell its calls apart.
     */
    private final int _callIndex;
    private final Context _context;
    private ProgressDialog _waitDialog = null;
    /**
     * Written on the background thread and read in onPostExecute; onPreExecute resets both error
     * fields for each run.
     */
    private boolean _errInTask = false;
    private String _errMessage = "";

    public StatsAsyncTask(Context context, int statCallIndex) {
        _context = context;
        _callIndex = statCallIndex;
    }

    @Override
    protected void onPreExecute() {
        _errInTask = false;
        _errMessage = "";
        _waitDialog = new ProgressDialog(_context);
        _waitDialog.setTitle(Language.getString(_context, R.string.loading));
        _waitDialog.setMessage(Language.getString(_context, R.string.pleasewaitt));
        // Cancelling the dialog only closes it; the task keeps running.
        _waitDialog.setCancelable(true);
        _waitDialog.setIndeterminate(true);
        _waitDialog.show();
    }

    @Override
    protected String doInBackground(String... urlParams) {
        String jsonResult = "";
        int responseCode = 0;
        HttpURLConnection httpConn = null;

        try {
            // Parameters are expected in order: company id, token, language, user id; fewer than
            // four ends up in the generic catch.
            String companieID = urlParams[0];
            String accessToken = "Bearer " + urlParams[1];
            String lang = urlParams[2];
            String userID = urlParams[3];
            String dataUrl = Utils.getURL("sarcini/statusuri") + "?companieId=" + companieID +
                    "&lang=" + lang + "&userId=" + userID;
            // Status filtering is always requested as false.
            dataUrl += "&filtrareStatusuri=false";
            Log.e("uri", dataUrl);

            URL url = new URL(dataUrl);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod("GET");
            httpConn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            httpConn.setRequestProperty("Authorization", accessToken);
            httpConn.connect();
            // HttpURLConnection's getInputStream throws IOException for error response codes, so
            // those land in the IOException branch with the real code appended.
            responseCode = httpConn.getResponseCode();

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    httpConn.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line = null;
            // Lines are joined without separators, which drops the line breaks in the body.
            while ((line = reader.readLine()) != null)
                builder.append(line);
            reader.close();
            jsonResult = builder.toString();
        } catch (MalformedURLException mex) {
            _errInTask = true;
            // responseCode is still 0 when the failure happens before a response arrives.
            _errMessage = Language.getString(_context, R.string.ErrInvalidURL) + responseCode;
            Utils.handleException(mex);
            jsonResult = "";
        } catch (IOException ioex) {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrInvalidRequest) + responseCode;
            Utils.handleException(ioex);
            jsonResult = "";
        } catch (Exception ex) {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrUnexpected) + responseCode;
            Utils.handleException(ex);
            jsonResult = "";
        } finally {
            if (httpConn != null)
                httpConn.disconnect();
        }
        // Only 200 passes the body through, so any other code returns an empty string even when a
        // body was read.
        if (responseCode == HttpURLConnection.HTTP_OK)
            return jsonResult;
        else
            return "";
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // Dismissal is wrapped so a failure there does not stop the toast or the delegate
            // call.
            if (_waitDialog != null && _waitDialog.isShowing())
                _waitDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (_errInTask)
            Toast.makeText(_context, _errMessage, Toast.LENGTH_SHORT).show();
        delegate.processFinish(result, _callIndex);
    }

}
