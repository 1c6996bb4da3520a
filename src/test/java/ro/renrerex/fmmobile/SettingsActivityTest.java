/*
 * Tests the settings screen and the detail screen for predefined messages, and holds the static
 * helpers that the service and profile tests import. Each test logs in with menu(), which waits
 * until the vehicle's configuration is stored, then opens settings through the menu's popup. It
 * types into the fields and checks FMPreferences, toasts and the server's Store. Every read of
 * Store here is done inside synchronized(Store.LOCK). Logins, token moves and index writes finish
 * on background tasks, so results are awaited with StubServer.idleUntil and a condition. The
 * helpers that read Robolectric's queues of started intents and stopped services remove what they
 * read, so the order of calls matters.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.google.zxing.client.android.CaptureActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import fleetserver.Store;
import ro.renrerex.fmmobile.models.LocalizariRS;

/**
 * SettingsActivity (and SettingsDetalsActivity) as the menu's "more" popup opens it. The helpers
 * here also serve ProfileActivityTest and ServiceActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Each test needs the server running before menu() can log in.
     */
    @Before
    public void setUp() {
        StubServer.start();
    }

    // Another user, password, vehicle and server.
    @Test
    public void changesUserVehicleAndServerAndMovesTheDeviceToken() {
        MenuActivity menu = menu("ion.pop", "sofer123", "B-01-ABC");
        FMPreferences prefs = new FMPreferences(menu);
        String token = prefs.get_deviceRegToken();
        // After login the device token is registered under vehicle 345, the id of B-01-ABC.
        assertTrue(registered(345, token));
        SettingsActivity settings = open(menu, R.id.actionSettings, SettingsActivity.class);
        assertEquals("ion.pop", text(settings, R.id.settings_username));
        assertEquals("B-01-ABC", text(settings, R.id.settings_driver_number));

        // Modify with the password field still empty is refused with a toast, read at once without
        // waiting on the server.
        settings.findViewById(R.id.btn_settings_auth_modify).performClick();
        assertEquals("The password is required.", ShadowToast.getTextOfLatestToast());

        type(settings, R.id.settings_username, "admin");
        type(settings, R.id.settings_password, "admin123");
        type(settings, R.id.settings_driver_number, "B-02-XYZ");
        // A new server host is typed; the assertions below expect URL_BASE to be rebuilt from it
        // as an https address.
        type(settings, R.id.settings_app_server, "login.gps-tracking.example");
        settings.findViewById(R.id.btn_settings_auth_modify).performClick();
        // All the asynchronous effects are awaited together: the new vehicle id, the fetched
        // statuses, and the same token moved from 345 to 346.
        StubServer.idleUntil(() -> prefs.get_auto_id() == 346 && !prefs.get_statusuri("").isEmpty()
                && registered(346, token) && !registered(345, token));

        assertTrue(ShadowToast.showedToast("Changes saved."));
        assertEquals("AdminSistem", prefs.get_user_role(""));
        assertEquals("admin123", prefs.get_user_pass(""));
        assertEquals("Transport Demo SRL", prefs.get_comp_name(""));
        // The token itself is unchanged; only the vehicle it is registered under changes.
        assertEquals(token, prefs.get_deviceRegToken());
        assertEquals("login.gps-tracking.example", prefs.get_appServer());
        assertEquals("https://login.gps-tracking.example/webapigps/api/", Utils.URL_BASE);
        // The tracking checkbox shows at once here, with the role stored just above; for the
        // driver in the multiple-drivers test it stays hidden.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.chkTrackingService).getVisibility());
    }

    // Another vehicle while one is assigned: the old vehicle's token is removed even when the
    // background requests wait their turn.
    @Test
    public void loggingInOnAnotherVehicleRemovesTheTokenFromTheFirst() {
        MenuActivity menu = menu("ion.pop", "sofer123", "B-01-ABC");
        FMPreferences prefs = new FMPreferences(menu);
        String token = prefs.get_deviceRegToken();
        assertTrue(registered(345, token));
        SettingsActivity settings = open(menu, R.id.actionSettings, SettingsActivity.class);
        // From here on, AsyncTask work waits on a paused executor and runs only when runAll is
        // called. Each idle step runs the queued requests until none is left, so this covers the
        // case where removing the first vehicle's token is delayed behind other work.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        type(settings, R.id.settings_password, "sofer123");
        type(settings, R.id.settings_driver_number, "B-02-XYZ");
        settings.findViewById(R.id.btn_settings_auth_modify).performClick();
        StubServer.idleUntil(() -> {
            background.runAll();
            return prefs.get_auto_id() == 346 && registered(346, token) && !background.hasQueuedTasks();
        });
        // The old registration is checked only after the queue is empty, so a removal that lands
        // late is not missed.
        assertFalse(registered(345, token));
    }

    // A refused login changes nothing that is stored.
    @Test
    public void refusedLoginKeepsTheStoredSettings() {
        // The login on B-99-NOP is expected to be refused by the server with a Romanian message.
        MenuActivity menu = menu("ion.pop", "sofer123", "B-01-ABC");
        FMPreferences prefs = new FMPreferences(menu);
        String accessToken = prefs.get_access_token("");
        SettingsActivity settings = open(menu, R.id.actionSettings, SettingsActivity.class);
        type(settings, R.id.settings_password, "sofer123");
        type(settings, R.id.settings_driver_number, "B-99-NOP");
        settings.findViewById(R.id.btn_settings_auth_modify).performClick();
        // String.valueOf turns a missing toast into "null", so the wait can poll before any toast
        // has appeared.
        StubServer.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Vehiculul B-99-NOP nu exista."));

        // The vehicle id, the access token and the GPS configuration all keep their earlier
        // values.
        assertEquals(345, prefs.get_auto_id());
        assertEquals(accessToken, prefs.get_access_token(""));
        assertTrue(prefs.hasConfigGPS());
    }

    // Reset after retyping the stored user, password and vehicle.
    @Test
    public void resetClearsEverythingAndTheMenuSendsToLogin() {
        MenuActivity menu = menu("ion.pop", "sofer123", "B-01-ABC");
        FMPreferences prefs = new FMPreferences(menu);
        String token = prefs.get_deviceRegToken();
        SettingsActivity settings = open(menu, R.id.actionSettings, SettingsActivity.class);
        // A wrong password is rejected with an immediate toast; no dialog opens and the vehicle id
        // stays 345.
        type(settings, R.id.settings_password, "wrong");
        settings.findViewById(R.id.btn_settings_auth_reset).performClick();
        assertEquals("Invalid user name or password.", ShadowToast.getTextOfLatestToast());
        assertEquals(345, prefs.get_auto_id());

        type(settings, R.id.settings_password, "sofer123");
        settings.findViewById(R.id.btn_settings_auth_reset).performClick();
        AlertDialog confirm = dialog();
        assertEquals("Reset the configuration? You will have to log in again.", shadowOf(confirm).getMessage().toString());
        // Earlier stops are drained from the queue so trackingStopped afterwards sees only the
        // stop caused by the reset.
        forgetStoppedServices();
        yes(confirm);
        // The token's removal from the server marks the reset as finished.
        StubServer.idleUntil(() -> !registered(345, token));

        assertEquals("Changes cancelled.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs.get_auto_id());
        assertEquals("", prefs.get_user_name(""));
        assertEquals("", prefs.get_access_token(""));
        assertFalse(prefs.hasConfigGPS());
        assertFalse(prefs.get_started_gps());
        assertTrue(trackingStopped());
        assertEquals("", text(settings, R.id.settings_username));
        // The server field goes back to the default host.
        assertEquals("login.fleet.example", text(settings, R.id.settings_app_server));

        // Back from settings after a reset tells the menu to reload. A menu built from that
        // intent, now without configuration, starts the login screen.
        settings.onBack(null);
        Intent back = started(settings, MenuActivity.class);
        assertTrue(back.getBooleanExtra("reloadGPS", false));
        MenuActivity again = Robolectric.buildActivity(MenuActivity.class, back).setup().get();
        started(again, LoginActivity.class);
    }

    // Refresh interval, language and link.
    @Test
    public void setsRefreshIntervalLanguageAndLink() {
        MenuActivity menu = menu("ion.pop", "sofer123", "B-01-ABC");
        FMPreferences prefs = new FMPreferences(menu);
        SettingsActivity settings = open(menu, R.id.actionSettings, SettingsActivity.class);

        // Tapping the refresh row swaps the information block for a picker ranged 1 to 60. Saving
        // stores the value as a string and brings the information block back.
        settings.findViewById(R.id.sett_layout_timp_refresh).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_time_refresh).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.setting_layout_information).getVisibility());
        NumberPicker picker = settings.findViewById(R.id.nb_time_refresh);
        assertEquals(1, picker.getMinValue());
        assertEquals(60, picker.getMaxValue());
        picker.setValue(15);
        settings.findViewById(R.id.btn_settings_time_modify).performClick();
        assertEquals("15", prefs.get_refresh());
        assertEquals("15 minutes", text(settings, R.id.setting_txt_refresh_time));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_layout_information).getVisibility());

        // A language switch relabels the open screen at once, including the refresh text built
        // from the stored value.
        settings.onclickRomanian(null);
        assertEquals("ro", prefs.get_language());
        assertEquals("Autentificare", text(settings, R.id.sett_txt_auth_fm));
        assertEquals("15 minute", text(settings, R.id.setting_txt_refresh_time));
        assertEquals("Modificare", text(settings, R.id.btn_settings_auth_modify));
        settings.onclickEnglish(null);
        assertEquals("en", prefs.get_language());
        assertEquals("Authentication", text(settings, R.id.sett_txt_auth_fm));

        // The link is stored exactly as typed.
        type(settings, R.id.settings_link, "https://login.fleet.example/GTService/Services/GT2.svc");
        settings.onOkLink(null);
        assertEquals("https://login.fleet.example/GTService/Services/GT2.svc", prefs.get_link());
        assertEquals("Changes saved.", ShadowToast.getTextOfLatestToast());
    }

    // Multiple drivers while on duty, and the tracking switch.
    @Test
    public void multipleDriversTakesTheDriverOffDutyAndTrackingSwitchStopsTracking() {
        MenuActivity menu = menu("ion.pop", "sofer123", "B-01-ABC");
        FMPreferences prefs = new FMPreferences(menu);
        // The driver is put on duty first, so the switch to multiple drivers has to take him off
        // duty. That shows both in the preferences and in the vehicle's flag on the server.
        duty(menu, true);
        SettingsActivity settings = open(menu, R.id.actionSettings, SettingsActivity.class);

        settings.findViewById(R.id.sett_layout_multi_driver).performClick();
        ToggleButton single = settings.findViewById(R.id.toggleSingleDriver);
        ToggleButton multi = settings.findViewById(R.id.toggleMultiDriver);
        assertTrue(single.isChecked());
        multi.performClick();
        assertFalse(single.isChecked());
        settings.findViewById(R.id.btn_settings_multi_modify).performClick();
        StubServer.idleUntil(() -> !prefs.get_driver_identif_status());
        assertTrue(prefs.get_multi_driver());
        // Switching to multiple drivers also resets the driver id to 0.
        assertEquals(0, (int) prefs.get_driver_id());
        synchronized (Store.LOCK) {
            assertFalse(Store.flag(Store.find("vehicule", "vehiculId", 345), "statusIdentificareSofer"));
        }

        // not an admin: hidden until six quick taps on the title
        CheckBox tracking = settings.findViewById(R.id.chkTrackingService);
        assertEquals(View.INVISIBLE, tracking.getVisibility());
        // Five taps leave the checkbox hidden and the sixth reveals it, so the threshold is
        // exactly six.
        for (int i = 0; i < 5; i++)
            settings.findViewById(R.id.setting_txt_settings).performClick();
        assertEquals(View.INVISIBLE, tracking.getVisibility());
        settings.findViewById(R.id.setting_txt_settings).performClick();
        assertEquals(View.VISIBLE, tracking.getVisibility());
        // Tracking is allowed after login, so the box starts checked; unchecking it withdraws the
        // permission to track and stops TrackingService.
        assertTrue(tracking.isChecked());
        forgetStoppedServices();
        tracking.performClick();
        assertFalse(prefs.get_allow_gps());
        assertFalse(prefs.canStartTrackingService());
        assertTrue(trackingStopped());
    }

    // Edit a predefined message; Messenger's quick replies then show it.
    @Test
    public void editedPredefinedMessageShowsInMessengersQuickReplies() {
        MenuActivity menu = menu("ion.pop", "sofer123", "B-01-ABC");
        Robolectric.buildActivity(MessengerActivity.class, open(menu, R.id.actionMessenger)).setup();
        // The controller is kept so the settings screen can be paused and resumed around the edit,
        // as when another screen covers it.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, open(menu, R.id.actionSettings)).setup();
        SettingsActivity settings = screen.get();
        ListView predefs = settings.findViewById(R.id.listViewPredefs);
        assertEquals(5, predefs.getAdapter().getCount());
        assertEquals("I have stopped", row(predefs, 0, R.id.txt_sett_predef_mess));

        // Clicking position 1 starts the detail screen with index 1, and settings is paused while
        // that screen is open.
        predefs.performItemClick(predefs.getAdapter().getView(1, null, predefs), 1, 1);
        Intent edit = started(settings, SettingsDetalsActivity.class);
        screen.pause();
        assertEquals(1, edit.getIntExtra("index", -1));
        SettingsDetalsActivity details = Robolectric.buildActivity(SettingsDetalsActivity.class, edit).setup().get();
        assertEquals(row(predefs, 1, R.id.txt_sett_predef_mess), text(details, R.id.settings_detail_fast));
        type(details, R.id.settings_detail_fast, "Leaving the depot now");
        details.onOk(null);
        assertTrue(details.isFinishing());
        // After resume the list shows the edited text, so settings reads the messages again. The
        // list is fetched again from the view before it is read.
        screen.resume();
        assertEquals("Leaving the depot now", row((ListView) settings.findViewById(R.id.listViewPredefs), 1, R.id.txt_sett_predef_mess));

        // A Messenger built after the edit shows the new text at the same position, while the
        // first row keeps its earlier value.
        MessengerActivity messenger = Robolectric.buildActivity(MessengerActivity.class, open(menu, R.id.actionMessenger)).setup().get();
        ListView quick = messenger.findViewById(R.id.list_fast_reply);
        assertEquals(5, quick.getAdapter().getCount());
        assertEquals("Leaving the depot now", row(quick, 1, R.id.txt_fast_reply_mess));
        assertEquals("I have stopped", row(quick, 0, R.id.txt_fast_reply_mess));
    }

    // Helpers (also used by ProfileActivityTest and ServiceActivityTest)

    /** Logs in as a user does, opens the menu with the intent the login sends and waits for the vehicle's configuration. */
    static MenuActivity menu(String user, String password, String plate) {
        // logIn returns the login screen after it has submitted; the menu is built from the intent
        // it started. The wait on hasConfigGPS means the vehicle's configuration request has
        // completed.
        LoginActivity login = StubServer.logIn(user, password, plate);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, started(login, MenuActivity.class)).setup().get();
        FMPreferences prefs = new FMPreferences(menu);
        StubServer.idleUntil(prefs::hasConfigGPS);
        return menu;
    }

    /** Picks an item of the menu's "more" popup and returns the intent it sends. */
    static Intent open(MenuActivity menu, int itemId) {
        // The popup's listener is called directly with the item, as a tap would do; the result is
        // null if nothing was started.
        menu.findViewById(R.id.btn_about_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        return shadowOf(menu).getNextStartedActivity();
    }

    /**
     * Also asserts that the intent targets the expected class, then builds that screen through
     * create, start and resume.
     */
    static <T extends Activity> T open(MenuActivity menu, int itemId, Class<T> screen) {
        Intent intent = open(menu, itemId);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next started intent for the screen, skipping others (the splash, the scanner ...). */
    static Intent started(Activity from, Class<?> screen) {
        // Intents are popped until one matches; those skipped are discarded, so a later call
        // cannot find them. When the queue runs out, an AssertionError is thrown.
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName()))
                return intent;
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    /** The latest shown dialog that asks something (progress dialogs left out). */
    static AlertDialog dialog() {
        // Searches from the newest shown dialog to the oldest. It skips ProgressDialog because it
        // extends AlertDialog, and ignores dialogs already closed; it returns null if none is
        // left.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing())
                return (AlertDialog) shown.get(i);
        return null;
    }

    /** Waits for a new question dialog after the given one, answers nothing. */
    static AlertDialog nextDialog(AlertDialog after) {
        // The wait ends only once the showing question differs from the one given, so it is still
        // satisfied while that one stays open behind a newer dialog.
        StubServer.idleUntil(() -> dialog() != null && dialog() != after);
        return dialog();
    }

    static void yes(AlertDialog dialog) {
        // The positive button is the "yes" of every confirmation used in these tests.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String text(Activity a, int id) {
        // Reads any TextView's text as a plain string.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Requires an EditText; setText fires the same watchers as typing.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String row(ListView list, int position, int textId) {
        // A fresh row view is built from the adapter, with no recycled view, and its text is read.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    static void forgetStoppedServices() {
        // Empties the queue of stopped services.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null)
            ;
    }

    /** Whether the app stopped the tracking service since forgetStoppedServices. */
    static boolean trackingStopped() {
        Intent stopped;
        // Stopped services are popped until the tracking service appears; any entries after it
        // stay in the queue.
        while ((stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null)
            if (TrackingService.class.getName().equals(stopped.getComponent().getClassName()))
                return true;
        return false;
    }

    /** Whether the stand-in server holds this device token for the vehicle. */
    static boolean registered(int vehiculId, String token) {
        synchronized (Store.LOCK) {
            // True when any device record holds both this vehicle id and this token.
            return !Store.where("dispozitive", d -> Store.is(d, "vehiculId", vehiculId) && Store.is(d, "token", token)).isEmpty();
        }
    }

    /** The last position the server reports now for the logged-in vehicle, asked through the app's own task. */
    static LocalizariRS locations(Activity a) {
        // Runs the app's LocationsAsyncTask with the stored company, user, access token, language
        // (English by default) and vehicle id. The one-element array lets the delegate lambda hand
        // back the raw answer, which is then parsed into LocalizariRS.
        FMPreferences prefs = new FMPreferences(a);
        String[] answer = new String[1];
        LocationsAsyncTask task = new LocationsAsyncTask(a, 0, true);
        task.delegate = (result, index) -> answer[0] = result;
        task.execute("" + prefs.get_comp_id(), prefs.get_user_id(""), prefs.get_access_token(""), prefs.get_language("en"), "" + prefs.get_auto_id());
        StubServer.idleUntil(() -> answer[0] != null);
        return LocalizariRS.deserialize(answer[0]);
    }

    /** Puts the logged-in driver on or off duty from the menu's duty popup, declaring the current odometer by the scanner. */
    static void duty(MenuActivity menu, boolean on) {
        FMPreferences prefs = new FMPreferences(menu);
        // Camera and location are granted so the duty flow can reach the scanner; the reading is
        // the current odometer with a decimal point.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        String reading = String.format(java.util.Locale.US, "%.1f", locations(menu).getOdometru());
        // The duty popup takes a reason and the target state, then the scanner's result is
        // delivered with request code 0.
        menu.findViewById(R.id.lay_online).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.txtReason)).setText("Shift");
        ((ToggleButton) popup.findViewById(R.id.btnDriverLogin)).setChecked(on);
        shadowOf(menu).receiveResult(started(menu, CaptureActivity.class), 0, new Intent().putExtra("last result", reading));
        // Done once the stored duty state matches the one asked for.
        StubServer.idleUntil(() -> prefs.get_driver_identif_status() == on);
    }

    /** The latest declared index record of the vehicle with this value, or null. */
    static JsonObject index(int vehiculId, int operatie, double value) {
        // Every matching record is visited and the last one kept; values count as equal within
        // 0.001. A record with no index reads as -1.
        synchronized (Store.LOCK) {
            JsonObject found = null;
            for (JsonObject i : Store.where("indexuri", i -> Store.is(i, "vehiculId", vehiculId) && Store.is(i, "operatie", operatie)
                    && Math.abs(Store.num(i, "index", -1) - value) < 0.001))
                found = i;
            return found;
        }
    }
}
