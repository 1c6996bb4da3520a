/*
 * Fetches location data for a company, user and vehicle from the server's "localizari" endpoint
 * with a bearer token, off the UI thread. onPreExecute shows a cancellable wait dialog unless the
 * task is silent, and doInBackground returns the response body only for HTTP 200 and an empty
 * string otherwise. onPostExecute closes the dialog, shows a toast for a recorded error and passes
 * the result with the call index to the delegate. _errInTask and _errMessage carry a failure from
 * the background thread to the UI thread.
 */
package ro.renrerex.fmmobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LocationsAsyncTask extends AsyncTask<String, Void, String> {
    /**
     * Must be set before execute, because onPostExecute calls it without a null check.
     */
    public AsyncResponse delegate = null;//Call back interface

    private ProgressDialog _waitDialog = null;
    /**
     * Handed back unchanged to the delegate so one receiver can tell several calls apart.
     */
    private final int _callIndex;
    private final Context _context;
    private boolean _errInTask = false;
    private final boolean _silent;
    private String _errMessage = "";

    public LocationsAsyncTask(Context context, int callIndex) {
        super();
        _context = context;
        _callIndex = callIndex;
        _silent = false;
    }

    public LocationsAsyncTask(Context context, int callIndex, boolean silent) {
        super();
        _context = context;
        _callIndex = callIndex;
        _silent = silent;
    }

    @Override
    protected void onPreExecute() {
        _errInTask = false;
        _errMessage= "";
        // No dialog is shown with a null context or in silent mode.
        if (_context != null && !_silent) {
            _waitDialog = new ProgressDialog(_context);
            _waitDialog.setTitle(Language.getString(_context, R.string.loading));
            _waitDialog.setMessage(Language.getString(_context, R.string.pleasewaitt));
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... params) {

        URL url;
        HttpURLConnection urlConnection = null;
        InputStream in;
        int respCode = 0;
        String result = "";

        try {
            // Parameter order: company id, user id, token, language, vehicle id.
            String compID = params[0];
            String userID = params[1];
            String token = params[2];
            String lang = params[3];
            String vehiculID = params[4];
            String serverURL = Utils.getURL("localizari");

            token = "Bearer " + token;
            serverURL += "?companieId=" + compID + "&userId=" + userID + "&lang=" + lang + "&vehiculId=" + vehiculID;
            Log.e("URL", serverURL);
            url = new URL(serverURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Authorization", token);
            urlConnection.connect();

            // 200 OK
            // 400 bad request
            // 401 - unauthorized
            respCode = urlConnection.getResponseCode();

            in = urlConnection.getInputStream();
            BufferedReader bin = new BufferedReader(new InputStreamReader(
                    in));
            String inputLine;
            StringBuilder str = new StringBuilder();

            // readLine drops the line breaks, so the body is joined into one string without them.
            while ((inputLine = bin.readLine()) != null) {
                str.append(inputLine);
            }
            bin.close();
            result = str.toString();

        } catch (MalformedURLException ex) {
            // MalformedURLException is caught before IOException because it is a subclass of it;
            // each case stores its own message for the toast.
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrInvalidURL) ;
            Utils.handleException(ex);

        } catch (IOException ex) {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrInvalidRequest);
            Utils.handleException(ex);
        } catch (Exception ex) {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrUnexpected);
            Utils.handleException(ex);
        } finally {
            // Disconnect runs after success and failure alike.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }


        // Any other code, or a code of 0 left by an exception, gives an empty string even if some
        // body was read.
        if (respCode == HttpURLConnection.HTTP_OK) {
            // return the JSON String Response
            return result;
        }

        // nu s-a putut executa requestul
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // close the progress dialog after getting data
            if (_waitDialog != null && _waitDialog.isShowing()) {
                // Guarded, because dismissing a dialog whose window has already gone can throw.
                _waitDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (_errInTask) {
            // The toast only reports errors caught in doInBackground.
            Toast.makeText(_context, _errMessage, Toast.LENGTH_SHORT).show();
        }

        // Called after a failure too, with an empty result.
        delegate.processFinish(result, _callIndex);
    }
}
