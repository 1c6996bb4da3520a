/*
 * Runs the registration request on a background thread and reports it on the UI thread.
 * doInBackground builds the RegisterRQ from its string parameters and the vehicle token, posts it
 * as UTF-8 JSON and reads the body. Any failure is logged through Utils.handleException and
 * recorded in _errInTask and _errMessage, which onPostExecute reads afterwards. The delegate is
 * then called in every case, failures included.
 */
package ro.renrerex.fmmobile;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ro.renrerex.fmmobile.models.firebase.RegisterRQ;
import ro.renrerex.fmmobile.models.firebase.VehiculToken;

/**
 * Registers the device's push token for the vehicle, or deletes it when the token's delete flag
 * is set, with a POST of a RegisterRQ to firebase/registerv. The delegate receives the body on
 * HTTP 200 and an empty string otherwise, tagged with _callIndex.
 */
public class AsyncTaskRegisterDevice extends AsyncTask<String, Void, String> {
    private final Context _context;
    private final VehiculToken _vehiculToken;
    private final int _callIndex;
    /**
     * When true, errors are only logged, never toasted; the delegate still gets its call.
     */
    private final boolean _silent;
    /**
     * Set by whichever catch branch runs; the message is the localized text for that exception
     * kind.
     */
    private boolean _errInTask = false;
    private String _errMessage = "";
    /**
     * Assigned by the caller before execute; while it is null, the result is dropped.
     */
    public AsyncResponse delegate = null;

    public AsyncTaskRegisterDevice(Context context, VehiculToken vehiculToken, int callIndex, boolean silent) {
        super();
        _context = context;
        _vehiculToken = vehiculToken;
        _callIndex = callIndex;
        _silent = silent;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection urlConnection = null;
        String responseString = "";
        int httpResponse = 0;
        try {
            // company id, company name, user id, user name, language, token
            RegisterRQ rq = new RegisterRQ();
            rq.vehicul_token = _vehiculToken;
            // A non-numeric company id throws NumberFormatException here, which the generic branch
            // reports as ErrUnexpected.
            rq.companieId = Integer.valueOf(params[0]);
            rq.companie = params[1];
            rq.user_id = params[2];
            rq.user_name = params[3];
            byte[] postDataBytes = rq.serializeJSON().getBytes(StandardCharsets.UTF_8);

            // params[4] is appended unencoded as the lang query value, e.g. ?lang=en.
            urlConnection = (HttpURLConnection) new URL(Utils.getURL(Utils.URL_FIREBASEREGISTER) + "?lang=" + params[4]).openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Authorization", "Bearer " + params[5]);
            try (DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                wr.write(postDataBytes);
            }
            // Recorded before the body is read, so a later read failure leaves the status set; for
            // 4xx or 5xx statuses getInputStream throws an IOException, which sets
            // ErrInvalidRequest.
            httpResponse = urlConnection.getResponseCode();

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            responseString = sb.toString();
        } catch (MalformedURLException e) {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrInvalidURL);
            Utils.handleException(e);
        } catch (IOException e) {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrInvalidRequest);
            Utils.handleException(e);
        } catch (Exception e) {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrUnexpected);
            Utils.handleException(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Only 200 passes the body on; e.g. 201 with a body, or 0 when the request failed before
        // any response, yields an empty string.
        return (httpResponse == HttpURLConnection.HTTP_OK) ? responseString : "";
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread, so the toast is shown here rather than in doInBackground.
        if (_errInTask && !_silent)
            Toast.makeText(_context, _errMessage, Toast.LENGTH_SHORT).show();
        if (delegate != null)
            delegate.processFinish(result, _callIndex);
    }
}
