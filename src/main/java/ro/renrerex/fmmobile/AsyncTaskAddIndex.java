/*
 * Sends one index reading for a vehicle to the server as an authenticated GET request and passes
 * the response body to a delegate. The Android AsyncTask lifecycle drives it: onPreExecute shows a
 * progress dialog on the UI thread, doInBackground builds the query from nine string parameters
 * and reads the reply, and onPostExecute closes the dialog, shows any error as a toast and calls
 * the delegate. Failures are not thrown; they are recorded in _errInTask and _errMessage for
 * onPostExecute to report.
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

public class AsyncTaskAddIndex extends AsyncTask<String, Void, String> {
    private ProgressDialog _waitDialog = null;
    private final Context _context;
    /**
     * Returned unchanged to processFinish so one delegate can tell which request has finished.
     */
    private final int _callIndex;
    /**
     * Written on the background thread and read in onPostExecute.
     */
    private boolean _errInTask = false;
    private String _errMessage = "";
    public AsyncResponse delegate = null;

    public static int OPERATIE_ADD_INDEX_ODOMETRU = 0;
    public static int OPERATIE_ADD_INDEX_TIMP_FUNCTIONARE = 1;

    // instantiez un obiect din clasa
    public AsyncTaskAddIndex(Context app, int callIndex){
        super();
        _context = app;
        _callIndex = callIndex;
    }

    @Override
    protected void onPreExecute() {
        // Cleared before the background run so onPostExecute reports only failures from this run.
        _errInTask = false;
        _errMessage = "";

        // incarc Dialogul :
        _waitDialog = new ProgressDialog(_context);
        _waitDialog.setTitle(Language.getString(_context, R.string.loading));
        _waitDialog.setMessage(Language.getString(_context, R.string.pleasewaitt));
        // The user can dismiss the dialog with back, but nothing here cancels the task, so it
        // still runs to the end.
        _waitDialog.setCancelable(true);
        _waitDialog.setIndeterminate(true);
        _waitDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        URL connectURL;
        HttpURLConnection urlConnection = null;
        String responseString = "";
        int httpResponse = 0;
        try {
            // Expected order is operatie, companieId, vehiculId, data, index, token, userId, lang,
            // skipValidare; fewer than nine values throws ArrayIndexOutOfBoundsException, which
            // the generic catch reports as ErrUnexpected.
            final String operatie = params[0];
            final String companieId = params[1];
            final String vehiculId = params[2];
            final String data = params[3];
            // A decimal comma becomes a point, e.g. "1234,5" becomes "1234.5" before it is
            // encoded.
            final String index = params[4].replace(",", ".");
            final String token = "Bearer " + params[5];
            final String userId = params[6];
            final String lang = params[7];
            final String skipValidare = params[8];


            // Only data and index are URL-encoded; skipValidare "0" gives false and any other
            // value, such as "1", gives true.
            String urlString = Utils.getURL("vehicule/addindex") +
                    "?operatie=" + operatie +
                    "&companieId=" + companieId +
                    "&vehiculId=" + vehiculId +
                    "&data=" + URLEncoder.encode(data, "UTF-8") +
                    "&index=" + URLEncoder.encode(index, "UTF-8") +
                    "&userId=" + userId +
                    "&lang=" + lang +
                    "&skipValidare=" + (skipValidare.equals("0") ? "false" : "true")
                    ;
            Log.e("uri", urlString);
            connectURL = new URL(urlString);
            urlConnection = (HttpURLConnection) connectURL.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type",
                    "application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Authorization", token);
            urlConnection.connect();
            // For an error status, getInputStream below throws IOException, so the body is not
            // read and ErrInvalidRequest is set.
            httpResponse = urlConnection.getResponseCode();

            // citesc raspunsul ...
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            // Lines are joined with no separators.
            responseString = sb.toString();
        } catch (MalformedURLException e) {
            this._errInTask = true;
            this._errMessage = Language.getString(_context, R.string.ErrInvalidURL);
            Utils.handleException(e);
        } catch (IOException e) {
            this._errInTask = true;
            this._errMessage = Language.getString(_context, R.string.ErrInvalidRequest);
            Utils.handleException(e);
        } catch (Exception err) {
            this._errInTask = true;
            this._errMessage = Language.getString(_context, R.string.ErrUnexpected);
            Utils.handleException(err);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // returnez raspunsul in cazul in care codul este 200 (SUCCESS)
        if (httpResponse == HttpURLConnection.HTTP_OK) {
            return responseString;
        } else {
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // The dialog may already be gone if the user dismissed it.
            if ((_waitDialog != null) && (_waitDialog.isShowing()))
                _waitDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (_errInTask)
            Toast.makeText(_context, _errMessage, Toast.LENGTH_SHORT).show();

        // dau raspunsul (care poate fi si gol) catre delegate
        delegate.processFinish(result, _callIndex);
    }


}
