/*
 * Posts a serialized ComenziRQ as JSON to the "routing/punctedeatins" endpoint on a background
 * thread, sending the first execute argument as a bearer token. onPreExecute shows a wait dialog
 * when a context exists, doInBackground sends the request and collects the body, and onPostExecute
 * passes the result and call index to delegate, closes the dialog and shows a toast on failure.
 * Exceptions are caught and recorded in _errInTask and _errMessage instead of being thrown, so a
 * failed call reaches the delegate as an empty string.
 */
package ro.renrerex.fmmobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ro.renrerex.fmmobile.models.ComenziRQ;

public class RoutesSendAsyncTask extends AsyncTask<String, Void, String> {

    /**
     * onPostExecute calls this without a null check, so the caller must assign it before the task
     * finishes.
     */
    public AsyncResponse delegate = null;
    private final Context _context;
    private final int _callIndex;
    private final ComenziRQ _request;
    private ProgressDialog _waitDialog = null;
    /**
     * Written by any catch block in doInBackground and read in onPostExecute to decide whether to
     * show a toast.
     */
    private boolean _errInTask = false;
    private String _errMessage = "";

    public RoutesSendAsyncTask(Context context, int callIndex, ComenziRQ request) {
            _context = context;
            _callIndex = callIndex;
            _request = request;
    }

    @Override
    protected void onPreExecute()
    {
        _errInTask = false;
        _errMessage = "";
        // Without a context no dialog is created and _waitDialog stays null, which onPostExecute
        // checks before dismissing.
        if(_context != null) {
            _waitDialog = new ProgressDialog(_context);
            _waitDialog.setTitle(Language.getString(_context, R.string.loading));
            _waitDialog.setMessage(Language.getString(_context, R.string.pleasewaitt));
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... urls)
    {
        String sUrl = "";
        String response = "";
        int responseCode = 0;
        HttpURLConnection conn = null;
        try
        {
            // urls[0] is the token, not an address; calling execute with no arguments throws here
            // and is caught by the generic handler below.
            String authStr = "Bearer " + urls[0];
            String jsonInputString = ComenziRQ.serialize(_request);
            Log.e("json", jsonInputString);
            byte[] postData = jsonInputString.getBytes(StandardCharsets.UTF_8);
            sUrl = Utils.getURL("routing/punctedeatins");
            Log.e("url", sUrl);

            URL url = new URL(sUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            // A 3xx response is not followed, and since it is not 200 it ends as an empty result.
            conn.setInstanceFollowRedirects( false );
            conn.setRequestMethod("POST");
            conn.setRequestProperty( "Content-Type", "application/json;charset=UTF-8");
            // The length is the UTF-8 byte count, not the character count; for example "ă" is one
            // character but two bytes.
            conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
            conn.setRequestProperty("Authorization", authStr);
            conn.setUseCaches(false);
            try( DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
                wr.write(postData);
                wr.flush();
            }
            catch (IOException exception)
            {
                _errInTask = true;
                _errMessage = exception.getMessage();
                Utils.handleException(exception);
            }
            responseCode = conn.getResponseCode();
            StringBuilder sb = new StringBuilder();
            try(BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()))) {
                String line;
                // readLine drops line terminators, so a multi-line body is joined without
                // newlines.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            }
            catch (IOException exception)
            {
                _errInTask = true;
                _errMessage = exception.getMessage();
                Utils.handleException(exception);
            }
            response = sb.toString();
        }
        catch(MalformedURLException exception)
        {
            _errInTask = true;
            _errMessage = exception.getMessage();
            Utils.handleException(exception);
        }
        catch(Exception exception)
        {
            _errInTask = true;
            _errMessage = exception.getMessage();
            Utils.handleException(exception);
        }
        finally
        {
            // Runs on every path, including after exceptions, so the connection is always released
            // once opened.
            if(conn != null)
            {
                conn.disconnect();
            }
        }

        // Any status other than 200, including 0 when getResponseCode never ran, discards the body
        // so the delegate receives "".
        if(responseCode != HttpURLConnection.HTTP_OK)
            response = "";

        return response;
    }

    @Override
    protected void onPostExecute(String result)
    {
        // The delegate is called before the dialog is dismissed and before any error toast
        // appears.
        delegate.processFinish(result, _callIndex);
        Log.e("response", result);
        try
        {
            if(_waitDialog != null && _waitDialog.isShowing())
            {
                _waitDialog.dismiss();
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        if(_errInTask && _context != null)
        {
            Toast.makeText(_context, _errMessage,Toast.LENGTH_SHORT).show();
        }
    }
}
