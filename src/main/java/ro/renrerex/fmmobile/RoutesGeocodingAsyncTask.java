/*
 * Runs a forward (address to coordinates) or reverse (coordinates to address) geocoding request as
 * a SOAP POST on a background thread and passes the response text to a listener. The reverse flag
 * picks the request body and decides whether a progress dialog appears. onPreExecute clears error
 * state and may show the dialog. doInBackground builds the envelope from seven string parameters,
 * posts it and reads the reply. onPostExecute closes the dialog, shows any recorded error and
 * calls the listener with the result and the call index.
 */
package ro.renrerex.fmmobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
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

public class RoutesGeocodingAsyncTask extends AsyncTask<String, Void, String> {
    /**
     * Invoked in onPostExecute without a null check, so it must be assigned before the task
     * completes.
     */
    public AsyncResponse delegate = null;

    /**
     * Stays null for reverse lookups, which is why onPostExecute checks it before dismissing.
     */
    private ProgressDialog _waitDialog = null;
    /**
     * Written on the background thread and read on the UI thread in onPostExecute.
     */
    private boolean _errInTask = false;
    private String _errMessage = "";

    private final Context _context;
    private final int _callIndex;
    private final boolean _reverse;

    public RoutesGeocodingAsyncTask(Context context, int callIndex, boolean reverse) {
        _context = context;
        _callIndex = callIndex;
        _reverse = reverse;
    }

    @Override
    protected void onPreExecute() {
        _errInTask = false;
        _errMessage = "";

        if (!_reverse) {
            _waitDialog = new ProgressDialog(_context);
            _waitDialog.setTitle(Language.getString(_context, R.string.loading));
            _waitDialog.setMessage(Language.getString(_context, R.string.pleasewaitt));
            // Cancelling hides only the dialog; no listener cancels the task, so the request still
            // runs and the delegate is still called.
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }

    }

    // Escapes a value for use inside the SOAP envelope; null stays null.
    private static String xmlEscape(String value) {
        // Escapes characters such as ampersand, angle brackets and quotes so a value can sit in an
        // attribute or element text, e.g. "A&B" becomes "A&amp;B".
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    @Override
    protected String doInBackground(String... params) {
        // Stays 0 if no response code is read, which makes the method return an empty string.
        int rc = 0;
        String rs = "";

        // Expected order: server selector, company, user, password, address, latitude, longitude.
        // All seven indices are read in both modes, so a shorter array throws.
        String _server = params[0];
        String _companyID = xmlEscape(params[1]);
        String _username = xmlEscape(params[2]);
        String _password = xmlEscape(params[3]);
        String _address = xmlEscape(params[4]);
        String _lat = xmlEscape(params[5]);
        String _lng = xmlEscape(params[6]);

        String wsRequest = "";
        if (_reverse) {
            wsRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<GeocodingReverseRequest xmlns=\"http://www.renrerex.ro/\">" +
                    "<GeocodingReverseRQ>" +
                    "<Credentials User=\"%1$s\" Password=\"%2$s\" Company=\"%3$s\" />" +
                    "<Latitude>%4$s</Latitude>" +
                    "<Longitude>%5$s</Longitude>" +
                    "</GeocodingReverseRQ>" +
                    "</GeocodingReverseRequest>" +
                    "</soap:Body>" +
                    "</soap:Envelope>";
            // The positional specifiers map in order to user, password, company, latitude and
            // longitude, so the argument order must match them.
            wsRequest = String.format(wsRequest, _username, _password, _companyID, _lat, _lng);
        } else {
            wsRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<soap:Body>" +
                    "<GeocodingRequest xmlns=\"http://www.renrerex.ro/\">" +
                    "<GeocodingRQ>" +
                    "<Credentials User=\"%1$s\" Password=\"%2$s\" Company=\"%3$s\" />" +
                    "<Address>%4$s</Address>" +
                    "<ZipCode></ZipCode>" +
                    "</GeocodingRQ>" +
                    "</GeocodingRequest>" +
                    "</soap:Body>" +
                    "</soap:Envelope>";
            wsRequest = String.format(wsRequest, _username, _password, _companyID, _address);
        }

        HttpURLConnection conn = null;
        try {
            // The UTF-8 bytes are computed first so Content-Length counts bytes, not chars; a
            // two-byte letter such as "ș" adds 2.
            byte[] data = wsRequest.getBytes(StandardCharsets.UTF_8);

            String _wsURL = "https://login.geoservice.example/geocoding/online.asmx";
            // Only "1" selects the second host; any other value keeps the first.
            if (_server.equals("1"))
                _wsURL = "https://login2.geoservice.example/geocoding/online.asmx";

            Log.e("url", _wsURL);
            URL url = new URL(_wsURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            // With redirects off, a 3xx reply leaves rc other than 200, so the result is empty.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            conn.setUseCaches(false);
            // A write failure is recorded, but execution goes on to getResponseCode, whose own
            // exception would reach the outer catch and replace the message.
            try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
                wr.write(data);
                wr.flush();
            } catch (IOException e) {
                _errInTask = true;
                _errMessage = e.getMessage();
                Utils.handleException(e);
            }

            rc = conn.getResponseCode();
            StringBuilder response = new StringBuilder();
            String inline = "";

            // For error statuses getInputStream throws, which is caught here. Lines are joined
            // without newlines and decoded with the platform default charset.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((inline = br.readLine()) != null) {
                    response.append(inline);
                }
            } catch (IOException e) {
                _errInTask = true;
                _errMessage = e.getMessage();
                Utils.handleException(e);
            }

            rs = response.toString();
            Log.e("rs", rs);

        } catch (MalformedURLException e) {
            _errInTask = true;
            _errMessage = e.getMessage();
            Utils.handleException(e);
        } catch (Exception e) {
            _errInTask = true;
            _errMessage = e.getMessage();
            Utils.handleException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Only HTTP 200 returns the body; any other code, including 0 after a failure, yields "".
        if (rc == HttpURLConnection.HTTP_OK) {
            return rs;
        } else
            return "";

    }

    @Override
    protected void onPostExecute(String result) {
        // Exceptions from dismissing are only printed, so the error toast and the delegate call
        // still run.
        try {
            if (_waitDialog != null && _waitDialog.isShowing()) {
                _waitDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (_errInTask) {
            Toast.makeText(_context, _errMessage, Toast.LENGTH_SHORT).show();
        }

        // Runs even after errors, with "" as the result; the call index tells the caller which
        // request finished.
        delegate.processFinish(result, _callIndex);
    }

}
