/*
 * Reports a driver identification status for a vehicle by sending an authenticated GET request to
 * "vehicule/updatestatusidentificaresofer", then passes the response body to a delegate. The query
 * string carries the vehicle, driver, status, the caller's date, the current UTC time and the app
 * version. Coordinates, a reading, a company id and observations are added only when present. The
 * lifecycle matches the login task: onPreExecute resets the error fields and shows a dialog.
 * doInBackground performs the request and records any failure. onPostExecute dismisses the dialog,
 * toasts the error and calls processFinish with the result and the call index.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DriverStatusAsyncTask extends AsyncTask<String, Void, String>
{
    /**
     * Must be set before the task completes; onPostExecute dereferences it without a null check.
     */
    public AsyncResponse delegate = null;
    private final Context _context;
    private final int _callIndex;

    public DriverStatusAsyncTask(Context context, int callIndex)
    {
        _context = context;
        _callIndex = callIndex;
    }

    private ProgressDialog _waitDialog = null;

    /**
     * Set only by the catch blocks in doInBackground and read afterwards in onPostExecute on the
     * UI thread.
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
            // Indexes 0 to 5 and 7 to 11 are read, so the array needs at least 12 elements; a
            // shorter one throws and is reported as ErrUnexpected followed by 0.
            String vehicleId = params[0];
            String driverId = params[1];
            String status = params[2];
            String date = params[3];
            String userId = params[4];
            String accessToken = "Bearer " + params[5];
            String latitude = params[7];
            String longitude = params[8];
            String reading = params[9];
            String companyId = params[10];
            String observations = params[11];

            // Formats the device clock in GMT; for example, 14:05:09 local time on a UTC+2 device
            // becomes "T12:05:09". Locale.US keeps the digits ASCII.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String gmtDate = sdf.format(new Date(System.currentTimeMillis()));

            // date and dataUtc are URL-encoded because they contain ':'; the ids, status and
            // version are appended unencoded.
            String urlAddress = Utils.getURL("vehicule/updatestatusidentificaresofer") + "?vehiculId=" + vehicleId
                    + "&soferId=" + driverId
                    + "&status=" + status
                    + "&data=" + URLEncoder.encode(date, "UTF-8")
                    + "&userId=" + userId
                    + "&dataUtc=" + URLEncoder.encode(gmtDate, "UTF-8")
                    + "&versiune=" + Utils.getAppVersion(_context);

            // Coordinates are sent only as a pair; if either one is empty, both are omitted.
            if( !Utils.isNullOrEmpty(latitude) && !Utils.isNullOrEmpty(longitude) )
            {
                urlAddress += "&latitudine=" + latitude;
                urlAddress += "&longitudine=" + longitude;
            }
            if(!Utils.isNullOrEmpty(reading) )
                urlAddress += "&index=" + reading;
            if(!Utils.isNullOrEmpty(companyId) )
                urlAddress += "&companieId=" + companyId;
            if(!Utils.isNullOrEmpty(observations) )
                urlAddress += "&observatii=" + URLEncoder.encode(observations, "UTF-8");

            Log.e("uri", urlAddress);

            URL url = new URL(urlAddress);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

            urlConnection.setRequestProperty("Authorization", accessToken);

            urlConnection.connect();
            // Read before the body so the catch blocks can append it; an error status makes
            // getInputStream throw, producing, for example, ErrInvalidRequest followed by 500.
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
            // A malformed URL fails before connecting, so the appended code here is 0.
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

        // Any status other than 200, or any exception, yields an empty string; the toast is the
        // only signal that distinguishes a failure.
        return responseCode == HttpURLConnection.HTTP_OK ? result : "";
    }

    @Override
    protected void onPostExecute(String result)
    {
        try
        {
            // The user may have cancelled the dialog; a failed dismiss is logged and does not stop
            // the delegate callback.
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

        // Runs whether or not an error occurred, so the delegate must handle an empty result.
        delegate.processFinish(result, _callIndex);
    }
}
