/*
 * Builds an AppExternalError from its string parameters, serializes it with Gson to UTF-8 JSON,
 * posts it, and returns the HTTP status as text. There is no onPostExecute, so nothing is done
 * with that value here.
 */
package ro.renrerex.fmmobile;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts one AppExternalError to eroriexterne. It shows nothing and reports its own failure only
 * to the log, since Utils.handleException would call it again.
 */
public class AsyncTaskSendError extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection urlConnection = null;
        try {
            // message, type, vehicle id, company id, token
            AppExternalError error = new AppExternalError();
            error.message = params[0];
            error.type = params[1];
            error.veh_id = params[2];
            // A non-numeric company id throws here and ends the task with an empty string, before
            // any connection is opened.
            error.comp_id = Integer.valueOf(params[3]);
            byte[] postDataBytes = new Gson().toJson(error).getBytes(StandardCharsets.UTF_8);

            urlConnection = (HttpURLConnection) new URL(Utils.getURL(Utils.URL_ERORI)).openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Authorization", "Bearer " + params[4]);
            try (DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                wr.write(postDataBytes);
            }
            // Reading the status completes the request; e.g. a 200 reply returns "200", and the
            // response body is never read.
            return "" + urlConnection.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // Runs after the return value is computed, on both paths.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
