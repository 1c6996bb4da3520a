/*
 * Fetches a named lookup list for a company and user from the server with a bearer-token GET
 * request and passes the body to a delegate. It follows the same AsyncTask lifecycle as the index
 * request: a progress dialog before the call, the network work in the background, and a delegate
 * callback afterwards. It differs in that it tolerates a null context by skipping the dialog and
 * the toast. It also handles read failures inside an inner try, so they never set the error flag.
 * The public GPS_ constants hold list codes.
 */
package ro.renrerex.fmmobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncTaskGetNomenclator extends AsyncTask<String, Void, String> {
    public static final String TIPURIDAUNEACCIDENTE = "GPS_TIPURIDAUNEACCIDENTE";
    public static final String TIPURIVATAMARIACCIDENTE = "GPS_TIPURIVATAMARIACCIDENTE";
    public static final String CONDITIIDRUMACCIDENTE = "GPS_CONDITIIDRUMACCIDENTE";
    public static final String TIPURIEVENIMENTERUTIEREACCIDENTE = "GPS_TIPURIEVENIMENTERUTIEREACCIDENTE";
    public static final String CAUZEEVENIMENTERUTIEREACCIDENTE = "GPS_CAUZEEVENIMENTERUTIEREACCIDENTE";
    public static final String CONDITIIMEDIUACCIDENTE = "GPS_CONDITIIMEDIUACCIDENTE";
    public static final String TIPURIACCIDENTE = "GPS_TIPURIACCIDENTE";

    public static final String TIPURITICHETE = "GPS_TIPURITICHETE";
    public static final String STATUSURICONFORMITATI = "GPS_STATUSURICONFORMITATI";
    public static final String STATUSURITICHETE = "GPS_STATUSURITICHETE";



    private ProgressDialog _waitDialog = null;
    private boolean _errInTask = false;
    private String _errMessage = "";
    private final Context _context;
    /**
     * Handed back unchanged in processFinish so the caller can match the result to its request.
     */
    private final int _callIndex;

    public AsyncResponse delegate = null;

    public AsyncTaskGetNomenclator(Context context, int callIndex) {
        this._context = context;
        this._callIndex = callIndex;
    }

    @Override
    protected void onPreExecute() {
        _errInTask = false;
        _errMessage = "";

        // incarc Dialogul :
        if (_context != null) {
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
        URL connectURL;
        HttpURLConnection urlConnection = null;
        String responseString = "";
        int httpResponse = 0;

        try {
            // Expected order is companieId, userId, nomenclator, token, lang; userId comes second
            // here, though it appears after nomenclator in the query.
            final String companieId = params[0];
            final String userId = params[1];
            final String nomenclator = params[2];
            final String token = "Bearer " + params[3];
            final String lang = params[4];

            // No value is URL-encoded, so each must already be safe to place in a query string.
            String urlString = Utils.getURL("filtru/nomenclator") +
                    "?companieId=" + companieId +
                    "&nomenclator=" + nomenclator +
                    "&userId=" + userId +
                    "&lang=" + lang;

            connectURL = new URL(urlString);
            urlConnection = (HttpURLConnection) connectURL.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Authorization", token);
            urlConnection.connect();
            // The status is saved before reading, so the 200 check at the end holds even if
            // reading fails.
            httpResponse = urlConnection.getResponseCode();


            // citesc raspunsul ...
            StringBuilder sb = new StringBuilder();
            // Resource creation sits inside this try, so the IOException that getInputStream
            // throws for an error status, e.g. 404, is caught below. It does not set _errInTask,
            // and the method returns "" only because the status is not 200.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException io) {
                Utils.handleException(io);
            }
            // se pastreaza si ce s-a citit pana la eroare
            responseString = sb.toString();
        } catch (MalformedURLException e) {
            // Only failures in building the URL, connecting or reading the status reach these
            // handlers and produce a toast.
            this._errInTask = true;
            this._errMessage = Language.getString(_context, R.string.ErrInvalidURL);
            Utils.handleException(e);
        } catch (IOException e) {
            this._errInTask = true;
            this._errMessage = Language.getString(_context, R.string.ErrInvalidRequest);
            Utils.handleException(e);
        } catch (Exception err) {
            this._errInTask = true;
            this._errMessage = Language.getString(_context, R.string.ErrUnexpected);
            Utils.handleException(err);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // returnez raspunsul in cazul in care codul este 200 (SUCCESS)
        if (httpResponse == HttpURLConnection.HTTP_OK) {
            return responseString;
        } else {
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // dau raspunsul (care poate fi si gol) catre delegate
        delegate.processFinish(result, _callIndex);

        try {
            if (_waitDialog != null && _waitDialog.isShowing())
                _waitDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (_errInTask) {
            // Guarded because a task created with a null context still reaches this point after a
            // failure.
            if (_context != null)
                Toast.makeText(_context, _errMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
