/*
 * Runs a GET request on a background thread for one vehicle's task list and passes the JSON body
 * to a delegate, with a progress dialog shown meanwhile. onPreExecute clears the error state and
 * shows the dialog on the UI thread. doInBackground reads six string arguments in the fixed order
 * listed below to build the query. onPostExecute closes the dialog, shows a toast for any recorded
 * error, and calls processFinish with the body and the index given at construction. Failures and
 * non-200 replies both end as an empty string.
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
* 1: vehiculId
* 2: data
* 3: token
* 4: lang
* 5: userId
--
Output:
* JSON cu sarcinile pentru un vehicul
 */

public class RoutesAsyncTask extends AsyncTask<String, Void, String> {
    /**
     * Called in onPostExecute without a null check, so it must be assigned before the task
     * finishes.
     */
    public AsyncResponse delegate = null;
    private final Context _context;
    private ProgressDialog _waitDialog = null;
    /**
     * Handed back unchanged to processFinish so a shared delegate can tell which request
     * completed.
     */
    private final int _callIndex;

    /**
     * Set in the catch blocks on the background thread and read later in onPostExecute, which
     * decides whether a toast appears.
     */
    private boolean _errInTask = false;
    private String _errMessage = "";


    public RoutesAsyncTask(Context pContext, int taskIndex){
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
        // Stays 0 when the failure happens before a reply arrives, so such error messages end in
        // 0.
        int responseCode = 0;
        HttpURLConnection connection = null;

        try {
            String companieId = args[0];
            String vehicul = args[1];
            String data = args[2];
            String auth = "Bearer " + args[3];
            String lang = args[4];
            String userId = args[5];

            // Only the date value is URL-encoded; the other arguments are inserted as given, so
            // they must already be safe in a query string.
            String Uri = Utils.getURL("sarcini") + "?companieId="+companieId+"&vehiculId="+vehicul+"&data="+
                    URLEncoder.encode(data, "UTF-8")+"&lang="+lang+"&userId="+userId;

            Log.e("uri", Uri);

            URL targetUrl = new URL(Uri);
            connection = (HttpURLConnection) targetUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.setRequestProperty("Authorization", auth);
            connection.connect();

            responseCode = connection.getResponseCode();


            // HttpURLConnection throws IOException here for status codes of 400 and above, so a
            // 404 ends in the IOException branch with a message ending in 404.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String line = null;
            StringBuilder builder = new StringBuilder();

            // readLine drops line breaks, so a multi-line body is joined into one line.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            reader.close();
            String serverResponse = builder.toString();

            // A 2xx or 3xx reply other than 200 has its body read but discarded.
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
            // Runs on every path, including the early returns inside the try.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after one of the catch blocks has recorded an error.
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        try{
            if(_waitDialog != null && _waitDialog.isShowing()){
                _waitDialog.dismiss();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        if(_errInTask){
            Toast.makeText(_context, _errMessage, Toast.LENGTH_SHORT).show();
        }

        // The delegate cannot tell an error, a non-200 reply and an empty body apart, since all
        // three arrive as "".
        delegate.processFinish(result, _callIndex);
    }
}
