/*
 * Sends an authenticated GET request to the "soferi" endpoint with a company code, user id,
 * language and an optional RFID code and user name, then hands the response body to a delegate.
 * onPreExecute runs on the UI thread, clears the error state and shows a progress dialog.
 * doInBackground runs on a worker thread: it builds the URL, reads the body and records any
 * failure in the shared error fields. onPostExecute runs on the UI thread: it dismisses the
 * dialog, shows the recorded error as a toast and passes the result and call index to the
 * delegate.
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

public class DriverLoginAsyncTask extends AsyncTask<String, Void, String>
{
    /**
     * Must be assigned before the task finishes, because onPostExecute calls processFinish without
     * a null check.
     */
    public AsyncResponse delegate = null;
    private final Context _context;
    /**
     * Returned unchanged with the result, so one delegate can tell several tasks apart.
     */
    private final int _callIndex;

    public DriverLoginAsyncTask(Context context, int callIndex)
    {
        _context = context;
        _callIndex = callIndex;
    }

    private ProgressDialog _waitDialog = null;

    /**
     * Written on the worker thread in doInBackground and read in onPostExecute, which AsyncTask
     * runs after the background work completes.
     */
    private boolean _errInTask = false;
    private String _errMessage = "";

    @Override
    protected void onPreExecute()
    {
        _errInTask = false;
        _errMessage = "";

        _waitDialog = new ProgressDialog(_context);
        _waitDialog.setTitle(Language.getString(_context, R.string.loading));
        _waitDialog.setMessage(Language.getString(_context, R.string.pleasewaitt));
        _waitDialog.setCancelable(true);
        _waitDialog.setIndeterminate(true);
        _waitDialog.show();
    }

    @Override
    protected String doInBackground(String... params)
    {
        HttpURLConnection urlConnection = null;
        int responseCode = 0;
        String result = "";

        try
        {
            // Expected layout: 0 company code, 1 RFID, 2 user id, 3 raw token, 4 language, 5
            // optional user name; fewer than five elements throws and ends in the generic catch
            // with code 0.
            String code = params[0];
            String rfid = params[1];
            String userId = params[2];
            String accessToken = "Bearer " + params[3];
            String lang = params[4];

            String userName = "";
            if (params.length > 5)
                userName = params[5];

            // Only rfid and userName are URL-encoded; code, userId and lang are appended as given.
            String urlAddress = Utils.getURL("soferi") + "?companieId=" + code + "&userId=" + userId + "&lang=" + lang;

            if (!Utils.isNullOrEmpty(rfid))
                urlAddress += "&codRFID=" + URLEncoder.encode(rfid, "UTF-8");
            if (!Utils.isNullOrEmpty(userName))
                urlAddress += "&userName=" + URLEncoder.encode(userName, "UTF-8");

            Log.e("uri", urlAddress);

            URL url = new URL(urlAddress);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

            urlConnection.setRequestProperty("Authorization", accessToken);

            urlConnection.connect();
            // The status is captured before the body is read, so the error messages can include
            // it; for error statuses getInputStream throws an IOException, giving a message such
            // as ErrInvalidRequest followed by 401.
            responseCode = urlConnection.getResponseCode();

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }

            reader.close();
            result = sb.toString();
        }
        catch(MalformedURLException muex)
        {
            _errInTask = true;
            // responseCode is still 0 here, because the URL is parsed before any connection is
            // made.
            _errMessage = Language.getString(_context, R.string.ErrInvalidURL)  + responseCode;
            Utils.handleException(muex);
        }
        catch(IOException ioex)
        {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrInvalidRequest) + responseCode;
            Utils.handleException(ioex);
        }
        catch(Exception logex)
        {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrUnexpected) + responseCode;
            Utils.handleException(logex);
        }
        finally
        {
            if(urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }

        // Only an exact 200 returns the body, so a failure and an empty 200 body both reach the
        // delegate as an empty string.
        return responseCode == HttpURLConnection.HTTP_OK ? result : "";
    }

    @Override
    protected void onPostExecute(String result)
    {
        try
        {
            // The dialog is cancelable, so it may already be gone; any exception here is swallowed
            // so the delegate is still notified.
            if( (_waitDialog != null) && _waitDialog.isShowing() )
            {
                _waitDialog.dismiss();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (_errInTask)
            Toast.makeText(_context, _errMessage, Toast.LENGTH_SHORT).show();

        delegate.processFinish(result, _callIndex);
    }
}
