/*
 * Sends a status change to the server as an authenticated GET on sarcini/updatestatus while a wait
 * dialog is shown. onPreExecute resets the error state and shows the dialog on the UI thread.
 * doInBackground builds the query from positional params and reads the response body.
 * onPostExecute dismisses the dialog, shows any error as a toast and hands the result to
 * delegate.processFinish with the constructor's callIndex. The body is returned only for HTTP 200;
 * for any other outcome the result is an empty string.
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

public class StatUpdateAsyncTask extends AsyncTask<String,Void,String> {

    /**
     * Must be set before execute, because onPostExecute calls it without a null check.
     */
    public AsyncResponse delegate = null; // se refera la clasa ce foloseste pentru a prelua rezultat din asyncTask
    private final Context _context;
    private ProgressDialog _waitDialog = null;
    private final int _callIndex; // folosit pt a sti de unde s-a apelat asyncTask

    /**
     * Set on the background thread when a request fails and read in onPostExecute to decide
     * whether to show the toast.
     */
    private boolean _errInTask = false;
    private String _errMessage = "";

    public StatUpdateAsyncTask(Context context, int callIndex) {
        this._context = context;
        this._callIndex = callIndex;
    }

    /***
     * Isntantiez ProgressDialog in UI Thread
     */
    @Override
    protected void onPreExecute() {
        _errInTask = false;
        _errMessage = "";

        //intializez objectul de tipul ProgressDialog
        _waitDialog = new ProgressDialog(_context);
        _waitDialog.setTitle(Language.getString(_context, R.string.loading));
        _waitDialog.setMessage(Language.getString(_context, R.string.pleasewaitt));
        // Being cancelable only lets the user dismiss the dialog; the request keeps running and
        // its result is still delivered.
        _waitDialog.setCancelable(true);
        _waitDialog.setIndeterminate(true);
        //afisez dialog-ul arata userului ca se incearca conectarea
        _waitDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {

        String serverResponse = "";
        int responseCode = 0;
        HttpURLConnection con = null;
        URL url;

        try {
            // Expects at least eight params. params[5] is not read. Params 8 to 10 are optional
            // and are checked against the array length.
            String sarcinaId = params[0];
            String status = params[1];
            // A decimal comma in a coordinate becomes a dot, so "44,43" is sent as "44.43".
            String latitudine = params[2].replace(",",".");
            String longitudine = params[3].replace(",",".");
            String token = "Bearer " + params[4];
            String userID = params[6];
            String observatii = params[7];

            String uri = Utils.getURL("sarcini/updatestatus") + "?punctDeAtinsId=" + sarcinaId
                    + "&statusId=" + status + "&latitudine=" + latitudine + "&longitudine=" + longitudine
                    + "&userId=" + userID;

            if (!Utils.isNullOrEmpty(observatii)) {
                // observatii and adresa are URL-encoded (UTF-8); the other values are appended as given.
                uri += "&observatii=" + URLEncoder.encode(observatii, "UTF-8");
            }

            // Only the value "1", in any case, adds toate=true; anything else leaves the flag out.
            if (params.length > 8 && params[8].equalsIgnoreCase("1")) {
                uri += "&toate=true";
            }

            if (params.length > 9 && !Utils.isNullOrEmpty(params[9])) {
                uri += "&adresa=" + URLEncoder.encode(params[9], "UTF-8");
            }

            if (params.length > 10) {
                // Appended as given, without URL encoding.
                uri += "&companieId=" + params[10];
            }

            Log.e("uri",uri);
            url = new URL(uri);
            con = (HttpURLConnection) url.openConnection();

            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            con.setRequestProperty("Authorization", token);
            con.connect();
            // prelucrez raspunsul primit de la server

            responseCode = con.getResponseCode();

            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));

            final StringBuilder sb = new StringBuilder();
            String line;

            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            // Close Stream
            in.close();

            serverResponse = sb.toString();

        } catch (MalformedURLException ex) {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrInvalidURL) + responseCode;
            Utils.handleException(ex);
        } catch (IOException ex) {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrInvalidRequest) + responseCode;
            Utils.handleException(ex);
        } catch (Exception ex) {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrUnexpected) + responseCode;
            Utils.handleException(ex);
        } finally {
            // Runs on success and on failure, so the connection is always released.
            if (con != null) {
                con.disconnect();
            }
        }

        // Any status other than 200 returns an empty string, even when the body was read (for
        // example 201), and processFinish receives that empty result.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return serverResponse;
        } else {
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // The dialog may already be closed or its window gone, so any exception from
            // dismissing it is only printed.
            if (_waitDialog != null && _waitDialog.isShowing()) {
                _waitDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The toast shows the message saved during doInBackground. The delegate is still called
        // afterwards with the empty result.
        if (_errInTask) {
            Toast.makeText(_context, _errMessage, Toast.LENGTH_SHORT).show();
        }

        //transmit raspunsul catre delegate
        delegate.processFinish(result, this._callIndex);
    }
}
