/*
 * Runs the settings screen: the user types a username, password, vehicle number and app server,
 * and a successful login replaces the stored configuration with the one the server returns. Every
 * server call goes through an async task whose result comes back to the single processFinish
 * callback, which branches on the CALL_INDEX code the task was created with. On a successful login
 * the code resets the old configuration, saves the new session in the inherited _preferences,
 * registers this device's token for the new vehicle and loads the company statuses. The screen
 * also edits the refresh interval, the single or multi driver option, the language, a link and the
 * predefined message list, and it holds a tracking service checkbox that is hidden from non-admin
 * users. Leaving goes through onBack, which hands _reloadConfigGPS to MenuActivity so that a reset
 * can restart GPS there.
 */
package ro.renrerex.fmmobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.List;

import ro.renrerex.fmmobile.models.LoginRS;
import ro.renrerex.fmmobile.models.SearchRS;
import ro.renrerex.fmmobile.models.firebase.VehiculToken;

public class SettingsActivity extends MenuBaseActivity implements AsyncResponse{

    /**
     * Rebuilt over a fresh messagesFast list each time setLanguage runs.
     */
    private SettingPredefArrayAdapter adapter;
    private ListView listViewPredefs;
    public List<String> messagesFast;

    /**
     * Each task kind keeps one slot, so starting a new call can cancel the one still pending.
     */
    private LoginAsyncTask _asyncTaskLogin = null;
    private StatsAsyncTask _asyncTaskStats = null;
    private AsyncTaskRegisterDevice _asyncTaskRegDevice = null;
    private DriverStatusAsyncTask _asyncTaskDriverStatus = null;

    private final String TAG_WRITE = "permission to write";
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * Each task is created with one of these codes and returns it as listenerIndex in
     * processFinish. Only LOGIN, STATS and DRIVER_STATUS have a branch there, so results under any
     * other code are dropped.
     */
    private static final int CALL_INDEX_LOGIN = 0;
    private static final int CALL_INDEX_STATS = 1;
    private static final int CALL_INDEX_CONFIG = 2;
    private static final int CALL_INDEX_REGISTER = 3;
    private static final int CALL_INDEX_DRIVER_STATUS = 4;

    /**
     * Assigned in setNbPickerTimeRefresh and read by setRefreshTimeFromPicker, so the picker has
     * to be set up before the refresh OK button can work.
     */
    private NumberPicker npTimeRefresh;
    /**
     * The login response carries no password, so the one typed in onOk is kept here until
     * processFinish passes it to setSettings.
     */
    private String _lastUserPass = "";

    /**
     * Set only by resetAllConfiguration and sent as the "reloadGPS" extra when the screen is left.
     */
    private boolean _reloadConfigGPS = false;
    /**
     * Singular and plural words for the refresh time unit; they stay empty until setLanguage fills
     * them.
     */
    String minut="",minuts="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed on entry even though the screen opens with edit fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_settings);
        // Any exception during setup goes to Utils.handleException, and the setup steps after it
        // are skipped.
        try{
            // The locale has to be applied before any Language.getString lookup, or the captions
            // would come out in the previous language.
            Language.setDefaultLocale(SettingsActivity.this);
            setLanguage();
            setRefreshTime();
            // Needs the stored refresh value to be an integer string, since parseInt throws on
            // anything else and that exception ends up in the catch below.
            setNbPickerTimeRefresh();
            setControlsMultiDriver();
            setTrackingServiceControl();

            // Fills the fields from preferences after the captions and controls are ready.
            loadData();
        }catch (Exception ex){
            Utils.handleException(ex, getApplicationContext());
        }
    }

    private void loadData(){
        // The password field always starts blank, so any change needs the password typed again.
        setControlsText(_preferences.get_user_name(""), _preferences.get_auto_number(""), "", _preferences.get_appServer());
        setLinkControlText();
        setLanguage();
        setRefreshTime();


    }

    @Override
    public void onResume() {
        // also lists the predefined messages again after one was edited in SettingsDetalsActivity
        super.onResume();
        // setLanguage also reads the predefined messages again and rebinds the list, which picks
        // up edits made on the detail screen.
        setLanguage();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        onBack(findViewById(android.R.id.content));
    }

    public void onBack(View v)
    {
        try {
            // Opens MenuActivity with "noSplash" set to "1" and the GPS reload flag, then
            // finishAffinity closes this activity together with the ones under it in the same
            // affinity.
            Intent it = new Intent(SettingsActivity.this, MenuActivity.class);
            it.putExtra("noSplash", "1");
            it.putExtra("reloadGPS", _reloadConfigGPS);
            SettingsActivity.this.startActivity(it);
            SettingsActivity.this.finishAffinity();
        }catch(Exception ex){
            Utils.handleException(ex, getApplicationContext());
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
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
            // The settings item is consumed here and does nothing.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setLinkControlText(){
        TextView tvControl = findViewById(R.id.settings_link);
        tvControl.setText(_preferences.get_link());
    }

    /**
     * A field whose view is missing from the layout is skipped rather than causing a failure.
     */
    private void setControlsText(String username, String nrAuto, String password, String appServer){
        EditText txtControl = findViewById(R.id.settings_username);
        if (txtControl != null){
            txtControl.setText(username);
        }

        txtControl = findViewById(R.id.settings_password);
        if (txtControl != null){
            txtControl.setText(password);
        }

        txtControl = findViewById(R.id.settings_driver_number);
        if (txtControl != null){
            txtControl.setText(nrAuto);
        }

        txtControl = findViewById(R.id.settings_app_server);
        if (txtControl != null){
            txtControl.setText(appServer);
        }
    }

    /**
     * Resets the whole configuration, but only after the typed username and password match the
     * stored ones (both trimmed, case-sensitive). The vehicle number only has to be non-empty. For
     * example, a stored user "ion" with "ion " typed passes, and "Ion" fails with the invalid
     * credentials toast.
     */
    public void onCancel(View v){
        String username = getUsername();
        String pass = getPassword();
        if (!checkCredentials(username, pass, getAutoNumber())){
            return;
        }

        if (!username.equals(_preferences.get_user_name("")) || !pass.equals(_preferences.get_user_pass(""))){
            Toast.makeText(SettingsActivity.this, Language.getString(SettingsActivity.this, R.string.InvalidUsernameOrPassword), Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Language.getString(SettingsActivity.this, R.string.action_settings));
        builder.setMessage(Language.getString(SettingsActivity.this, R.string.ConfirmResetConfiguration));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // The dialog cannot be dismissed without a choice, so the reset needs an explicit Yes.
        builder.setCancelable(false);

        builder.setPositiveButton(Language.getString(SettingsActivity.this, R.string.Yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int option) {
                // The Yes path shows the cancelled toast and clears the fields; the login path
                // calls the same method without either.
                resetAllConfiguration(true, true);
            }
        });
        builder.setNegativeButton(Language.getString(SettingsActivity.this, R.string.No), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int option) {
                arg0.cancel();
            }
        });

        builder.create().show();
    }

    /**
     * Every value the two release calls need is read from preferences and handed to its task
     * before resetSettings clears preferences, which is why those calls come first. The app server
     * is the only value written back to the fields.
     */
    private void resetAllConfiguration(boolean showAlert, boolean clearControls){
        //first of all, we try to logoff this device, if it was assigned a vehicle
        if (_preferences.get_auto_id() > 0){
            VehiculToken vehiculToken = new VehiculToken();
            vehiculToken.vehiculId = _preferences.get_auto_id();
            vehiculToken.nrInmatriculare = _preferences.get_auto_number("");
            vehiculToken.token = _preferences.get_deviceRegToken();
            vehiculToken.delete = true;//we want to remove it from the DB

            runAsyncTaskRegDevice(vehiculToken);
        }
        //then, eventually, we do the same for the driver's identification
        if (_preferences.get_driver_identif_status()) {
            // Sends status false with the current time, which releases the driver identification
            // on the server. The preferences for it are cleared only when that task reports
            // success in processFinish.
            runAsyncTaskDriverStatus(_preferences.get_auto_id(), _preferences.get_driver_id(), false, new Date(), _preferences.get_user_id(""), _preferences.get_access_token(""));
        }

        if (clearControls){
            setControlsText("", "", "", _preferences.get_appServer());
        }
        // Runs after both tasks have captured their arguments, so clearing preferences here does
        // not change what they send.
        _preferences.resetSettings();

        //third, we stop the instance of the GPS service
        stopTrackingService();

        //fourth, we tell menu to reload the GPS service
        _reloadConfigGPS = true;

        if (showAlert){
            Toast.makeText(SettingsActivity.this, Language.getString(SettingsActivity.this, R.string.title_modifs_cancelled),  Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks that all three fields are filled, then saves the app server and updates
     * Utils.URL_BASE before the login starts. Without that order the login would go to the old
     * server.
     */
    public void onOk(View v){
        String username = getUsername();
        String pass = getPassword();
        String numar = getAutoNumber();
        if (!checkCredentials(username, pass, numar)){
            return;
        }

        //we update the properties of this class with the values received from view
        _lastUserPass = pass;

        EditText txtControl = findViewById(R.id.settings_app_server);
        if (txtControl != null){
            // Trimmed. An empty server text is stored as it is.
            String sAppServer = txtControl.getText().toString().trim();
            _preferences.set_appServer(sAppServer);
            // The base URL is derived by preferences from the server just saved, and
            // Utils.URL_BASE is what the tasks use afterwards.
            Utils.URL_BASE = _preferences.get_serverUrlBase();
        }

        //then, we perform the async task in order to get the new settings
        runAsyncTaskLogin(username, pass, numar);

    }

    /**
     * Returns the trimmed text, or "" when the view is missing. getPassword and getAutoNumber work
     * the same way.
     */
    private String getUsername(){
        String username = "";
        EditText txtControl = findViewById(R.id.settings_username);
        if (txtControl != null){
            username = txtControl.getText().toString().trim();
        }

        return username;
    }

    private String getPassword(){
        String pass = "";
        EditText txtControl = findViewById(R.id.settings_password);
        if (txtControl != null){
            pass = txtControl.getText().toString().trim();
        }

        return pass;
    }

    private String getAutoNumber(){
        String numar = "";
        EditText txtControl = findViewById(R.id.settings_driver_number);
        if (txtControl != null){
            numar = txtControl.getText().toString().trim();
        }

        return numar;
    }

    /**
     * Checks the fields in the order username, password, number and shows one toast, for the first
     * empty one only. It returns true only when all three are non-empty.
     */
    private boolean checkCredentials(String username, String pass, String numar){
        boolean valid = false;
        if (Utils.isNullOrEmpty(username)){
            Toast.makeText(SettingsActivity.this, Language.getString(SettingsActivity.this, R.string.UsernameRequired), Toast.LENGTH_SHORT).show();
        }else if (Utils.isNullOrEmpty(pass)){
            Toast.makeText(SettingsActivity.this, Language.getString(SettingsActivity.this, R.string.PasswordRequired), Toast.LENGTH_SHORT).show();
        }else if (Utils.isNullOrEmpty(numar)){
            Toast.makeText(SettingsActivity.this, Language.getString(SettingsActivity.this, R.string.AutoNumberRequired), Toast.LENGTH_SHORT).show();
        }else{
            valid = true;
        }

        return valid;
    }

    /**
     * The list position is passed as "index", so it has to match the order of messagesFast. The
     * listener is set again after each adapter rebuild in setLanguage.
     */
    private void onClickItemListViewPredefs(){
        listViewPredefs.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SettingsActivity.this, SettingsDetalsActivity.class);

                intent.putExtra("index", position);
                SettingsActivity.this.startActivity(intent);
            }//End onItemClick
        });
    }

    /**
     * Highlights the tab that was picked: 1 is the messages tab, 2 the refresh time tab and 4 the
     * multi-driver tab. A value of 3 clears every highlight, and any other value changes nothing.
     */
    private void setLeftTopColors(int iTabActivated){
        LinearLayout btn1=findViewById(R.id.sett_layout_mess_predef);
        LinearLayout btn2=findViewById(R.id.sett_layout_timp_refresh);
        LinearLayout btn4=findViewById(R.id.sett_layout_multi_driver);

        if (iTabActivated == 1) {
            btn1.setBackgroundResource(R.drawable.settings_leftmenu2);

            btn2.setBackgroundResource(R.drawable.settings_leftmenu);

            btn4.setBackgroundResource(R.drawable.settings_leftmenu);

        } else if (iTabActivated == 2) {
            btn1.setBackgroundResource(R.drawable.settings_leftmenu);

            btn2.setBackgroundResource(R.drawable.settings_leftmenu2);

            btn4.setBackgroundResource(R.drawable.settings_leftmenu);

        } else if (iTabActivated == 3) {
            btn1.setBackgroundResource(R.drawable.settings_leftmenu);

            btn2.setBackgroundResource(R.drawable.settings_leftmenu);

            btn4.setBackgroundResource(R.drawable.settings_leftmenu);

        } else if (iTabActivated == 4) {
            btn1.setBackgroundResource(R.drawable.settings_leftmenu);

            btn2.setBackgroundResource(R.drawable.settings_leftmenu);

            btn4.setBackgroundResource(R.drawable.settings_leftmenu2);

        }

    }
    /**
     * Uses the singular word only when the stored value is exactly "1". For example "5" shows as
     * "5 " followed by the plural word.
     */
    private void setRefreshTime(){
        String refresh=_preferences.get_refresh();

        TextView txtRefresh=findViewById(R.id.setting_txt_refresh_time);
        if(refresh.equalsIgnoreCase("1"))
        {
            txtRefresh.setText(refresh+" "+ minut);
        }
        else
        {
            txtRefresh.setText(refresh+" "+ minuts);
        }
    }

    /**
     * Each tab handler sets the highlight and the visible panel with the same number, so the two
     * stay in step.
     */
    public void onClickTimeRefresh(View v)
    {setLeftTopColors(2);
        setControlsVisible(2);
    }
    public void onClickMessPredefs(View v) {
        setLeftTopColors(1);
        setControlsVisible(1);
    }
    public void onClickActType(View v) {setLeftTopColors(4);
        setControlsVisible(4);
    }
    /**
     * Shows one of the three panels and hides the other two. Tab 3 or any unknown number leaves
     * the visibility as it was.
     */
    private void setControlsVisible(int iTabActivated) {
        LinearLayout linInfo=findViewById(R.id.setting_layout_information);
        LinearLayout layout_time_refresh = findViewById(R.id.layout_time_refresh);

        LinearLayout layout_multi_driver = findViewById(R.id.layout_multi_driver);
        if (iTabActivated == 1)
        {
            linInfo.setVisibility(LinearLayout.VISIBLE);
            layout_time_refresh.setVisibility(LinearLayout.GONE);
            layout_multi_driver.setVisibility(LinearLayout.GONE);
        }
        else if (iTabActivated == 2)
            {
                linInfo.setVisibility(LinearLayout.GONE);
                layout_time_refresh.setVisibility(LinearLayout.VISIBLE);
                layout_multi_driver.setVisibility(LinearLayout.GONE);
            }
        else if (iTabActivated == 4)
        {
            linInfo.setVisibility(LinearLayout.GONE);
            layout_time_refresh.setVisibility(LinearLayout.GONE);
            layout_multi_driver.setVisibility(LinearLayout.VISIBLE);
        }

    }
    /**
     * The picker is limited to 1 to 60 minutes and wraps at the ends. Its change listener does
     * nothing, so a new value is saved only when onOkTimeRefresh runs.
     */
    private void setNbPickerTimeRefresh()
    {int refreshMinutes;
    String refresh=_preferences.get_refresh();
    refreshMinutes=Integer.parseInt(refresh);
        npTimeRefresh = findViewById(R.id.nb_time_refresh);
        npTimeRefresh.setWrapSelectorWheel(true);
        npTimeRefresh.setMinValue(1);
        npTimeRefresh.setMaxValue(60);

        npTimeRefresh.setValue(refreshMinutes);


        npTimeRefresh.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

            }
        });

    }

    /**
     * Makes the two toggles act as one choice, since clicking one sets the other to the opposite
     * state. Nothing is saved to preferences until onOkActType.
     */
    private void setControlsMultiDriver() {
        final ToggleButton toggleSingleDriver = findViewById(R.id.toggleSingleDriver);
        final ToggleButton toggleMultiDriver = findViewById(R.id.toggleMultiDriver);
        if (toggleSingleDriver != null && toggleMultiDriver != null) {
            boolean flag = _preferences.get_multi_driver();
            if (flag){
                toggleSingleDriver.setChecked(false);
                toggleMultiDriver.setChecked(true);
            }else{
                toggleSingleDriver.setChecked(true);
                toggleMultiDriver.setChecked(false);
            }
            toggleSingleDriver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e("single", "" + toggleSingleDriver.isChecked());
                    if (toggleSingleDriver.isChecked()) {
                        toggleMultiDriver.setChecked(false);
                    } else {
                        toggleMultiDriver.setChecked(true);
                    }
                }
            });
            toggleMultiDriver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e("multi", "" + toggleMultiDriver.isChecked());
                    if (toggleMultiDriver.isChecked()) {
                        toggleSingleDriver.setChecked(false);
                    } else {
                        toggleSingleDriver.setChecked(true);
                    }
                }
            });
        }
    }

    /**
     * Returns to the messages tab without saving the picker value.
     */
    public void onCancelTimeRefresh(View v)
    {
        setLeftTopColors(1);
        setControlsVisible(1);
    }
    public void onOkTimeRefresh(View v)
    {
        setLeftTopColors(1);
        setControlsVisible(1);
        setRefreshTimeFromPicker();
    }

    private void setRefreshTimeFromPicker()
    {String refresh=Integer.toString(npTimeRefresh.getValue());
        _preferences.set_refresh(refresh);

        TextView txtRefresh=findViewById(R.id.setting_txt_refresh_time);

        if (refresh.equalsIgnoreCase("1"))
        {
            txtRefresh.setText(refresh+" "+ minut);
        }
        else
            txtRefresh.setText(refresh+" "+ minuts);
    }

    public void onCancelActType(View v)
    {
        setLeftTopColors(1);
        setControlsVisible(1);
    }
    public void onOkActType(View v) {
        setLeftTopColors(1);
        setControlsVisible(1);
        setMultiDriverFromControls();
    }

    /**
     * Saves the multi-driver state read from the toggle even when it has not changed, and releases
     * an active driver identification first.
     */
    private void setMultiDriverFromControls() {
        ToggleButton toggleButton = findViewById(R.id.toggleMultiDriver);
        if (toggleButton != null) {
            //first, if the driver is identified we release that identification before changing the multi-driver option
            if (_preferences.get_driver_identif_status()) {
                runAsyncTaskDriverStatus(_preferences.get_auto_id(), _preferences.get_driver_id(), false, new Date(), _preferences.get_user_id(""), _preferences.get_access_token(""));
            }
            _preferences.set_multi_driver(toggleButton.isChecked());
        }
    }

    /**
     * Stores the language code, applies the locale again and refreshes every caption without
     * restarting the activity.
     */
    public void onclickRomanian(View v)
    {

        _preferences.set_language("ro");
        Language.setDefaultLocale(SettingsActivity.this);

        setLanguage();

    }
    public void onclickEnglish(View v)
    {
        _preferences.set_language("en");
        Language.setDefaultLocale(SettingsActivity.this);
        setLanguage();

    }
    /**
     * Sets every caption and hint again in the current language. It must find each view, since
     * these lookups have no null checks.
     */
    private void setLanguage()
    {
        setTextViewLanguage(R.id.sett_txt_auth_fm, R.string.title_setting_txt_autentifi);
        setTextViewLanguage(R.id.setting_txt_refresh, R.string.title_setting_txt_refresh);
        setTextViewLanguage(R.id.sett_txt_multi_driver, R.string.MultiDriver);

        setTextViewLanguage(R.id.setting_txt_autentifi_fm, R.string.title_setting_txt_autentifi_fm);
        setTextViewLanguage(R.id.settings_txt_input_data, R.string.title_settings_txt_input_data);
        setTextViewLanguage(R.id.setting_txt_settings, R.string.title_settings);
        // The unit words are loaded before setRefreshTime so that the refresh label uses the new
        // language.
        minut=Language.getString(SettingsActivity.this,R.string.title_minut);
        minuts=Language.getString(SettingsActivity.this,R.string.title_minuts);
        setRefreshTime();

        setEditLanguage(R.id.settings_username, R.string.title_settings_driver_username);
        setEditLanguage(R.id.settings_password, R.string.title_settings_driver_password);
        setEditLanguage(R.id.settings_driver_number, R.string.title_settings_driver_number);
        setEditLanguage(R.id.settings_app_server, R.string.AppServer);

        //here we set text for the multi driver option and its toggle buttons
        setTextViewLanguage(R.id.setting_txt_multi_driver, R.string.title_setting_txt_multi_diver_option);
        ToggleButton toggleSingle = findViewById(R.id.toggleSingleDriver);
        toggleSingle.setText(Language.getString(SettingsActivity.this, R.string.SingleDriver));
        ToggleButton toggleMulti = findViewById(R.id.toggleMultiDriver);
        toggleMulti.setText(Language.getString(SettingsActivity.this, R.string.MultiDriver));


        //here we set captions for action buttons
        Button btnAuthReset = findViewById(R.id.btn_settings_auth_reset);
        btnAuthReset.setText(Language.getString(SettingsActivity.this, R.string.Reset));
        Button btnAuthModify = findViewById(R.id.btn_settings_auth_modify);
        btnAuthModify.setText(Language.getString(SettingsActivity.this, R.string.Modify));

        Button btnTimeReset = findViewById(R.id.btn_settings_time_reset);
        btnTimeReset.setText(Language.getString(SettingsActivity.this, R.string.Reset));
        Button btnTimeModify = findViewById(R.id.btn_settings_time_modify);
        btnTimeModify.setText(Language.getString(SettingsActivity.this, R.string.Modify));

        Button btnMultiReset = findViewById(R.id.btn_settings_multi_reset);
        btnMultiReset.setText(Language.getString(SettingsActivity.this, R.string.Reset));
        Button btnMultiModify = findViewById(R.id.btn_settings_multi_modify);
        btnMultiModify.setText(Language.getString(SettingsActivity.this, R.string.Modify));

        // the predefined messages are kept per language (FileFast), so they are listed again here
        messagesFast = new FileFast(this).readFile();
        listViewPredefs = findViewById(R.id.listViewPredefs);
        adapter = new SettingPredefArrayAdapter(this, messagesFast);
        listViewPredefs.setAdapter(adapter);
        onClickItemListViewPredefs();
    }

    private void setTextViewLanguage(int idTextViewResource, int idStringResource){
        TextView textViewTitle = findViewById(idTextViewResource);
        textViewTitle.setText(Language.getString(SettingsActivity.this, idStringResource));
    }
    /**
     * Sets the hint, not the text, so values already typed stay in place.
     */
    private void setEditLanguage(int idEditViewResource, int idStringResource){
        EditText editViewTitle = findViewById(idEditViewResource);
        editViewTitle.setHint(Language.getString(SettingsActivity.this, idStringResource));
    }

    /**
     * Saves the link text exactly as shown, without trimming or checking it, and always shows the
     * saved toast.
     */
    public void onOkLink(View v){
        TextView txtControl = findViewById(R.id.settings_link);
        String link = txtControl.getText().toString();
        _preferences.set_link(link);

        Toast.makeText(SettingsActivity.this, Language.getString(SettingsActivity.this, R.string.title_modifs_saved), Toast.LENGTH_SHORT).show();
    }

    /**
     * Tap counter and the start of the current series of taps for onTapMultipleTimes.
     */
    private int count=0;
    private long startMillis=0;
    // six taps within three seconds reveal the tracking service checkbox for non-admin users
    public void onTapMultipleTimes(View v){
        if (_preferences.is_user_role_admin()) {
            return;
        }

        long endMillis = System.currentTimeMillis();
        // The three seconds count from the first tap of a series, not from the previous tap. Taps
        // at 0, 0.5, 1, 1.5, 2 and 2.5 s reach 6 and show the checkbox, while a tap 3.1 s after
        // the first starts a new series at 1.
        if (startMillis == 0 || (endMillis - startMillis) > 3000) {
            startMillis = endMillis;
            count = 1;
        } else {
            count++;
        }
        Log.e("tap count", "" + count);
        // Only the sixth tap shows the checkbox, and later taps do not hide it again.
        if (count == 6) {
            CheckBox chk = findViewById(R.id.chkTrackingService);
            if (chk != null) {
                chk.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Non-admins get INVISIBLE, so the checkbox keeps its place in the layout until it is
     * revealed. Its checked state mirrors the allow_gps preference.
     */
    private void setTrackingServiceControl(){
        CheckBox chk = findViewById(R.id.chkTrackingService);
        if (chk != null){
            if (_preferences.is_user_role_admin()){
                chk.setVisibility(View.VISIBLE);
            }else{
                chk.setVisibility(View.INVISIBLE);
            }
            chk.setChecked(_preferences.get_allow_gps());
        }
    }

    /**
     * Saves the checkbox state. Unchecking stops the service at once, while checking only stores
     * the permission and does not start the service here.
     */
    public void onCheckTrackingService(View v){
        try {
            CheckBox chk = findViewById(R.id.chkTrackingService);
            if (chk != null) {
                _preferences.set_allow_gps(chk.isChecked());

                if (!chk.isChecked()) {
                    stopTrackingService();
                }
            }
        }catch(Exception ex){
            Utils.handleException(ex, getApplicationContext());
        }
    }
    /**
     * Stops the service and marks it as not started in preferences, so other code reading that
     * flag sees the stop.
     */
    private void stopTrackingService() {
        Intent intent = new Intent(SettingsActivity.this, TrackingService.class);
        stopService(intent);

        _preferences.set_started_gps(false);
    }

    //Async tasks launch methods
    private void runAsyncTaskLogin(String authUserName, String authUserPass, String authAutoNumber) {
        // The login task reads its parameters in the order username, password, vehicle number.
        String[] values = new String[3];
        values[0] = authUserName;
        values[1] = authUserPass;
        values[2] = authAutoNumber;

        // A second OK press cancels the login still pending, so only the newest one is meant to
        // reach processFinish.
        if(_asyncTaskLogin!=null) {
            _asyncTaskLogin.cancel(true);
            _asyncTaskLogin = null;
        }

        _asyncTaskLogin = new LoginAsyncTask(this, CALL_INDEX_LOGIN);
        _asyncTaskLogin.delegate = this;
        _asyncTaskLogin.execute(values);
    }

    private void runAsyncTaskStats(int comp_id, String access_token, String user_id){
        if(_asyncTaskStats != null) {
            _asyncTaskStats.cancel(true);
            _asyncTaskStats = null;
        }

        _asyncTaskStats = new StatsAsyncTask(this, CALL_INDEX_STATS);
        _asyncTaskStats.delegate = this;

        // The company id is sent as a string, and the language falls back to "ro" when none is
        // stored.
        _asyncTaskStats.execute(comp_id + "", access_token, _preferences.get_language("ro"), user_id);
    }

    /**
     * Both registering and deregistering go through here; vehiculToken.delete picks which. The
     * company, user and access token are read from preferences at call time. A deregistration
     * cancels a task still pending; a registration lets it run first (AsyncTask runs them in
     * order), so a login still removes the token from the vehicle it replaces.
     */
    private void runAsyncTaskRegDevice(VehiculToken vehiculToken) {
        if (_asyncTaskRegDevice != null && vehiculToken.delete) {
            _asyncTaskRegDevice.cancel(true);
            _asyncTaskRegDevice = null;
        }

        _asyncTaskRegDevice = new AsyncTaskRegisterDevice(this, vehiculToken, CALL_INDEX_REGISTER, true);
        _asyncTaskRegDevice.delegate = this;

        // Parameters in the order company id, company name, user id, user name, language, access
        // token, all read when this method is called.
        _asyncTaskRegDevice.execute(
                _preferences.get_comp_id() + "",
                _preferences.get_comp_name(""),
                _preferences.get_user_id(""),
                _preferences.get_user_name(""),
                _preferences.get_language("ro"),
                _preferences.get_access_token("")
        );
    }

    /**
     * Every earlier driver status call still pending is cancelled, so only the newest status
     * change is sent.
     */
    private void runAsyncTaskDriverStatus(int autoId, int driverId, boolean status, Date dtIdStatus, String userId, String accessToken) {
        if(_asyncTaskDriverStatus != null) {
            _asyncTaskDriverStatus.cancel(true);
            _asyncTaskDriverStatus = null;
        }

        _asyncTaskDriverStatus = new DriverStatusAsyncTask(this, CALL_INDEX_DRIVER_STATUS);
        _asyncTaskDriverStatus.delegate = this;
        // Sends the date as a local time string without a zone in the "yyyy-MM-dd'T'HH:mm:ss"
        // form. The remaining arguments are fixed positional values that the task reads by
        // position.
        _asyncTaskDriverStatus.execute(autoId + "", driverId + "", status + "",
                Utils.dateToString(dtIdStatus, "yyyy-MM-dd'T'HH:mm:ss"),
                userId, accessToken, "ro", "", "", "", _preferences.get_comp_id() + "", "");
    }

    //Async tasks results catch methods
    @Override
    public void processFinish(String resultAsyncTask, int listenerIndex) {
        try {
            boolean hasAccesToken = false;
            String errMess = "";

            String authUsername = "", userId = "", authUserRole = "", auto_number = "", auto_code = "", access_token = "", comp_name = "";
            int auto_id = 0, comp_id = 0;

            // An empty or null result is ignored without any message, whichever task it came from.
            if (Utils.isNullOrEmpty(resultAsyncTask)) {
                return;
            }

            if (listenerIndex == CALL_INDEX_LOGIN) {
                Gson gson = new GsonBuilder().create();
                // A JSON string that Gson cannot parse throws here and goes to the catch below.
                LoginRS result = gson.fromJson(resultAsyncTask, LoginRS.class);

                if (result != null) {
                    if(result.succes) {
                        // The old session is cleared first, so the old vehicle's token and driver
                        // identification are released with the old values before the new ones are
                        // stored. Passing false, false keeps the typed fields and shows no
                        // cancelled toast.
                        resetAllConfiguration(false, false);

                        authUsername = result.user_name;
                        userId = result.user_id;
                        authUserRole = result.user_role;

                        if (result.vehicul != null) {
                            auto_number = result.vehicul.nrInmatriculare;
                            auto_id = result.vehicul.vehiculId;
                            auto_code = result.vehicul.cod;
                        }

                        if (result.token != null && !Utils.isNullOrEmpty(result.token.access_token)) {
                            hasAccesToken = true;
                            access_token = result.token.access_token;
                        }

                        if (result.companie != null) {
                            comp_id = result.companie.id;
                            comp_name = result.companie.descriere;
                        }

                        //load the statuses of the company
                        runAsyncTaskStats(comp_id, access_token, userId);

                        // The admin role check ignores case, and this only shows the checkbox.
                        // setTrackingServiceControl below sets its visibility again from the
                        // stored role.
                        if (!Utils.isNullOrEmpty(authUserRole) && authUserRole.equalsIgnoreCase("AdminSistem")) {
                            CheckBox chk = findViewById(R.id.chkTrackingService);
                            if (chk != null) {
                                chk.setVisibility(View.VISIBLE);
                            }
                        }
                    }else{
                        // The server's errors and warnings are appended to the generic message for
                        // the toast.
                        errMess = Language.getString(SettingsActivity.this, R.string.ErrUnexpected) + result.getErrors() + result.getWarnings();
                    }
                }

                // A success without an access token falls to the error toast. With errMess still
                // empty, that toast shows the generic message.
                if (hasAccesToken) {
                    VehiculToken vehiculToken;

                    // The configuration is stored here and only here, so a failed login leaves the
                    // old settings untouched.
                    _preferences.setSettings(authUsername, _lastUserPass, userId, authUserRole, auto_number, auto_id, auto_code, access_token, comp_name, comp_id);

                    vehiculToken = new VehiculToken();
                    vehiculToken.vehiculId = _preferences.get_auto_id();
                    vehiculToken.nrInmatriculare = _preferences.get_auto_number("");
                    // The current device token is fetched again instead of reusing the stored one,
                    // and that value is also saved back below.
                    vehiculToken.token = getDeviceRegToken();
                    vehiculToken.delete = false;//we want to save it in the DB, so it's not delete

                    //we register the token of this device for the vehicle received at login
                    runAsyncTaskRegDevice(vehiculToken);

                    //we also have to re-set the stored token of the mobile device in preferences
                    _preferences.set_deviceRegToken(vehiculToken.token);

                    Toast.makeText(SettingsActivity.this, Language.getString(SettingsActivity.this, R.string.title_modifs_saved),  Toast.LENGTH_SHORT).show();

                    setTrackingServiceControl();
                }else{
                    Toast.makeText(SettingsActivity.this, Utils.isNullOrEmpty(errMess) ? Language.getString(SettingsActivity.this, R.string.ErrUnexpected) : errMess, Toast.LENGTH_LONG).show();
                }
            }
            else if (listenerIndex == CALL_INDEX_STATS){
                // The raw JSON of the statuses is handed to preferences without being parsed here.
                _preferences.update_statusuri(resultAsyncTask);
            }
            else if (listenerIndex == CALL_INDEX_DRIVER_STATUS) {
                SearchRS response = SearchRS.deserialize(resultAsyncTask);

                if (response == null) {
                    // Both failure cases throw, so they reach the catch and Utils.handleException,
                    // and the driver identification preferences stay as they were.
                    throw new Exception("Error on deserialize response!");
                }

                if (!response.succes) {
                    errMess = Language.getString(SettingsActivity.this, R.string.ErrUnexpected) + response.getErrors() + response.getWarnings();
                    throw new Exception(errMess);
                }

                Log.e("FM_APP", "OK UpdateStatusIdentificareSofer");
                // On success the identification status, date and driver data are all cleared, so
                // the driver is no longer identified.
                _preferences.set_driver_identif_status(false);
                _preferences.set_driver_identif_date(null);
                _preferences.setDriverIdentification(0, "", "");
            }

        } catch (Exception ex) {

            // Failures from every branch end up here, so none of them reach the activity's caller.
            Utils.handleException(ex, getApplicationContext());

        }

    }

}
