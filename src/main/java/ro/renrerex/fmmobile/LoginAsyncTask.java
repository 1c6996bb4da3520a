/*
 * Runs the login request off the UI thread. A cancelable wait dialog is shown first, then the
 * credentials are posted as a UTF-8 form body. The reply text goes back to the delegate with the
 * call index given to the constructor. A reply is passed on only when the server answers 200;
 * otherwise the delegate receives an empty string, and any caught error is shown as a toast.
 */
package ro.renrerex.fmmobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class LoginAsyncTask extends AsyncTask<String, Void, String>
{
    /**
     * Must be set before execute, because onPostExecute calls it unconditionally.
     */
    public AsyncResponse delegate = null;

    private final Context _context;
    private final int _callIndex;
    private ProgressDialog _waitDialog = null;
    private boolean _errInTask = false;
    private String _errMessage = "";

    public LoginAsyncTask(Context context, int callIndex) {
        _context = context;
        _callIndex = callIndex;
    }

    @Override
    protected void onPreExecute() {
        _errInTask = false;
        _errMessage = "";
        // Show the spinner
        _waitDialog = new ProgressDialog(_context);
        _waitDialog.setTitle(Language.getString(_context, R.string.loading));
        _waitDialog.setMessage(Language.getString(_context, R.string.pleasewaitt));
        _waitDialog.setCancelable(true);
        _waitDialog.setIndeterminate(true);
        _waitDialog.show();
    }

    @Override
    protected String doInBackground(String... params) // params[0]: username, params[1] : parola, params[2] : nrInmatriculare
    {
        // Stays 0 until the response code is read. An error before that point, such as a refused
        // connection, therefore yields a message ending in 0.
        int statusCode = 0;
        HttpURLConnection urlConnection = null;
        String result = "";

        // this -> POST body : utilizator/parola/nrInmatriculare, so the password stays out of the url
        try {
            String urlString = Utils.getURL("sarcini/login");
            // Each value is URL-encoded so that characters like & or = in a password cannot split
            // the form fields.
            String body = "utilizator=" + URLEncoder.encode(params[0], "UTF-8")
                    + "&parola=" + URLEncoder.encode(params[1], "UTF-8")
                    + "&nrInmatriculare=" + URLEncoder.encode(params[2], "UTF-8");

            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            urlConnection.connect();
            try (OutputStream out = urlConnection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            // MUST BE 200 for data
            statusCode = urlConnection.getResponseCode();

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so the reply is joined into a single line before it is
            // handed to the activity for JSON parsing.
            while ((line = reader.readLine()) != null)
                sb.append(line);
            reader.close();

            result = sb.toString();

        } catch (MalformedURLException ueEx) {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrInvalidURL) + statusCode;
            Utils.handleException(ueEx);
        } catch (IOException ioEx) {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrInvalidRequest) + statusCode;
            Utils.handleException(ioEx);
        } catch (Exception ex) {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrUnexpected) + statusCode;
            Utils.handleException(ex);
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        // Any status other than 200, including 0 after an exception, yields an empty string even
        // if a body was read.
        return (statusCode == HttpURLConnection.HTTP_OK)? result : "";
    }

    @Override
    protected void onPostExecute(String result)  {
        // Pass the result data back to the main activity
        try {
            if(_waitDialog != null && _waitDialog.isShowing())
                _waitDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (_errInTask)
            Toast.makeText(_context, _errMessage, Toast.LENGTH_SHORT).show();

        // Runs on the UI thread after the dialog is closed. The delegate is called even on
        // failure, with an empty string.
        delegate.processFinish(result, _callIndex);
    }
}
