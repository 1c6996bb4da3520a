/*
 * Lets the user raise or withdraw an SOS alert for the vehicle id stored in FMPreferences, and
 * keeps the alert state across visits to the screen. A tap goes through runAsyncTask, which draws
 * a yellow processing state and starts SOSAsyncTask. That task sends a GET request to the
 * mesajesos/insertmesaj endpoint and hands the body back through processFinish. processFinish
 * deserializes the reply into _rs, draws the sent, failed or cancelled state, and its no-argument
 * setters also save a status code in preferences. onCreate reads that code back through
 * reloadSosUI, while last_sos_message keeps the string resource that onStart shows again in the
 * current language.
 */
package ro.renrerex.fmmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import ro.renrerex.fmmobile.models.MesajeSOSRS;

public class SOSActivity extends Activity implements AsyncResponse {


    /**
     * Tells which request is in flight; processFinish reads it from last_action, not from the int
     * it receives, to choose between cancel and send drawing.
     */
    private enum ActionFunction {
        CREATE_SOS,
        CANCEL_SOS
    }

    /**
     * Last deserialized reply, whose succes flag drives the no-argument setSendSOSValues and
     * setCancelValues. processFinish sets it to null when deserialization returns null.
     */
    private MesajeSOSRS _rs = new MesajeSOSRS();
    private FMPreferences _preferences;
    private String _myLang;
    private String _myToken;


    /**
     * Stays 0 until onCreate reads it; any value of 0 or less makes hasNumber block the request.
     */
    private int _vehiculId;
    private ActionFunction last_action;


    /**
     * Codes written with set_sos_status and read back by reloadSosUI. Codes saved by earlier runs
     * must still match these cases.
     */
    final int SOS_NOT_SENT = 0;
    final int SOS_SENT_SUCCESS = 1;
    final int SOS_SENT_FAILED = 2;
    final int CANCEL_SENT_SUCCESS = 3;
    final int CANCEL_SENT_FAILED = 4;
    /**
     * Holds a string resource id rather than text, so onStart can translate it again after a
     * language change.
     */
    private int last_sos_message;

    public SOSActivity() {
        _myLang = "";
        _myToken = "";
        _vehiculId = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos);

        try {
            _preferences = new FMPreferences(this);
            _vehiculId = _preferences.get_auto_id();
            _myToken = _preferences.get_access_token("");
            _myLang = Language.setDefaultLocale(this);
            // Set before reloadSosUI so that the state setters it calls can overwrite it.
            // SOS_SENT_SUCCESS leaves emmsucces, CANCEL_SENT_FAILED leaves cancelnotsent, and a
            // reset keeps nocurrentemmergency.
            last_sos_message=R.string.nocurrentemmergency;

            reloadSosUI();

        } catch (Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, onBack opens MenuActivity with noSplash set to "1", and
        // finishAffinity closes this task's activities.
        onBack(findViewById(android.R.id.content));
    }

    public void onBack(View view) {
        try {
            Intent intent = new Intent(this, MenuActivity.class);
            intent.putExtra("noSplash", "1");
            startActivity(intent);
            finishAffinity();

        } catch (Exception e) {
            Utils.handleException(e, getApplicationContext());
        }
    }


    private void reloadSosUI() {
        // Redraws from the saved code without saving it again, because the boolean overloads only
        // draw. Codes 0 and 3 both show the idle screen, and a code outside 0 to 4 matches no case
        // and leaves the layout as inflated.
        int sos_status = _preferences.get_sos_status();

        switch (sos_status) {
            case SOS_NOT_SENT:
                resetSosUI();
                break;

            case SOS_SENT_SUCCESS:
                setSendSOSValues(true);
                break;

            case SOS_SENT_FAILED:
                setSendSOSValues(false);
                break;

            case CANCEL_SENT_SUCCESS:
                resetSosUI();
                break;

            case CANCEL_SENT_FAILED:
                setCancelValues(false);
                break;

        }
    }


    /**
     * Both buttons share runAsyncTask; the action sets the anulare flag and decides which failed
     * state processFinish draws.
     */
    public void onClickSendSOS(View view) {
        runAsyncTask(ActionFunction.CREATE_SOS);
    }

    public void onClickCancelSOS(View view) {
        runAsyncTask(ActionFunction.CANCEL_SOS);
    }

    private boolean hasNumber() {
        if (_vehiculId <= 0) {
            Toast.makeText(this, Language.getString(this, R.string.title_enter_car_numver), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Draws from _rs.succes and also persists the matching code, so a failed send is restored as
     * failed when the screen opens again.
     */
    private void setSendSOSValues() {

        setSendSOSValues(_rs.succes);

        if (_rs.succes) {
            _preferences.set_sos_status(SOS_SENT_SUCCESS);
        } else {
            _preferences.set_sos_status(SOS_SENT_FAILED);
        }
    }

    /**
     * On true, the disc is greyed and disabled so a second SOS cannot be sent, and cancel is
     * enabled. On false, the disc is enabled for a retry and cancel is disabled. The bar is red
     * either way, and the cancel image is sos_cancel for "en" or a _ro variant for any other
     * language.
     */
    private void setSendSOSValues(boolean sos_send) {

        ImageView img_disc = findViewById(R.id.sos_disc);
        ImageView bar_disc = findViewById(R.id.sos_img_bar);
        TextView text_disc = findViewById(R.id.sos_txt_result);
        ImageView img_cancel = findViewById(R.id.sos_cancel);
        RelativeLayout layout_bar = findViewById(R.id.slayout_bar);

        if (sos_send) {

            img_disc.setImageResource(R.drawable.sos_disk_gray);
            img_disc.setEnabled(false);
            bar_disc.setImageResource(R.drawable.sos_bar_red);
            text_disc.setText(translate(R.string.emmsucces));
            last_sos_message=R.string.emmsucces;
            if (_preferences.get_language().equalsIgnoreCase("en"))
                img_cancel.setImageResource(R.drawable.sos_cancel);
            else
                img_cancel.setImageResource(R.drawable.sos_cancel_rol);

            layout_bar.setBackgroundColor(Color.parseColor("#FF0000"));
            img_cancel.setEnabled(true);
        } else {

            img_disc.setImageResource(R.drawable.sos_disc_red);
            img_disc.setEnabled(true);

            bar_disc.setImageResource(R.drawable.sos_bar_red);
            if (_preferences.get_language().equalsIgnoreCase("en"))
                img_cancel.setImageResource(R.drawable.sos_cancel_disabled);
            else
                img_cancel.setImageResource(R.drawable.sos_cancel_disabled_ro);
            img_cancel.setEnabled(false);

            text_disc.setText(translate(R.string.emmnotsucces));

            layout_bar.setBackgroundColor(Color.parseColor("#FF0000"));
            last_sos_message=R.string.emmnotsucces;

        }
    }

    /**
     * Same pattern as setSendSOSValues(): draw from _rs.succes, then persist CANCEL_SENT_SUCCESS
     * or CANCEL_SENT_FAILED.
     */
    private void setCancelValues() {

        setCancelValues(_rs.succes);

        if (_rs.succes) {
            this._preferences.set_sos_status(CANCEL_SENT_SUCCESS);
        } else {
            this._preferences.set_sos_status(CANCEL_SENT_FAILED);
        }
    }

    private void setCancelValues(boolean cancel_sos) {

        ImageView img_disc = findViewById(R.id.sos_disc);
        ImageView bar_disc = findViewById(R.id.sos_img_bar);
        TextView text_disc = findViewById(R.id.sos_txt_result);
        ImageView img_cancel = findViewById(R.id.sos_cancel);
        RelativeLayout layout_bar = findViewById(R.id.slayout_bar);

        if (cancel_sos) {

            img_disc.setImageResource(R.drawable.sos_disc_red);
            img_disc.setEnabled(true);
            bar_disc.setImageResource(R.drawable.sos_bar_green);
            if (_preferences.get_language().equalsIgnoreCase("en"))
                img_cancel.setImageResource(R.drawable.sos_cancel_disabled);
            else
                img_cancel.setImageResource(R.drawable.sos_cancel_disabled_ro);
            img_cancel.setEnabled(false);
            layout_bar.setBackgroundColor(Color.parseColor("#23B354"));
            text_disc.setText(translate(R.string.cancelsent));
            // Remembers nocurrentemmergency rather than cancelsent, so a later onStart shows the
            // idle text. The 2000 ms timer does the same on screen: cancelsent shows for about two
            // seconds and then nocurrentemmergency, and its 1000 ms ticks do nothing.
            last_sos_message=R.string.nocurrentemmergency;
            CountDownTimer cont_timer = new CountDownTimer(2000, 1000) {
                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {

                    TextView text_disc = findViewById(R.id.sos_txt_result);
                    text_disc.setText(translate(R.string.nocurrentemmergency));
                }
            };
            cont_timer.start();

        } else {

            // A refused cancel keeps the alert active: the disc stays disabled and cancel is
            // enabled for another try, although the bar turns green.
            img_disc.setImageResource(R.drawable.sos_disk_gray);
            img_disc.setEnabled(false);
            bar_disc.setImageResource(R.drawable.sos_bar_green);
            layout_bar.setBackgroundColor(Color.parseColor("#23B354"));
            text_disc.setText(translate(R.string.cancelnotsent));
            last_sos_message=R.string.cancelnotsent;
            if (_preferences.get_language().equalsIgnoreCase("en"))
                img_cancel.setImageResource(R.drawable.sos_cancel);
            else
                img_cancel.setImageResource(R.drawable.sos_cancel_rol);
            img_cancel.setEnabled(true);
        }
    }

    /**
     * Idle state with a green bar, an enabled red disc and a disabled cancel button;
     * last_sos_message is not changed here.
     */
    private void resetSosUI() {
        ImageView img_disc = findViewById(R.id.sos_disc);
        ImageView bar_disc = findViewById(R.id.sos_img_bar);
        TextView text_disc = findViewById(R.id.sos_txt_result);
        ImageView img_cancel = findViewById(R.id.sos_cancel);
        RelativeLayout layoutBar = findViewById(R.id.slayout_bar);

        layoutBar.setBackgroundColor(Color.parseColor("#23B354"));
        img_disc.setImageResource(R.drawable.sos_disc_red);
        img_disc.setEnabled(true);
        bar_disc.setImageResource(R.drawable.sos_bar_green);
        text_disc.setText(translate(R.string.nocurrentemmergency));
        if (_preferences.get_language().equalsIgnoreCase("en"))
            img_cancel.setImageResource(R.drawable.sos_cancel_disabled);
        else
            img_cancel.setImageResource(R.drawable.sos_cancel_disabled_ro);
        img_cancel.setEnabled(false);
    }

    /**
     * Shown while a request runs. The disc stays enabled and cancel is disabled, and
     * last_sos_message is not changed, so an onStart during the request shows the previous
     * message.
     */
    private void processingSosUI() {
        ImageView img_disc = findViewById(R.id.sos_disc);
        ImageView bar_disc = findViewById(R.id.sos_img_bar);
        TextView text_disc = findViewById(R.id.sos_txt_result);
        ImageView img_cancel = findViewById(R.id.sos_cancel);
        RelativeLayout dockLayout = findViewById(R.id.slayout_bar);

        dockLayout.setBackgroundColor(Color.parseColor("#FFCC00"));
        img_disc.setImageResource(R.drawable.sos_disc_yellow);
        img_disc.setEnabled(true);
        bar_disc.setImageResource(R.drawable.sos_bar_yallow);
        text_disc.setText(translate(R.string.processing));
        if (_preferences.get_language().equalsIgnoreCase("en"))
            img_cancel.setImageResource(R.drawable.sos_cancel_disabled);
        else
            img_cancel.setImageResource(R.drawable.sos_cancel_disabled_ro);
        img_cancel.setEnabled(false);
    }

    @Override
    public void onStart() {
        // Runs after onCreate and on each return to the screen. It replaces the result text with
        // the translated last_sos_message and relabels the two static labels.
        super.onStart();
        setLanguage();
        TextView text_disc = findViewById(R.id.sos_txt_result);
        text_disc.setText(translate(last_sos_message));

    }

    private void setTextViewLanguage(int id_view, int id_string) {
        ((TextView) findViewById(id_view)).setText(Language.getString(this, id_string));
    }

    private void setLanguage() {
        setTextViewLanguage(R.id.press, R.string.press);
        setTextViewLanguage(R.id.sosstatus, R.string.sosstatus);
    }

    private String translate(int id_string) {
        return Language.getString(this, id_string);
    }

    /**
     * The vehicle check comes first so that no processing state is drawn for a blocked request.
     * last_action is recorded before the task starts so that processFinish knows what was asked.
     */
    private void runAsyncTask(ActionFunction action) {

        if (!hasNumber()) {
            return;
        }

        last_action = action;

        processingSosUI();
        SOSAsyncTask asyncT = new SOSAsyncTask(action);
        asyncT.delegate = this;

        // Positional arguments read as arg[0] to arg[5] in doInBackground: token, company id,
        // language, vehicle id, user id and the cancel flag ("1" cancels, "0" creates). The ids
        // become strings by concatenation with "".
        asyncT.execute(_myToken, _preferences.get_comp_id() +
                        "",
                _myLang,
                _vehiculId + "",
                _preferences.get_user_id(""),
                action == ActionFunction.CANCEL_SOS ? "1" : "0"
        );
    }


    /**
     * The action argument is not used; last_action and the reply decide what is drawn. Each
     * failure path throws after drawing so that the catch blocks report it through
     * Utils.handleException.
     */
    @Override
    public void processFinish(String result, int action) {
        MesajeSOSRS mesajeSOSRS;
        try {

            // No reply counts as a refused one: the failed state of the last action is drawn and
            // stored, so the screen leaves the processing state.
            if (Utils.isNullOrEmpty(result)) {
                _rs = new MesajeSOSRS();
                if (last_action == ActionFunction.CANCEL_SOS) {
                    setCancelValues();
                } else {
                    setSendSOSValues();
                }
                // The failed state is already drawn and saved at this point; the throw only routes
                // the message to the handler.
                throw new Exception("Null or empty response!");
            }

            mesajeSOSRS = MesajeSOSRS.deserialize(result);

            // Assigned before the null check, so a null result leaves _rs null.
            this._rs = mesajeSOSRS;
            if (mesajeSOSRS == null) {
                throw new Exception("Error on deserialize response!");
            }


            if (!mesajeSOSRS.succes) {
                if (last_action == ActionFunction.CANCEL_SOS) {
                    setCancelValues();
                } else {
                    setSendSOSValues();
                }

                // Message is the localized unexpected-error text followed by the reply's errors
                // and then its warnings.
                String error = Language.getString(this, R.string.ErrUnexpected) + _rs.getErrors() + _rs.getWarnings();
                throw new Exception(error);
            }

            // Only the "insert" echo is handled, and the state follows the first result's anulat
            // flag rather than last_action. With no results or another echo, the screen stays in
            // the processing state. A null echo throws NullPointerException, which the general
            // catch reports.
            switch (_rs.echo) {
                case "insert":

                    if (_rs.results != null && _rs.results.size() > 0) {

                        if (_rs.results.get(0).anulat) {
                            setCancelValues();
                        } else {
                            setSendSOSValues();
                        }
                    }
                    break;
            }

        } catch (JsonSyntaxException jse) {
            Utils.handleException(jse, getApplicationContext());
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }


    /**
     * Started once per tap from runAsyncTask; it returns the reply body, or an empty string, to
     * the delegate.
     */
    private class SOSAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Must be set before execute, since onPostExecute calls it without a null check.
         */
        public AsyncResponse delegate = null;

        private ProgressDialog _waitDialog = null;
        private boolean _errInTask = false;
        private String _errMessage = "";
        private final ActionFunction _action;

        public SOSAsyncTask(ActionFunction action) {
            _action = action;
        }

        protected void onPreExecute() {
            _errInTask = false;
            _errMessage = "";

            _waitDialog = new ProgressDialog(SOSActivity.this);
            _waitDialog.setTitle(Language.getString(SOSActivity.this, R.string.loading));
            _waitDialog.setMessage(Language.getString(SOSActivity.this, R.string.pleasewaitt));
            // Being cancelable, the dialog can be dismissed by the user while the request keeps
            // running.
            _waitDialog.setCancelable(true);
            _waitDialog.setIndeterminate(true);
            _waitDialog.show();
        }

        protected String doInBackground(String... arg) {
            HttpURLConnection connection = null;

            int responseCode = 0;
            String url = "";
            String myToken = "";
            String myCompId = "";
            String myLang = "";
            String myVehId = "";
            String myUserId = "";
            String myCancelSos = "";
            String result = "";
            try {
                // The token is sent in the Authorization header with a "Bearer " prefix.
                myToken = "Bearer " + arg[0];
                myCompId = arg[1];
                myLang = arg[2];
                myVehId = arg[3];
                myUserId = arg[4];
                myCancelSos = arg[5];//1 for cancel creating SOS, 0 for creating SOS
                url = Utils.getURL("mesajesos/insertmesaj");
                // With company 5, vehicle 12, flag "1", user "u" and language "ro", the query
                // becomes ?companieId=5&vehiculId=12&anulare=true&userId=u&lang=ro. Any flag other
                // than "1" sends anulare=false.
                url = url + "?companieId=" + myCompId + "&vehiculId=" + myVehId + "&anulare=" + (myCancelSos.equalsIgnoreCase("1") ? "true" : "false") + "&userId=" + myUserId + "&lang=" + myLang;
                URL u = new URL(url);
                connection = (HttpURLConnection) u.openConnection();
                connection.setRequestMethod("GET");

                // Set HTTP Header
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                connection.setRequestProperty("Authorization", myToken);

                // Page loading
                connection.connect();

                // Get HTTP response code and read the body
                responseCode = connection.getResponseCode();
                // For a status of 400 or more, getInputStream throws IOException. The catch below
                // then appends the code already read, for example the invalid-request text
                // followed by 401.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                StringBuilder temp = new StringBuilder();
                while ((line = in.readLine()) != null) {
                    temp.append(line);
                }
                in.close();
                result = temp.toString();

            } catch (MalformedURLException malEx) {
                _errInTask = true;
                // responseCode is still 0 when the failure happens before the response code is
                // read, so the message ends in 0.
                _errMessage = Language.getString(SOSActivity.this, R.string.ErrInvalidURL) + responseCode;

                Utils.handleException(malEx);

            } catch (IOException ioEx) {
                _errInTask = true;
                _errMessage = Language.getString(SOSActivity.this, R.string.ErrInvalidRequest) + responseCode;

                Utils.handleException(ioEx);

            } catch (Exception ex) {
                _errInTask = true;
                _errMessage = Language.getString(SOSActivity.this, R.string.ErrUnexpected) + responseCode;

                Utils.handleException(ex);

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // The body is returned only for HTTP 200; any other code, including other 2xx codes,
            // yields "", which processFinish treats as no reply.
            return responseCode == HttpURLConnection.HTTP_OK ? result : "";

        }


        protected void onPostExecute(String result) {
            // Hide progress dialog
            try {
                if (_waitDialog != null && _waitDialog.isShowing()) {
                    _waitDialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Check for errors and display message
            if (_errInTask) {
                // The toast does not stop the delegate call below, so the failed state is still
                // drawn after an error.
                Toast.makeText(SOSActivity.this, _errMessage, Toast.LENGTH_SHORT).show();
            }

            // The 0 passed here carries no meaning, because processFinish ignores its action
            // argument.
            delegate.processFinish(result, 0);
        }
    }

}
