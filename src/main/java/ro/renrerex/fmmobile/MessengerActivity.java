/*
 * Shows the set vehicle's messages for the current day and sends new ones to a remote service,
 * polling it on a timer while the screen is in the foreground. onCreate loads the saved settings
 * and the quick-reply phrases, onResume builds a self-rescheduling Runnable on a Handler, and
 * onPause cancels it. Every request goes through runAsyncTask, which packs positional strings into
 * a new MessengerAsyncTask. Its background HTTP GET returns the body, and onPostExecute passes it
 * to processFinish. processFinish branches on the reply's echo: an insert triggers a refetch, and
 * a fetch refills the adapter and marks unread incoming messages as read.
 */
package ro.renrerex.fmmobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ro.renrerex.fmmobile.models.MesajSofer;
import ro.renrerex.fmmobile.models.MesajeSoferRS;

public class MessengerActivity extends MenuBaseActivity implements AsyncResponse {

    private ListView listViewFast;
    private FastReplyAdapter adapterFast;
    /**
     * Quick-reply phrases shown in listViewFast; filled by fillMessageFast before the adapter is
     * built, because the adapter receives this list.
     */
    private List<String> messagesFast;
    private ListView listViewCurrentMessages;
    /**
     * Handler and Runnable are rebuilt in every onResume and set to null in onPause, so polling
     * runs only while the activity is resumed.
     */
    private Handler _handler;
    private Runnable _downloaderMesseges;
    private String _myToken = "";
    /**
     * Onscreen checks disagree: onCreate treats any value at or below zero as no vehicle, while
     * onSendNewMessage and setListVisible test for exactly zero.
     */
    private int _vehiculId = 0;
    private MessagesAdapter adapterCurrent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_messenger);
        _preferences = new FMPreferences(this);
        // Vehicle id and token must be read before setListVisible and any request, because both
        // use them.
        this._vehiculId = _preferences.get_auto_id();
        this._myToken = _preferences.get_access_token("");
        _myLang = Language.setDefaultLocale(this);
        if (_vehiculId <= 0) {
            Toast.makeText(this, Language.getString(this, R.string.title_enter_car_numver), Toast.LENGTH_SHORT).show();
        }
        fillMessageFast();
        listViewFast = findViewById(R.id.list_fast_reply);
        adapterFast = new FastReplyAdapter(this, messagesFast);
        listViewFast.setAdapter(adapterFast);
        onClickItemListViewPredefs();

        listViewCurrentMessages = findViewById(R.id.list_current_messages);
        // The adapter starts with an empty result list. With a vehicle, setListVisible(true) shows
        // the spinner until the first reply arrives; without one, no fetch is sent and the empty
        // text asks to verify the settings.
        adapterCurrent = new MessagesAdapter(this, new MesajeSoferRS().results);
        listViewCurrentMessages.setAdapter(adapterCurrent);
        setListVisible(_vehiculId > 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, onBack opens MenuActivity with the noSplash extra and
        // finishAffinity closes this task's activities.
        onBack(findViewById(android.R.id.content));
    }

    public void onBack(View view){
        try {
            Intent intent = new Intent(this, MenuActivity.class);
            intent.putExtra("noSplash", "1");
            startActivity(intent);
            finishAffinity();
        }catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    /**
     * Uses the phrases saved by FileFast; when it returns an empty list, five localized defaults
     * are created and written back, so later launches read them from the file.
     */
    private void fillMessageFast(){
        FileFast fileFast = new FileFast(this);
        messagesFast = fileFast.readFile();
        if (messagesFast.size() == 0){
            messagesFast = new ArrayList<>();
            messagesFast.add(Language.getString(this, R.string.title_am_oprit));
            messagesFast.add(Language.getString(this, R.string.title_parasit_parcarea));
            messagesFast.add(Language.getString(this, R.string.title_parcat));
            messagesFast.add(Language.getString(this, R.string.title_drum_cu_circulatie_restr));
            messagesFast.add(Language.getString(this, R.string.title_accid));

            fileFast.writeFile(messagesFast);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Anchors the list at its last rows and scrolls to the end, so the newest entries are in
        // view after returning.
        listViewCurrentMessages.setStackFromBottom(true);
        listViewCurrentMessages.smoothScrollToPosition(adapterCurrent.getCount());
        setLanguage();
        _handler = new Handler();
        if (_downloaderMesseges != null)
            _handler.removeCallbacksAndMessages(null);

        // Each run starts a fetch, then posts itself again on _handler, so the chain continues
        // until onPause removes it.
        _downloaderMesseges = new Runnable() {
            @Override
            public void run() {
                runAsyncTask(ActionFunction.GET_MESSAGE_BY_DAY, "", 0);

                // The refresh preference counts minutes; a result of 0 becomes 1. For example, a
                // preference of "5" gives 5 * 60000 = 300000 ms between fetches.
                int interval = Utils.stringToInt(_preferences.get_refresh());
                if (interval == 0)
                    interval = 1;//daca de exemplu e 0 minute
                _handler.postDelayed(_downloaderMesseges, interval * 60000);//converit in milisecunde
            }
        };
        // Runs the Runnable directly instead of posting it, so the first fetch leaves at once and
        // only the later ones wait for the interval.
        startRepeatingTask();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause(){
        try {
            // Removes the pending run before the references are cleared; the catch absorbs the
            // case where _handler is already null.
            stopRepeatingTask();
            _handler.removeCallbacksAndMessages(null);
            _handler = null;
            _downloaderMesseges = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();
    }

    private void setLanguage() {
        ImageView imageSend = findViewById(R.id.send_message);
        // Only "en" and "ro" change the send icon; any other language keeps the image set by the
        // layout.
        if (_preferences.get_language().equalsIgnoreCase("en")) {
            imageSend.setImageResource(R.drawable.send_message);
        } else if( _preferences.get_language().equalsIgnoreCase("ro")){
            imageSend.setImageResource(R.drawable.send_message_ro);
        }
        setEditLanguage(R.id.txt_new_message, R.string.title_message);
        setTextViewLanguage(R.id.txt_refresh, R.string.refresh);
    }

    private void setTextViewLanguage(int id, int strID){
        TextView t = findViewById(id);
        t.setText(Language.getString(this, strID));
    }

    private void setEditLanguage(int id, int strID){
        EditText t = findViewById(id);
        t.setHint(Language.getString(this, strID));
    }

    /**
     * True shows only the spinner. False hides it and shows the list if the adapter has rows;
     * otherwise it shows the empty text, which asks to verify the settings when no vehicle is set.
     */
    private void setListVisible(boolean loading){
        TextView txtEmpty = findViewById(R.id.txt_current_messages_empty);
        ProgressBar pbLoading = findViewById(R.id.pb_loading);
        if (loading) {
            pbLoading.setVisibility(View.VISIBLE);
            listViewCurrentMessages.setVisibility(View.GONE);
            txtEmpty.setVisibility(View.GONE);

        } else {
            pbLoading.setVisibility(View.GONE);
            if (adapterCurrent.getCount() != 0) {
                listViewCurrentMessages.setVisibility(View.VISIBLE);
                txtEmpty.setVisibility(View.GONE);
            } else {
                listViewCurrentMessages.setVisibility(View.GONE);
                txtEmpty.setVisibility(View.VISIBLE);
                if (_vehiculId == 0){
                    txtEmpty.setText(Language.getString(this, R.string.title_verify_settings));
                }else {
                    txtEmpty.setText(Language.getString(this, R.string.title_no_messages));
                }
            }
        }

        // Runs in both branches so the list stays pinned to its last row after each reload.
        listViewCurrentMessages.setStackFromBottom(true);
        listViewCurrentMessages.smoothScrollToPosition(adapterCurrent.getCount());
    }

    /**
     * Calls run on the current thread, so it must be called after onResume has created
     * _downloaderMesseges and _handler.
     */
    void startRepeatingTask() {
        _downloaderMesseges.run();
    }

    void stopRepeatingTask() {
        _handler.removeCallbacks(_downloaderMesseges);
    }

    @Override
    public void onStart() {
        super.onStart();
        listViewCurrentMessages.smoothScrollToPosition(adapterCurrent.getCount());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.messenger, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onRefresh(View view) {

        runAsyncTask(ActionFunction.GET_MESSAGE_BY_DAY, "", 0);
    }

    private void onClickItemListViewPredefs(){
        listViewFast.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only copies the phrase into the input field; the user still has to press
                // send.
                String str = (String)parent.getItemAtPosition(position);
                EditText editText = findViewById(R.id.txt_new_message);
                editText.setText(str);
            }
        });
    }

    /**
     * Without a vehicle, a toast is shown and nothing is sent. Otherwise the keyboard is hidden
     * even when the text is empty, and an empty text sends no request.
     */
    public void onSendNewMessage(View view) {
        if (_vehiculId == 0){
            Toast.makeText(this, Language.getString(this, R.string.title_enter_car_numver), Toast.LENGTH_SHORT).show();
            return;
        }
        EditText editText = findViewById(R.id.txt_new_message);
        String message = editText.getText().toString();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        if (message.isEmpty()) return;
        // The text stays in the field until the insert reply clears it, so a failed send keeps
        // what was typed.
        runAsyncTask(ActionFunction.CREATE_MESSAGE, message, 0);
    }

    /**
     * Selects the endpoint in doInBackground and the positional arguments that runAsyncTask
     * passes.
     */
    private enum ActionFunction
    {
        GET_MESSAGE_BY_DAY, CREATE_MESSAGE, FLAG_AS_READ;
    }

    /**
     * Each call builds a new task, because an AsyncTask instance can execute only once. The order
     * of the strings passed must match the indices read in doInBackground. mesaj is used only by
     * CREATE_MESSAGE and mesajID only by FLAG_AS_READ. When hasNumber() is false, nothing is sent.
     */
    private void runAsyncTask(ActionFunction actionFunction, String mesaj, long mesajID){
        if(!hasNumber()) return;
        MessengerAsyncTask asyncTask = new MessengerAsyncTask(actionFunction);
        asyncTask.delegate = this;
        Date today = new Date();

        switch (actionFunction){
            case GET_MESSAGE_BY_DAY:
                // The start date is today formatted as yyyy-MM-dd, so only messages from the
                // current day are requested.
                asyncTask.execute(_myToken, _preferences.get_comp_id() + "", _myLang, Utils.dateToString(today, "yyyy-MM-dd"), _vehiculId + "", _preferences.get_user_id(""));
                break;
            case CREATE_MESSAGE:
                asyncTask.execute(_myToken, _preferences.get_comp_id() + "", _myLang, _vehiculId + "",  mesaj, _preferences.get_user_name(""));
                break;
            case FLAG_AS_READ:
                asyncTask.execute(_myToken, _preferences.get_comp_id() + "", _myLang, mesajID + "");
                break;
        }
    }

    @Override
    public void processFinish(String output, int type) {
        try {
            if (Utils.isNullOrEmpty(output))
                throw new Exception("Null or empty response!");
            MesajeSoferRS response = MesajeSoferRS.deserialize(output);
            if (response == null)
                throw new Exception("Error on deserialize response!");
            // When succes is false, the toast text is the unexpected-error string followed by the
            // reply's errors and then its warnings.
            if (!response.succes) {
                String err = Language.getString(this, R.string.ErrUnexpected) + response.getErrors() + response.getWarnings();
                throw new Exception(err);
            }
            // echo identifies which request this reply answers; any value other than insert or
            // update is handled as a message list.
            switch (response.echo) {
                case "insert"://new message insert
                    EditText editText = findViewById(R.id.txt_new_message);
                    // Clearing the input and then refetching makes the sent message appear through
                    // the normal list reply.
                    editText.setText("");
                    runAsyncTask(ActionFunction.GET_MESSAGE_BY_DAY, "", 0);
                    break;
                case "update"://flag as read
                    break;
                default:
                    //cand e la deschiderea activitatii
                    adapterCurrent.setListItems(response.results);
                    adapterCurrent.notifyDataSetChanged();
                    //marcheaza mesajele primite ca fiind citite
                    for (int i=0; i<response.results.size(); i++) {
                        MesajSofer mesajSofer = response.results.get(i);
                        if (mesajSofer.directiaID == MesajSofer.MESAJ_DIRECTIE_CENTRU_VEHICUL && mesajSofer.statusID == MesajSofer.MESAJ_STATUS_NECITIT){//dispecer, necitit
                            runAsyncTask(ActionFunction.FLAG_AS_READ, "", mesajSofer.mesajID);
                        }
                    }
                    // Ends the loading state only after the adapter holds the new rows, so
                    // setListVisible picks the list or the empty text from the fresh count.
                    setListVisible(false);
                    break;
            }

        }catch (JsonSyntaxException ex) {
            // JSON parse errors are handled the same way as other failures, so the spinner is
            // always replaced.
            Utils.handleException(ex, getApplicationContext());
            setListVisible(false);
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
            // A failed reply also ends the loading state, so the list or its empty text shows.
            setListVisible(false);
        }
    }

    /**
     * One instance serves one request. It keeps its action and error state between the background
     * and UI callbacks.
     */
    private class MessengerAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Set by runAsyncTask before execute; onPostExecute calls it without a null check.
         */
        public AsyncResponse delegate = null;

        private ActionFunction _action;
        private ProgressDialog _waitDialog = null;
        /**
         * Set on the background thread and read in onPostExecute on the main thread, which runs
         * after doInBackground returns.
         */
        private boolean _errInTask = false;
        private String _errMessage = "";

        public MessengerAsyncTask(ActionFunction action){
            this._action = action;
        }

        @Override
        protected void onPreExecute() {
            _errInTask = false;
            _errMessage = "";
            // Only the fetch shows a cancelable modal progress dialog; sending and marking as read
            // run without one.
            if(this._action == ActionFunction.GET_MESSAGE_BY_DAY){
                _waitDialog = new ProgressDialog(MessengerActivity.this);
                _waitDialog.setTitle(Language.getString(MessengerActivity.this, R.string.loading));
                _waitDialog.setMessage(Language.getString(MessengerActivity.this, R.string.pleasewaitt));
                _waitDialog.setCancelable(true);
                _waitDialog.setIndeterminate(true);
                _waitDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {

            /*
             strings[0] = token
             strings[1] = companieID
             strings[2] = language
             GET_MESSAGE_BY_DAY: strings[3] = dataString, strings[4] = vehiculID, strings[5] = userID
             CREATE_MESSAGE: strings[3] = vehiculID, strings[4] = message, strings[5] = username
             FLAG_AS_READ: strings[3] = mesajID
             */
            // If the request goes well this will contain json
            String jsonResults = "";
            int responseCode = 0;
            // The stored access token is sent as a bearer credential in the Authorization header.
            String token = "Bearer " + strings[0];
            String companyID = strings[1];
            String lang = strings[2];
            HttpURLConnection urlConnection = null;

            try {

                String api = "";
                switch (_action) {
                    case GET_MESSAGE_BY_DAY:
                        String dateS = strings[3];
                        String vehiculID = strings[4];
                        String userID = strings[5];

                        // The date, message and username are URL-encoded, while the company,
                        // vehicle, user, message id and language values are appended as given.
                        api = Utils.getURL("mesajesofer")
                                + "?companieId=" + companyID
                                + "&dataDeLa=" + URLEncoder.encode(dateS, "UTF-8")
                                + "&vehiculId=" + vehiculID
                                + "&userId=" + userID
                                + "&lang=" + lang;

                        break;
                    case CREATE_MESSAGE:
                        vehiculID = strings[3];
                        String message =  strings[4];
                        String username =  strings[5];
                        api = Utils.getURL("mesajesofer/insertmesaj")
                                + "?companieId=" + companyID
                                + "&vehiculId=" + vehiculID
                                + "&descriere=" + URLEncoder.encode(message, "UTF-8")
                                + "&username=" + URLEncoder.encode(username, "UTF-8")
                                + "&lang=" + lang;

                        break;
                    case FLAG_AS_READ:
                        String msgID = strings[3];
                        api = Utils.getURL("mesajesofer/updatemesaj")
                                + "?companieId=" + companyID
                                + "&mesajId=" + msgID
                                + "&lang=" + lang;

                        break;
                }
                // All three actions use GET with every parameter in the query string; a
                // Content-Type header is set even though no body is written.
                URL url = new URL(api);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Authorization", token);
                urlConnection.connect();

                // The status is read before the body. For an error status, getInputStream throws
                // IOException, which leaves the code in the toast; for example, 401 gives the
                // invalid-request text followed by 401.
                responseCode = urlConnection.getResponseCode();
                // Body.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder buffer = new StringBuilder();
                String line;
                // readLine drops the line breaks, so the JSON arrives as a single joined string.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                reader.close();
                jsonResults = buffer.toString();
            } catch (MalformedURLException error) {
                _errInTask = true;
                // responseCode is still 0 here if the failure happened before the status was read.
                _errMessage = Language.getString(MessengerActivity.this, R.string.ErrInvalidURL) + responseCode;
                Utils.handleException(error);
            } catch (IOException e) {
                _errInTask = true;
                _errMessage = Language.getString(MessengerActivity.this, R.string.ErrInvalidRequest) + responseCode;
                Utils.handleException(e);
            } catch (Exception ex) {
                _errInTask = true;
                _errMessage = Language.getString(MessengerActivity.this, R.string.ErrUnexpected) + responseCode;
                Utils.handleException(ex);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // Only 200 passes the body on; any other status, including other 2xx codes, returns an
            // empty string, which processFinish rejects.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return jsonResults;
            } else {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (_waitDialog != null && _waitDialog.isShowing()) {
                    _waitDialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (_errInTask) {
                Toast.makeText(MessengerActivity.this, _errMessage, Toast.LENGTH_SHORT).show();
            }
            this.delegate.processFinish(result, 0);
        }
    }
}
