/*
 * Covers the main menu and what leads to it: the cold start that routes to splash and login, login
 * validation and its effects on preferences and the stub server, the tiles and More popups, and
 * the duty toggle that identifies a driver with an odometer scan. setUp snapshots Store.data, and
 * tearDown puts the copy back, so writes made by the server during a test are undone. Helpers
 * split into what the user and device do (launching, typing, popups, permission and scanner
 * results) and what the server holds (queries on Store). Duty tests keep a fixed order: open the
 * popup, which first asks for the camera, fill in the reason or RFID, toggle, then answer the
 * scanner with a reading.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.google.zxing.client.android.CaptureActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import fleetserver.Store;
import ro.renrerex.fmmobile.models.LocalizariRS;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    private Application _app;
    /**
     * Preferences read and written by the app under test; assertions read the device-side state
     * through it.
     */
    private FMPreferences _prefs;
    /**
     * Deep copy of the server data taken before the test, so later edits to the live objects don't
     * change it.
     */
    private JsonObject _serverData;

    @Before
    public void setUp() {
        StubServer.start();
        // Store is read and replaced only under Store.LOCK, as every access in this class does.
        synchronized (Store.LOCK) {
            // A shallow copy would share the nested objects the test goes on to edit.
            _serverData = Store.data.deepCopy();
        }
        _app = RuntimeEnvironment.getApplication();
        _prefs = new FMPreferences(_app);
        // the user allowed the location when the phone asked
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The drivers' duty changes and odometer readings made here don't reach the other tests. */
    @After
    public void tearDown() {
        synchronized (Store.LOCK) {
            Store.data = _serverData;
        }
    }

    @Test
    public void coldStartWithoutVehicleShowsTheSplashThenTheLogin() {
        MenuActivity menu = coldStart();
        // the most recent first: the login was started over the splash
        assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // The second intent is the splash, started before the login.
        Intent splash = shadowOf(menu).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // no vehicle, no tracking
        assertFalse(_prefs.get_started_gps());
        // No tracking service was started.
        assertNull(shadowOf(_app).getNextStartedService());

        Activity splashScreen = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        assertFalse(splashScreen.isFinishing());
        // The splash finishes on its own once two seconds of looper time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splashScreen.isFinishing());
    }

    @Test
    public void logInStoresTheStatusesRegistersTheDeviceAndOpensTheMenuWithTracking() {
        LoginActivity login = loginScreen();
        type(login, R.id.txtUsername, "ion.pop");
        type(login, R.id.txtPassword, "sofer123");
        type(login, R.id.txtAutoNumber, "B-02-XYZ");
        button(login).performClick();
        // Login, status download and device registration finish separately, so the test waits for
        // all three. Registration is matched by the stored token and vehicle 346, the vehicle of
        // B-02-XYZ.
        StubServer.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null
                && !_prefs.get_statusuri("").isEmpty() && registered(_prefs.get_deviceRegToken(), 346));
        Intent menuIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menuIntent.getComponent().getClassName());
        assertEquals(346, _prefs.get_auto_id());
        synchronized (Store.LOCK) {
            // Every status of company 12 on the server must be cached in the preferences.
            assertEquals(Store.where("statusuri", st -> Store.is(st, "companieId", 12)).size(), _prefs.get_StatusRS().results.size());
        }

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        // The GPS settings come from a request of their own after the menu opens.
        StubServer.idleUntil(_prefs::hasConfigGPS);
        assertEquals(60000, _prefs.get_interval_gps());
        assertEquals("high", _prefs.get_accuracy_gps());
        assertFalse(_prefs.get_driver_identif());
        // tracking allowed (no driver identification): the service and its alarm are started
        assertEquals(TrackingService.class.getName(), shadowOf(_app).getNextStartedService().getComponent().getClassName());
        // Tracking also leaves an alarm scheduled with AlarmManager.
        assertNotNull(shadowOf((AlarmManager) _app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertTrue(_prefs.get_started_gps());
        // Without driver identification the duty area stays hidden.
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.lay_online).getVisibility());
    }

    @Test
    public void logInRefusesEmptyFieldsAndShowsTheServersError() {
        LoginActivity login = loginScreen();
        // Each click reports only the first empty field, in the order user name, password, plate.
        button(login).performClick();
        assertEquals(Language.getString(login, R.string.UsernameRequired), ShadowToast.getTextOfLatestToast());
        type(login, R.id.txtUsername, "ion.pop");
        button(login).performClick();
        assertEquals(Language.getString(login, R.string.PasswordRequired), ShadowToast.getTextOfLatestToast());
        type(login, R.id.txtPassword, "gresit");
        button(login).performClick();
        assertEquals(Language.getString(login, R.string.AutoNumberRequired), ShadowToast.getTextOfLatestToast());

        type(login, R.id.txtAutoNumber, "B-01-ABC");
        button(login).performClick();
        // String.valueOf turns a missing toast into the text "null", so the wait keeps polling
        // instead of throwing.
        StubServer.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Utilizator sau parola incorecta."));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login must neither open the menu nor store a vehicle id.
        assertEquals(0, _prefs.get_auto_id());
    }

    @Test
    public void tilesAndTheMorePopupOpenTheirScreens() {
        MenuActivity menu = openMenu("B-01-ABC");
        List<String> opened = new ArrayList<>();
        // txt_5 is left out of this loop because it opens a popup and starts no screen.
        for (int id : new int[]{R.id.txt_0, R.id.txt_1, R.id.txt_2, R.id.txt_3, R.id.txt_4, R.id.txt_6}) {
            menu.findViewById(id).performClick();
            opened.add(shadowOf(menu).getNextStartedActivity().getComponent().getShortClassName());
        }
        assertEquals(List.of(".SOSActivity", ".TicketsActivity", ".RouteActivity", ".ComplianceActivity",
                ".StatisticsActivity", ".ServiceActivity"), opened);

        opened.clear();
        // The About button and txt_5 both open a popup with the same visible items in the same
        // order, so the six screens are expected twice.
        for (int id : new int[]{R.id.btn_about_menu, R.id.txt_5}) {
            menu.findViewById(id).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            Menu items = popup.getMenu();
            assertFalse(items.findItem(R.id.actionOfflineMaps).isVisible());
            for (int i = 0; i < items.size(); i++)
                if (items.getItem(i).isVisible()) {
                    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(items.getItem(i));
                    opened.add(shadowOf(menu).getNextStartedActivity().getComponent().getShortClassName());
                }
        }
        List<String> more = List.of(".AccidentsActivity", ".MessengerActivity", ".GeocodingActivity",
                ".SettingsActivity", ".ProfileActivity", ".RadarActivity");
        List<String> twice = new ArrayList<>(more);
        twice.addAll(more);
        assertEquals(twice, opened);
    }

    @Test
    public void morePopupHidesGeocodingWhenTheVehicleDoesNotGeocodeClients() {
        // Vehicle B-02-XYZ does not geocode clients, so its popup hides the geocoding item but
        // keeps the radar item.
        MenuActivity menu = openMenu("B-02-XYZ");
        menu.findViewById(R.id.btn_about_menu).performClick();
        Menu items = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertFalse(items.findItem(R.id.actionGeocoding).isVisible());
        assertFalse(items.findItem(R.id.actionOfflineMaps).isVisible());
        assertTrue(items.findItem(R.id.actionRadar).isVisible());
    }

    // Single driver, found by the login user name; the odometer is mandatory on B-01-ABC
    @Test
    public void singleDriverGoesOnAndOffDutyWithTheScannedOdometer() throws Exception {
        MenuActivity menu = openMenu("B-01-ABC");
        // The menu's odometer reading is needed for the scanner check below, so the test waits
        // until it has loaded.
        StubServer.idleUntil(() -> lastOdometer(menu) != null);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.lay_online).getVisibility());
        assertEquals(Language.getString(menu, R.string.OffDuty), text(menu, R.id.txt_online));
        // Off duty, so tracking has not started.
        assertFalse(_prefs.get_started_gps());

        View popup = openDutyPopup(menu);
        ToggleButton toggle = popup.findViewById(R.id.btnDriverLogin);
        assertEquals(Language.getString(menu, R.string.OutOfDuty), text(popup, R.id.lblOnlineTime));
        // the odometer is mandatory, so a reason is too
        toggle.performClick();
        assertEquals(Language.getString(menu, R.string.MsgObservationsMandatory), ShadowToast.getTextOfLatestToast());
        assertFalse(toggle.isChecked());
        // A refused toggle stays unchecked and does not open the scanner.
        assertNull(shadowOf(menu).getNextStartedActivityForResult());

        ((EditText) popup.findViewById(R.id.txtReason)).setText("Tura de zi");
        toggle.performClick();
        Intent scanner = scan(menu, "123500.5");
        assertTrue(scanner.getBooleanExtra("OdometerMandatory", false));
        assertEquals("B-01-ABC", scanner.getStringExtra("VehiclePlate"));
        // The scanner gets the last odometer the menu loaded, for comparison with the new reading.
        assertEquals(lastOdometer(menu), (Double) scanner.getSerializableExtra("OldOdometerValue"));
        // The duty change goes to the server first; the local status turns true only once it is
        // accepted.
        StubServer.idleUntil(_prefs::get_driver_identif_status);
        JsonObject sent = lastDutyChange();
        assertTrue(sent.get("status").getAsBoolean());
        // With a single driver, the server picks driver 7 from the login user name.
        assertEquals(7, sent.get("soferId").getAsInt());
        assertEquals(123500.5, sent.get("index").getAsDouble(), 0.001);
        assertEquals("Tura de zi", sent.get("observatii").getAsString());
        assertEquals(Language.getString(menu, R.string.OnDuty), text(menu, R.id.txt_online));
        // Right after going on duty the online time is shown with both values at zero.
        assertEquals(String.format(Language.getString(menu, R.string.OnlineTimeFormat), 0L, 0L), text(popup, R.id.lblOnlineTime));
        assertTrue(toggle.isChecked());
        // Going on duty starts tracking, which was off while the driver was off duty.
        assertTrue(_prefs.get_started_gps());
        assertEquals(TrackingService.class.getName(), shadowOf(_app).getNextStartedService().getComponent().getClassName());

        toggle.performClick();
        scan(menu, "123530");
        StubServer.idleUntil(() -> !_prefs.get_driver_identif_status());
        sent = lastDutyChange();
        assertFalse(sent.get("status").getAsBoolean());
        // Going off duty records the second reading and stops tracking.
        assertEquals(123530.0, sent.get("index").getAsDouble(), 0.001);
        assertEquals(Language.getString(menu, R.string.OffDuty), text(menu, R.id.txt_online));
        assertFalse(toggle.isChecked());
        assertFalse(_prefs.get_started_gps());
    }

    // Several drivers share the vehicle, each goes on duty with the RFID code of their card
    @Test
    public void multiDriverGoesOnDutyByRfidCode() {
        MenuActivity menu = openMenu("B-01-ABC");
        _prefs.set_multi_driver(true); // the Settings screen's switch
        View popup = openDutyPopup(menu);
        ToggleButton toggle = popup.findViewById(R.id.btnDriverLogin);
        EditText rfid = popup.findViewById(R.id.txtCodRFID);
        // In multi-driver mode the popup shows the RFID field.
        assertEquals(View.VISIBLE, rfid.getVisibility());
        ((EditText) popup.findViewById(R.id.txtReason)).setText("Schimb");

        toggle.performClick();
        // The RFID code is checked before the scanner opens.
        assertEquals(Language.getString(menu, R.string.CodRFIDRequired), ShadowToast.getTextOfLatestToast());
        assertFalse(toggle.isChecked());
        assertNull(shadowOf(menu).getNextStartedActivityForResult());

        rfid.setText("FFFF0000");
        toggle.performClick();
        scan(menu, "123600");
        // An unknown code is refused only after the scan, once the server has answered.
        StubServer.idleUntil(() -> Language.getString(menu, R.string.InvalidCodRFID).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(toggle.isChecked());
        assertFalse(_prefs.get_driver_identif_status());

        rfid.setText("00D4E5F6");
        toggle.performClick();
        scan(menu, "123600");
        StubServer.idleUntil(_prefs::get_driver_identif_status);
        // Code 00D4E5F6 identifies driver 8, whose id and name are stored, and the duty record
        // carries that driver.
        assertEquals(8, (int) _prefs.get_driver_id());
        assertEquals("Ionescu Maria", _prefs.get_driver_name(""));
        assertEquals(8, lastDutyChange().get("soferId").getAsInt());

        toggle.performClick();
        scan(menu, "123650");
        StubServer.idleUntil(() -> !_prefs.get_driver_identif_status());
        // the next driver has to show their own card
        assertEquals("", _prefs.get_driver_codrfid("x"));
        assertEquals("", rfid.getText().toString());
        assertEquals(View.VISIBLE, rfid.getVisibility());
    }

    @Test
    public void cancelledScannerSendsNothingAndPutsTheToggleBack() {
        MenuActivity menu = openMenu("B-01-ABC");
        View popup = openDutyPopup(menu);
        ToggleButton toggle = popup.findViewById(R.id.btnDriverLogin);
        ((EditText) popup.findViewById(R.id.txtReason)).setText("Tura");
        // Counts the duty records before the toggle, so a cancelled scan can be shown to add none.
        int changes = dutyChanges();
        toggle.performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(menu).getNextStartedActivityForResult();
        // A cancelled result with no data ends the duty change.
        shadowOf(menu).receiveResult(scanner.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toggle.isChecked());
        assertFalse(_prefs.get_driver_identif_status());
        // No new record reached the server.
        assertEquals(changes, dutyChanges());
    }

    @Test
    public void backTwiceWithinThreeSecondsLeaves() {
        MenuActivity menu = coldStart();
        menu.onBackPressed();
        assertEquals(Language.getString(menu, R.string.BackToExit), ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
        // Two seconds falls inside the three-second exit window, so the second press finishes the
        // menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void backPressesMoreThanThreeSecondsApartDoNotLeave() {
        MenuActivity menu = coldStart();
        menu.onBackPressed();
        // At 3.1 s the first press has expired, so the second press only restarts the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        menu.onBackPressed();
        assertFalse(menu.isFinishing());
    }

    // The user's part and the device's

    /** The launcher starts the app. */
    private MenuActivity coldStart() {
        // The same intent a launcher sends, with action MAIN and category LAUNCHER.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(_app, MenuActivity.class);
        return Robolectric.buildActivity(MenuActivity.class, launcher).setup().get();
    }

    /** The login screen as the menu opens it at a cold start without a vehicle. */
    private LoginActivity loginScreen() {
        MenuActivity menu = coldStart();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Clears the splash intent left in the queue, so later lookups on the menu start empty.
        shadowOf(menu).clearNextStartedActivities();
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** The driver logs in on the vehicle (which starts the day off duty) and the menu loads its GPS configuration. */
    private MenuActivity openMenu(String plate) {
        synchronized (Store.LOCK) {
            // Forces the vehicle to start off duty, whatever the server fixture holds for it.
            Store.find("vehicule", "nrInmatriculare", plate).addProperty("statusIdentificareSofer", false);
        }
        LoginActivity login = StubServer.logIn("ion.pop", "sofer123", plate);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // Tests start only after the GPS configuration has loaded, as the duty flow and tracking
        // read it.
        StubServer.idleUntil(_prefs::hasConfigGPS);
        // Drops the intents the menu started while opening, so a test sees only those it triggers.
        shadowOf(menu).clearNextStartedActivities();
        return menu;
    }

    private View openDutyPopup(MenuActivity menu) {
        menu.findViewById(R.id.lay_online).performClick();
        // with the odometer mandatory the menu asks for the camera ahead of the scanner: the user allows it
        ShadowActivity.IntentForResult ask = shadowOf(menu).getNextStartedActivityForResult();
        // The camera request shows up as an activity started for result with code 219. Granting
        // the permission and reporting it with the same code lets the menu go on to show the duty
        // popup.
        assertEquals(219, ask.requestCode);
        shadowOf(_app).grantPermissions(Manifest.permission.CAMERA);
        menu.onRequestPermissionsResult(219, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The duty popup is the latest PopupWindow the application shadow recorded.
        return shadowOf(_app).getLatestPopupWindow().getContentView();
    }

    /** The scanner opened by the menu reads the odometer; returns the intent it was opened with. */
    private Intent scan(MenuActivity menu, String reading) {
        ShadowActivity.IntentForResult scanner = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // The scanner is opened with request code 9003, and the reading is returned under the
        // "last result" extra.
        assertEquals(9003, scanner.requestCode);
        shadowOf(menu).receiveResult(scanner.intent, 0, new Intent().putExtra("last result", reading));
        return scanner.intent;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns the first plain Button in a depth-first walk of the window. CompoundButtons such as
     * toggles and check boxes are skipped, and finding no button fails the test.
     */
    private static Button button(Activity a) {
        List<View> all = new ArrayList<>();
        collect(a.getWindow().getDecorView(), all);
        for (View v : all)
            if (v instanceof Button && !(v instanceof android.widget.CompoundButton))
                return (Button) v;
        throw new AssertionError("no button");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void collect(View v, List<View> out) {
        // Adds the view before its children, so the list is in pre-order.
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The odometer the menu last loaded from the server (localizari), once it has. */
    private static Double lastOdometer(MenuActivity menu) {
        try {
            // Reads the menu's private rsLocalizari by reflection; it is null until loaded, and a
            // renamed field fails the test with an AssertionError.
            Field f = MenuActivity.class.getDeclaredField("rsLocalizari");
            f.setAccessible(true);
            LocalizariRS rs = (LocalizariRS) f.get(menu);
            return rs == null ? null : rs.getOdometru();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // What the server holds

    private static boolean registered(String token, int vehiculId) {
        synchronized (Store.LOCK) {
            // A device counts as registered only with both the token and the vehicle matching.
            return !Store.where("dispozitive", d -> Store.is(d, "token", token) && Store.is(d, "vehiculId", vehiculId)).isEmpty();
        }
    }

    private static int dutyChanges() {
        synchronized (Store.LOCK) {
            // Counts the duty records of every vehicle.
            return Store.list("identificariSofer").size();
        }
    }

    private static JsonObject lastDutyChange() {
        synchronized (Store.LOCK) {
            // Takes the newest record of vehicle 345 (B-01-ABC), relying on records being appended
            // in order; an empty list throws.
            List<JsonObject> all = Store.where("identificariSofer", h -> Store.is(h, "vehiculId", 345));
            return all.get(all.size() - 1);
        }
    }
}
