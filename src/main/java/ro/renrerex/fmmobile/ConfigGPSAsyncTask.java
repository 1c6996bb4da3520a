/*
 * Fetches a vehicle's GPS configuration with an authenticated HTTP GET, off the UI thread.
 * onPreExecute shows an indeterminate progress dialog. doInBackground reads five string parameters
 * in a fixed order and returns the response body, but only for HTTP 200. onPostExecute closes the
 * dialog, shows a toast if an exception was caught, and always passes the result and _callIndex to
 * delegate. Any failure delivers an empty string, and delegate must be assigned before execute
 * because it is called without a null check.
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

public class ConfigGPSAsyncTask extends AsyncTask<String, Void, String> {

    public AsyncResponse    delegate = null;
    private final Context   _context;

    private ProgressDialog  _waitDialog = null;
    private boolean         _errInTask = false;
    private String          _errMessage = "";
    /**
     * Handed back unchanged with the result, so one callback can tell which request finished.
     */
    private final int       _callIndex;

    public ConfigGPSAsyncTask(Context context, int callIndex){
        this._context = context;
        this._callIndex = callIndex;
    }

    @Override
    protected void onPreExecute() {
        _errInTask = false;
        _errMessage = "";

        _waitDialog = new ProgressDialog(_context);
        _waitDialog.setTitle(Language.getString(_context, R.string.loading));
        _waitDialog.setMessage(Language.getString(_context, R.string.pleasewaitt));
        // Closing the dialog does not cancel the request; the result is still delivered.
        _waitDialog.setCancelable(true);
        _waitDialog.setIndeterminate(true);
        _waitDialog.show();
    }

    protected String doInBackground(String... params) {

        HttpURLConnection urlConnection = null;
        String result = "";
        int responseCode = 0;

        try {

            // prelucrare parametri
            String companieId = params[0], vehiculId = params[1], userId = params[2];
            String accessToken = "Bearer " + params[3], lang = params[4];

            // URI
            String uri = Utils.getURL("vehicule/configuratieGPS") + "?companieId=" + companieId + "&vehiculId=" + vehiculId +"&userId=" + userId + "&lang=" + lang;
            uri +=  "&versiune=" + Utils.getAppVersion(_context);
            Log.e("uri", uri);

            URL url = new URL(uri);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type","application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Authorization", accessToken);
            urlConnection.connect();

            /*execute request*/
            responseCode = urlConnection.getResponseCode();

            /*parse URL response*/
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();

            String line;
            while ((line = bufferedReader.readLine()) != null)
                stringBuilder.append(line);

            bufferedReader.close();

            result = stringBuilder.toString();

        } catch(MalformedURLException e) {
            _errInTask = true;
            // responseCode is still 0 if the failure happened before a response arrived.
            _errMessage = Language.getString(_context, R.string.ErrInvalidURL) + responseCode;
            Utils.handleException(e);
        } catch(IOException e) {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrInvalidRequest) + responseCode;
            Utils.handleException(e);
        } catch(Exception e) {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrUnexpected) + responseCode;
            Utils.handleException(e);
        } finally {
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }

        // succes
        if (responseCode == HttpURLConnection.HTTP_OK){
            return result;
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {

        // oprete progress bar
        try {
            // An exception while closing the dialog is only printed, so the delegate still
            // receives the result.
            if (_waitDialog != null && _waitDialog.isShowing()) {
                _waitDialog.dismiss();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        // replica eroare
        if (_errInTask){
            Toast.makeText(_context, _errMessage, Toast.LENGTH_SHORT).show();
        }
        // transmite raspunsul de la task catre metoda caller
        delegate.processFinish(result, _callIndex);
    }
}
