/*
 * Fetches one vehicle's order documents for one day from the routing/comenzidocumente endpoint on
 * a background thread and returns the raw body to a delegate. AsyncTask runs onPreExecute on the
 * UI thread to show a wait dialog, then doInBackground to do the HTTP GET, then onPostExecute on
 * the UI thread to close the dialog, show any error toast and call delegate.processFinish with the
 * body and the call index. Error flags set during the background step are read in onPostExecute.
 * The delegate has to be assigned before execute, because onPostExecute calls it without a null
 * check.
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
import java.net.URLEncoder;
import java.util.Date;

public class DocumentsAsyncTask extends AsyncTask<String, Void, String> {

    /**
     * Must be set before execute; onPostExecute calls it with no null check.
     */
    public AsyncResponse delegate = null;
    private final Context _context;
    /**
     * Passed back unchanged in processFinish so one delegate can tell its requests apart.
     */
    private final int _callIndex;
    private ProgressDialog _waitDialog = null;
    private boolean _errInTask = false;
    private String _errMessage = "";

    public DocumentsAsyncTask(Context ctx, int callIndex) {
        _context = ctx;
        _callIndex = callIndex;
    }

    @Override
    protected void onPreExecute() {
        _errInTask = false;
        _errMessage = "";

        _waitDialog = new ProgressDialog(_context);
        _waitDialog.setTitle(Language.getString(_context, R.string.loading));
        _waitDialog.setMessage(Language.getString(_context, R.string.pleasewaitt));
        // Cancelling the dialog only closes it; the task keeps running and processFinish is still
        // called.
        _waitDialog.setCancelable(true);
        _waitDialog.setIndeterminate(true);
        _waitDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        BufferedReader reader;
        int respCode = 0;
        String result = "";

        try {
            // params order: token, company id, user id, language, vehicle id, date in yyyy-MM-dd.
            String token = "Bearer " + params[0];
            String compId = params[1];
            String userId = params[2];
            String userLang = params[3];
            String autoId = params[4];
            Date dateCrt = Utils.stringToDate(params[5], "yyyy-MM-dd");

            // Both bounds are formatted as yyyy-MM-dd, so any time of day set by getDay or
            // endOfDay is dropped before the query is built.
            String startDate = Utils.dateToString(Utils.getDay(dateCrt), "yyyy-MM-dd");
            String endDate = Utils.dateToString(Utils.endOfDay(dateCrt), "yyyy-MM-dd");

            // Only the two dates are URL-encoded; the ids and language are appended as received.
            String fullUrl = Utils.getURL("routing/comenzidocumente") +
                    "?companieId=" + compId +
                    "&vehiculIdList=" + autoId +
                    "&startDateLivrare=" + URLEncoder.encode(startDate, "UTF-8") +
                    "&endDateLivrare=" + URLEncoder.encode(endDate, "UTF-8") +
                    "&userId=" + userId +
                    "&lang=" + userLang;

            //debug link
            Log.e("uri",fullUrl);

            URL url = new URL(fullUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            // Set headers
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.setRequestProperty("Authorization", token);

            // Send request and get response
            connection.connect();
            // The status is read before getInputStream, which throws IOException on an error
            // status, so the IOException message below still ends with the real code; a failure
            // before any response leaves it at 0.
            respCode = connection.getResponseCode();
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder buffer = new StringBuilder();
            String line;
            // readLine drops the line breaks, so the body is joined without them.
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            reader.close();
            result = buffer.toString();
        } catch (MalformedURLException ex) {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrInvalidURL) + respCode;
            Utils.handleException(ex);
        } catch (IOException ex) {
            _errInTask = true;
            _errMessage = Language.getString( _context, R.string.ErrInvalidRequest) + respCode;
            Utils.handleException(ex);
        } catch (Exception ex) {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrUnexpected) + respCode;
            Utils.handleException(ex);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Any status other than 200 returns "". A 200 whose body failed to read also returns "",
        // because result is only assigned after the whole body is read.
        if (respCode == HttpURLConnection.HTTP_OK) {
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
        } catch (Exception ex) {
            // A failure while dismissing is only printed, so the toast and the delegate call below
            // still happen.
            ex.printStackTrace();
        }

        if (_errInTask) {
            Toast.makeText(_context, _errMessage, Toast.LENGTH_SHORT).show();
        }

        delegate.processFinish(result, _callIndex);
    }
}
