/*
 * Sends a client location update (coordinates, address and optional client id) as a GET request on
 * a background thread and returns the server's reply to a delegate. A cancelable progress dialog
 * is shown from onPreExecute and closed in onPostExecute. doInBackground takes nine string
 * arguments in the order listed below, and any exception there is turned into a stored message
 * rather than thrown. onPostExecute then shows that message as a toast and always calls
 * processFinish with the body, or "" on failure or a non-200 status.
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

/*
Argumente:
* 0: companieID
* 1: poiId
* 2: latitudine
* 3: longitudine
* 4: adresa
* 5: token
* 6: lang
* 7: userId
* 8: clientId
 */

public class RoutesClientUpdateAsyncTask extends AsyncTask<String, Void, String> {
    /**
     * Must be set before execution ends; onPostExecute calls it unconditionally.
     */
    public AsyncResponse delegate = null;
    private final Context _context;
    private ProgressDialog _waitDialog = null;
    /**
     * Echoed to processFinish so the caller can match this reply to the update it started.
     */
    private final int _callIndex;

    /**
     * Flag and message carry failure details from the background thread to the UI thread.
     */
    private boolean _errInTask = false;
    private String _errMessage = "";


    public RoutesClientUpdateAsyncTask(Context pContext, int taskIndex){
        _context = pContext ;
        _callIndex = taskIndex;
    }

    @Override
    protected void onPreExecute(){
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
    protected String doInBackground(String... args) {
        // Remains 0 if the exception occurs before getResponseCode returns.
        int responseCode = 0;
        HttpURLConnection connection = null;

        // Indexing past the end of a shorter argument array throws here and falls into the generic
        // Exception branch.
        try {
            String companieId = args[0];
            String poiId = args[1];
            String latitudine = args[2];
            String longitudine = args[3];
            String adresa = args[4];
            String auth = "Bearer " + args[5];
            String lang = args[6];
            String userId = args[7];
            String clientId = args[8];

            // Only the address is URL-encoded, so a value such as "Str. Mare 5" is sent as
            // "Str.+Mare+5"; tipGeocodare is always sent as Mobile.
            String Uri = Utils.getURL("clienti/updatelocation") + "?companieId="+companieId+"&poiId="+poiId+
                    "&latitudine="+latitudine+"&longitudine="+longitudine+"&adresa="+URLEncoder.encode(adresa, "UTF-8")+
                    "&lang="+lang+"&userId="+userId+"&tipGeocodare=Mobile";

            // clientId is index 8, so callers must still pass nine arguments even when leaving it
            // empty; null or empty omits the parameter.
            if(!Utils.isNullOrEmpty(clientId))
                Uri+= "&clientId="+clientId;

            Log.e("uri", Uri);

            URL targetUrl = new URL(Uri);
            connection = (HttpURLConnection) targetUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.setRequestProperty("Authorization", auth);
            connection.connect();

            responseCode = connection.getResponseCode();


            // For statuses of 400 and above this call throws IOException, leading to the
            // invalid-request message with that status appended.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String line = null;
            StringBuilder builder = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            reader.close();
            String serverResponse = builder.toString();

            // Other success or redirect codes return "" even though the body was read.
            if(responseCode==HttpURLConnection.HTTP_OK)
                return serverResponse;
            else
                return "";
        } catch (MalformedURLException error) {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrInvalidURL)+responseCode;
            Utils.handleException(error);
        } catch (IOException error) {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrInvalidRequest)+responseCode;
            Utils.handleException(error);
        } catch (Exception error) {
            _errInTask = true;
            _errMessage = Language.getString(_context, R.string.ErrUnexpected)+responseCode;
            Utils.handleException(error);
        } finally {
            // Disconnects on success and failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Only reached after an exception was caught and recorded.
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        try{
            // Dismissing can throw if the window is already gone, so it is guarded and only
            // logged.
            if(_waitDialog != null && _waitDialog.isShowing()){
                _waitDialog.dismiss();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        if(_errInTask){
            Toast.makeText(_context, _errMessage, Toast.LENGTH_SHORT).show();
        }

        // Called even after an error, so the delegate must handle an empty result.
        delegate.processFinish(result, _callIndex);
    }
}
