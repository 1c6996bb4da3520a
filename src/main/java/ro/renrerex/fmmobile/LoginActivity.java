/*
 * Collects the username, password and vehicle number, saves the chosen application server, and
 * posts the login through LoginAsyncTask. Every background task reports back to processFinish,
 * which tells the results apart by the call index each task was created with. A successful login
 * with an access token starts the stats request, saves the user, vehicle and company settings,
 * registers the device push token and opens MenuActivity. The stats reply is stored in the
 * preferences when it arrives. The password stays in a field between the click and the login
 * callback, because the callback only receives the JSON reply.
 */
package ro.renrerex.fmmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ro.renrerex.fmmobile.models.LoginRS;
import ro.renrerex.fmmobile.models.firebase.VehiculToken;

public class LoginActivity extends MenuBaseActivity
        implements AsyncResponse
{
    /**
     * Each task is built with one of these indexes and hands it back to processFinish, which is
     * how a reply is matched to the request that produced it.
     */
    private final static int CALL_INDEX_LOGIN = 0;
    private final static int CALL_INDEX_STATS = 1;
    private final static int CALL_INDEX_CONFIG = 2;
    private final static int CALL_INDEX_REGISTER = 3;

    private LoginAsyncTask _asyncTaskLogin = null;
    private StatsAsyncTask _asyncTaskStats = null;
    private AsyncTaskRegisterDevice _asyncTaskRegDevice = null;
    /**
     * Password from the last click that passed validation; processFinish saves it into the
     * settings because the login reply carries no password.
     */
    private String _lastUserPass = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // compl server
        EditText edt = findViewById(R.id.txtApplicationServer);
        if (edt != null) {
            // Prefills the server field with the value saved by a previous login.
            edt.setText(_preferences.get_appServer());
        }
    }

    public void btnLoginClick(View source)
    {
        String username = getUsername();
        String password = getPassword();
        String autoNumber = getAutoNumber();
        // Nothing is sent unless all three fields are non-empty after trimming.
        if (checkCredentials(username, password, autoNumber)) {
            _lastUserPass = password;
            // din edit
            EditText edt = findViewById(R.id.txtApplicationServer);
            if (edt != null) {
                String code = edt.getText().toString().trim();
                // Stored before the task starts, so the base URL refreshed on the next line
                // reflects what the user typed now rather than the value loaded in onCreate.
                _preferences.set_appServer(code);
                // resetez AICI , daca mai modific info server: ref in alte activity-uri
                Utils.URL_BASE = _preferences.get_serverUrlBase();
            }
                // cheama serviciul de login
            runAsyncTaskLogin(username, password, autoNumber);
        }
    }

    private String getUsername() {
        EditText edt = findViewById(R.id.txtUsername);
        return (edt != null) ? edt.getText().toString().trim() : "";
    }

    private String getPassword() {
        EditText edt = findViewById(R.id.txtPassword);
        return (edt != null) ? edt.getText().toString().trim() : "";
    }

    private String getAutoNumber() {
        EditText edt = findViewById(R.id.txtAutoNumber);
        return (edt != null) ? edt.getText().toString().trim() : "";
    }

    /**
     * Checks the fields in order and shows only the first one that is missing. For example, an
     * empty username and an empty password give just the UsernameRequired toast. Returns true only
     * when all three are filled.
     */
    private boolean checkCredentials(String username, String password, String autoNumber) {
        if (Utils.isNullOrEmpty(username)) {
            Toast.makeText(this
                    , Language.getString(this, R.string.UsernameRequired)
                    , Toast.LENGTH_SHORT).show();
        } else
        if (Utils.isNullOrEmpty(password)) {
            Toast.makeText(this
                    , Language.getString(this, R.string.PasswordRequired)
                    , Toast.LENGTH_SHORT).show();
        } else
        if (Utils.isNullOrEmpty(autoNumber)) {
            Toast.makeText(this
                    , Language.getString(this, R.string.AutoNumberRequired)
                    , Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }

    private void runAsyncTaskLogin(String username, String password, String autoNumber) {
        // A pending login task is cancelled and replaced. A new AsyncTask is created each time
        // because an instance can execute only once. A cancelled AsyncTask skips onPostExecute, so
        // only the latest request reaches processFinish.
        boolean isRunning = (_asyncTaskLogin != null);
        // check if running
        if (isRunning) {
            _asyncTaskLogin.cancel(true);
            _asyncTaskLogin = null;
        }
        _asyncTaskLogin = new LoginAsyncTask(this, CALL_INDEX_LOGIN);
        _asyncTaskLogin.delegate = this;

        _asyncTaskLogin.execute(username, password, autoNumber);
    }

    private void runAsyncTaskStats(int companyId, String token, String userId) {
        boolean isRunning = (_asyncTaskStats != null);
        // check if running
        if (isRunning) {
            _asyncTaskStats.cancel(true);
            _asyncTaskStats = null;
        }
        _asyncTaskStats = new StatsAsyncTask(this, CALL_INDEX_STATS);
        _asyncTaskStats.delegate = this;

        // Parameter order is company id as text, token, language defaulting to "ro", then user id;
        // for example, company 12 is sent as "12".
        _asyncTaskStats.execute("" + companyId
                , token
                , _preferences.get_language("ro")
                , userId);
    }

    private void runAsyncTaskRegDevice(VehiculToken vehiculToken) {
        boolean isRunning = (_asyncTaskRegDevice != null);
        // check if running
        if (isRunning) {
            _asyncTaskRegDevice.cancel(true);
            _asyncTaskRegDevice = null;
        }
        _asyncTaskRegDevice = new AsyncTaskRegisterDevice(this, vehiculToken, CALL_INDEX_REGISTER, true);
        _asyncTaskRegDevice.delegate = this;

        // All values come from the preferences, so this must run after setSettings has saved the
        // new login, which is the order processFinish uses.
        _asyncTaskRegDevice.execute("" + _preferences.get_comp_id()
                , _preferences.get_comp_name("")
                , _preferences.get_user_id("")
                , _preferences.get_user_name("")
                , _preferences.get_language("ro")
                , _preferences.get_access_token(""));
    }

    @Override
    public void processFinish(String result, int callIndex) {
        try {
            // An empty result means the task caught an error or the server did not answer 200. The
            // task has already shown a toast for any error it caught, and nothing else happens
            // here.
            if (!Utils.isNullOrEmpty(result)) {
                // switch
                if (callIndex == CALL_INDEX_LOGIN) {
                    // > token, ->stats, -> MenuActivity with companie name
                    GsonBuilder gsonb = new GsonBuilder();
                    Gson gson = gsonb.create();
                    LoginRS loginRs = gson.fromJson(result, LoginRS.class);
                    String userName = "";
                    String userId = "";
                    String userRole = "";
                    String nrInmatriculare = "";
                    String cod = "";
                    int vehiculId = 0;
                    String accesToken = "";
                    boolean isToken = false;
                    String companyName = "";
                    int companyId = 0;
                    String errMsg = "";

                    // A null parse result skips straight to the generic error toast below.
                    if (loginRs != null) {
                        if (loginRs.succes){
                             userName = loginRs.user_name;
                             userId = loginRs.user_id;
                             userRole = loginRs.user_role;

                            if (loginRs.vehicul != null) {
                                nrInmatriculare = loginRs.vehicul.nrInmatriculare;
                                vehiculId = loginRs.vehicul.vehiculId;
                                cod = loginRs.vehicul.cod;
                            }
                            if (loginRs.token != null && !Utils.isNullOrEmpty(loginRs.token.access_token)) {
                                accesToken = loginRs.token.access_token;
                                isToken = true;
                            }
                            if (loginRs.companie != null) {
                                companyName = loginRs.companie.descriere;
                                companyId = loginRs.companie.id;
                            }

                            // run taskStats
                            runAsyncTaskStats(companyId, accesToken, userId);

                            // Only the AdminSistem role, compared ignoring case, reveals the
                            // tracking checkbox.
                            if (!Utils.isNullOrEmpty(userRole) && userRole.equalsIgnoreCase("AdminSistem")) {
                                CheckBox chkButton = findViewById(R.id.chkTrackingService);
                                if (chkButton != null)
                                    chkButton.setVisibility(View.VISIBLE);
                            }
                        }else
                            errMsg = Language.getString(this, R.string.ErrUnexpected) + loginRs.getErrors() + loginRs.getWarnings();

                    }
                    // isToken is true only for a successful reply with a non-empty access token. A
                    // successful reply without a token leaves errMsg empty and falls through to
                    // the generic ErrUnexpected toast.
                    if (isToken) {
                        _preferences.setSettings(userName
                                                , _lastUserPass
                                                , userId
                                                , userRole
                                                , nrInmatriculare
                                                , vehiculId
                                                , cod
                                                , accesToken
                                                , companyName
                                                , companyId);

                         VehiculToken vehiculToken = new VehiculToken();
                         // The vehicle id and number are read back from the settings saved just
                         // above, not taken from loginRs.
                         vehiculToken.vehiculId = _preferences.get_auto_id();
                         vehiculToken.nrInmatriculare = _preferences.get_auto_number("");
                         vehiculToken.token = getDeviceRegToken();
                         vehiculToken.delete = false;
                         // register Token and other data
                         runAsyncTaskRegDevice(vehiculToken);
                         // here i always save with new REG TOKEN
                        _preferences.set_deviceRegToken(vehiculToken.token);

                        // open menu
                        Intent intent = new Intent(this, MenuActivity.class);
                        startActivity(intent);
                    } else
                    Toast.makeText(this
                            , (!Utils.isNullOrEmpty(errMsg) ? errMsg : Language.getString(this, R.string.ErrUnexpected))
                            , Toast.LENGTH_LONG).show();

                } else
                if (callIndex == CALL_INDEX_STATS) {
                    // The stats reply is stored as received, without being parsed here.
                    _preferences.update_statusuri(result);
                }
            }
        } catch (Exception ex) {
            // Any failure ends here, such as JSON that cannot be parsed. When parsing fails, no
            // settings are saved and the menu is not opened.
            Utils.handleException(ex, getApplicationContext());
        }
    }
}
