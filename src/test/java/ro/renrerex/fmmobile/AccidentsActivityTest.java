/*
 * Runs the accident screens end to end under Robolectric. The list opens through the menu's popup,
 * and each later screen is built from the intent the previous one actually started. Server-side
 * data is seeded and read back directly in Store, always under Store.LOCK. A shadow replaces
 * Geocoder, so address lookups return a line set by the test and record the point they were asked
 * for. The tests cover listing, refresh and confirmed delete, a new report with lookups, pickers
 * and a geocoded address, and editing. They also cover error paths: no driver on duty, a denied
 * location permission, refused lookups, a save before the lookups arrive, and the edit of an
 * accident removed in the meantime.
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
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import fleetserver.Store;
import ro.renrerex.fmmobile.models.Accident;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccidentsActivityTest.DeviceGeocoder.class)
public class AccidentsActivityTest {

    /** The device's geocoding backend: answers the address set by the test, and keeps the point asked. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * A test sets this before the form geocodes; because it is static, its value carries over
         * into later tests.
         */
        static String addressLine;
        /**
         * Null until a lookup happens; setUp resets it, so a test can assert that no lookup took
         * place.
         */
        static double[] asked;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            asked = new double[]{latitude, longitude};
            Address a = new Address(Locale.getDefault());
            a.setAddressLine(0, addressLine);
            return Collections.singletonList(a);
        }
    }

    private Application _app;
    private FMPreferences _preferences;
    private String _datePattern;

    @Before
    public void setUp() {
        // A logged-in session is set up before any screen is built.
        StubServer.logInDriver();
        _app = RuntimeEnvironment.getApplication();
        _preferences = new FMPreferences(_app);
        // going on duty is the menu's job; here it is stored as that job leaves it
        _preferences.setDriverIdentification(7, "Pop Ion", "00A1B2C3");
        // The date text the form is expected to show: dd.MM.yyyy when the language is "ro",
        // MM/dd/yyyy for any other language.
        _datePattern = "ro".equals(_preferences.get_language()) ? "dd.MM.yyyy" : "MM/dd/yyyy";
        // Cleared so a leftover point from an earlier test cannot satisfy or break this test's
        // checks.
        DeviceGeocoder.asked = null;
    }

    // The user's part

    /** MenuActivity's "more" popup → Accidents, and the screen built with the intent it started. */
    private AccidentsActivity openFromMenu() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
                new Intent(_app, MenuActivity.class).putExtra("noSplash", "1")).setup().get();
        menu.findViewById(R.id.txt_5).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item goes straight to the popup's click listener, the same call a tap on the item
        // makes.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.actionAccidents));
        // Building the screen from the started intent means the test sees exactly the extras the
        // menu sent.
        return Robolectric.buildActivity(AccidentsActivity.class, started(menu, AccidentsActivity.class)).setup().get();
    }

    /** The next activity the app started of that class (earlier ones, e.g. from the login, skipped). */
    private static Intent started(Activity from, Class<?> cls) {
        Intent i;
        // Each call removes one intent from the queue, so the intents skipped here and the match
        // returned are gone for later calls; the result is null when none matched.
        while ((i = shadowOf(from).getNextStartedActivity()) != null)
            if (cls.getName().equals(i.getComponent().getClassName()))
                return i;
        return null;
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.listAccidents);
    }

    /** The list position of the accident whose notes are these, -1 when not shown. */
    private static int position(Activity a, String observatii) {
        ListView list = list(a);
        // Compares the observatii of each adapter item. Notes are made unique for each test, so a
        // match identifies one accident even among those other tests left in the store.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (observatii.equals(((Accident) list.getAdapter().getItem(i)).observatii))
                return i;
        return -1;
    }

    private static View row(Activity a, String observatii) {
        ListView list = list(a);
        int p = position(a, observatii);
        // setSelection scrolls the row into view, but child views exist only for visible rows, so
        // the wait polls until layout has created the row.
        list.setSelection(p);
        StubServer.idleUntil(() -> list.getChildAt(p - list.getFirstVisiblePosition()) != null);
        // The child index is the list position minus the first visible position; for example,
        // position 12 with row 9 at the top is child 3.
        return list.getChildAt(p - list.getFirstVisiblePosition());
    }

    /** A finger's swipe to the left across the row; answers the buttons it revealed. */
    private static ViewGroup swipe(Activity a, String observatii) {
        View row = row(a, observatii);
        ListView list = list(a);
        // The swipe starts 10 px inside the right edge and ends 10 px from the left, at the row's
        // vertical middle, so it lands on that row.
        float y = row.getTop() + row.getHeight() / 2f, from = list.getWidth() - 10, to = 10;
        long t = SystemClock.uptimeMillis();
        // Down, a move to the midpoint, and up, 50 ms apart, go through the list itself, so its
        // own touch handling sees a leftward swipe.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        // The revealed buttons live in a PopupWindow, and the latest one the application showed is
        // taken to be this swipe's.
        PopupWindow menu = shadowOf(a.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return (ViewGroup) menu.getContentView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void pickDate(View label, Calendar c) {
        label.performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months count from 0, the same numbering DatePickerDialog.updateDate takes, so
        // the values pass through unchanged.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        StubServer.idleUntil(() -> true); // the dialog's button answers through the main looper
    }

    private static void pickTime(View label, int hour, int minute) {
        label.performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The hour is in 24-hour form, so 7 and 5 appear on the label as 07:05.
        d.updateTime(hour, minute);
        d.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        StubServer.idleUntil(() -> true);
    }

    private static void waitForForm(AccidentActivity form) {
        // The date label is filled only after the form's lookups load, and it stays empty when
        // they are refused, so non-empty text marks the form as ready.
        StubServer.idleUntil(() -> !text(form.getWindow().getDecorView(), R.id.accDate).isEmpty());
    }

    // The server's part

    /** An accident of the vehicle, held by the server as another device left it. */
    private static JsonObject serverAccident(String observatii, String data) {
        // Each lookup field carries both its text and its id; the edit test expects the form's
        // spinners to preselect these texts.
        JsonObject a = new JsonObject();
        a.addProperty("companieId", 12);
        a.addProperty("sofer", "Pop Ion");
        a.addProperty("soferId", 7);
        a.addProperty("vehiculId", 345);
        a.addProperty("nrInmatriculare", "B-01-ABC");
        a.addProperty("data", data);
        a.addProperty("adresa", "Bd. Unirii 40, Bucuresti");
        a.addProperty("tipEvenimentRutier", "Coliziune");
        a.addProperty("tipEvenimentRutierId", 1);
        a.addProperty("tipAccident", "Minor");
        a.addProperty("tipAccidentId", 1);
        a.addProperty("tipDauna", "Mecanica");
        a.addProperty("tipDaunaId", 2);
        a.addProperty("tipVatamare", "Fara victime");
        a.addProperty("tipVatamareId", 1);
        a.addProperty("cauzaEvenimentRutier", "Neasigurare");
        a.addProperty("cauzaEvenimentRutierId", 2);
        a.addProperty("conditiiDrum", "Umed");
        a.addProperty("conditiiDrumId", 2);
        a.addProperty("conditiiMediu", "Ploaie");
        a.addProperty("conditiiMediuId", 2);
        a.addProperty("observatii", observatii);
        a.addProperty("dataRaportare", data);
        // The returned object carries the id the store gave it under "id", which the edit tests
        // compare against.
        synchronized (Store.LOCK) {
            return Store.insert("accidente", "id", a);
        }
    }

    private static JsonObject onServer(String observatii) {
        synchronized (Store.LOCK) {
            // Returns null when no accident has these notes, which the delete test and the
            // removed-accident test rely on.
            return Store.find("accidente", "observatii", observatii);
        }
    }

    private static String unique(String what) {
        // The nanoTime suffix keeps notes distinct across tests that share one store, so a search
        // by notes finds only this test's accident.
        return what + " " + System.nanoTime();
    }

    // Listing, reporting and editing

    @Test
    public void listRefreshSwipeAndDeleteAfterConfirmation() {
        // Both accidents are dated today. The second, at 05:00, is stored only after the list
        // first loads, to prove that refresh picks it up.
        String first = unique("deleted"), second = unique("refreshed");
        serverAccident(first, Store.dateTime(0, "06:00"));
        AccidentsActivity screen = openFromMenu();
        StubServer.idleUntil(() -> position(screen, first) >= 0);
        View row = row(screen, first);
        assertEquals("B-01-ABC", text(row, R.id.lblAccVehicle));
        assertEquals("Pop Ion", text(row, R.id.lblAccDriver));
        assertEquals("Coliziune", text(row, R.id.lblAccIncident));
        assertEquals("Minor", text(row, R.id.lblAccType));
        assertEquals("Neasigurare", text(row, R.id.lblAccCause));
        // The address label joins the address and the notes with a single space.
        assertEquals("Bd. Unirii 40, Bucuresti " + first, text(row, R.id.lblAccAddress));

        serverAccident(second, Store.dateTime(0, "05:00"));
        // The refresh handler is called directly, with null in place of the tapped view.
        screen.onAccidentsRefresh(null);
        StubServer.idleUntil(() -> position(screen, second) >= 0);

        ViewGroup buttons = swipe(screen, first);
        // A swipe reveals exactly two buttons, edit first and delete second; the later tests click
        // them by these indexes.
        assertEquals(2, buttons.getChildCount());
        assertEquals(Language.getString(screen, R.string.edit), ((Button) buttons.getChildAt(0)).getText().toString());
        assertEquals(Language.getString(screen, R.string.delete), ((Button) buttons.getChildAt(1)).getText().toString());
        buttons.getChildAt(1).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Language.getString(screen, R.string.confirmDelete), shadowOf(ask).getMessage().toString());
        // The dismissal runs through the main looper, so the test waits for the dialog to close
        // before checking the server.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StubServer.idleUntil(() -> !ask.isShowing());
        assertNotNull("No keeps it", onServer(first));

        swipe(screen, first).getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming removes both the row and the server record, while the other accident stays in
        // the list.
        StubServer.idleUntil(() -> position(screen, first) < 0);
        assertNull(onServer(first));
        assertTrue(position(screen, second) >= 0);
    }

    @Test
    public void reportNewAccidentWithLookupsPickersAndAddress() {
        AccidentsActivity screen = openFromMenu();
        screen.onAccidentsAdd(null);
        Intent add = started(screen, AccidentActivity.class);
        // Without an accident extra, the form opens for a new report.
        assertFalse(add.hasExtra(AccidentsActivity.EXTRA_ACCIDENT));
        AccidentActivity form = Robolectric.buildActivity(AccidentActivity.class, add).setup().get();
        waitForForm(form);
        // A new report comes prefilled with the session's vehicle and the driver stored in setUp.
        assertEquals("B-01-ABC", text(form.getWindow().getDecorView(), R.id.accVehicle));
        assertEquals("Pop Ion", text(form.getWindow().getDecorView(), R.id.accDriver));

        // the seven lookup lists, as the server holds them
        int[] spinners = {R.id.spinAccType, R.id.spinAccIncident, R.id.spinAccDamages, R.id.spinAccInjury,
                R.id.spinAccEnvConditions, R.id.spinAccRoadConditions, R.id.spinAccCause};
        // Each code pairs by index with the spinner above it. Each spinner must list the descriere
        // values of its code, in the order the server holds them.
        String[] codes = {"GPS_TIPURIACCIDENTE", "GPS_TIPURIEVENIMENTERUTIEREACCIDENTE", "GPS_TIPURIDAUNEACCIDENTE",
                "GPS_TIPURIVATAMARIACCIDENTE", "GPS_CONDITIIMEDIUACCIDENTE", "GPS_CONDITIIDRUMACCIDENTE",
                "GPS_CAUZEEVENIMENTERUTIEREACCIDENTE"};
        for (int i = 0; i < spinners.length; i++) {
            Spinner s = form.findViewById(spinners[i]);
            List<String> shown = new ArrayList<>(), held = new ArrayList<>();
            for (int j = 0; j < s.getAdapter().getCount(); j++)
                shown.add(s.getAdapter().getItem(j).toString());
            synchronized (Store.LOCK) {
                for (JsonElement e : Store.data.getAsJsonObject("nomenclatoare").getAsJsonArray(codes[i]))
                    held.add(e.getAsJsonObject().get("descriere").getAsString());
            }
            // The code is the failure message, so a mismatch names the list that differs.
            assertEquals(codes[i], held, shown);
        }

        Calendar when = Calendar.getInstance();
        // The event is dated two days back and the report one day back, which keeps the report
        // after the event.
        when.add(Calendar.DAY_OF_MONTH, -2);
        pickDate(form.findViewById(R.id.accDate), when);
        pickTime(form.findViewById(R.id.accTime), 7, 5);
        Calendar reported = Calendar.getInstance();
        reported.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(form.findViewById(R.id.accReportingDate), reported);
        pickTime(form.findViewById(R.id.accReportingTime), 9, 30);
        String day = Utils.dateToString(when.getTime(), _datePattern);
        assertEquals(day, text(form.getWindow().getDecorView(), R.id.accDate));
        assertEquals("07:05", text(form.getWindow().getDecorView(), R.id.accTime));

        // the place: a GPS fix, then the button beside the address
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) _app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.4268);
        fix.setLongitude(26.1025);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        DeviceGeocoder.addressLine = "Piata Unirii 1, Bucuresti";
        EditText address = form.findViewById(R.id.accAddress);
        ((ViewGroup) address.getParent()).getChildAt(1).performClick();
        // Polls until the geocoded line appears in the address field.
        StubServer.idleUntil(() -> address.getText().toString().equals("Piata Unirii 1, Bucuresti"));
        // The geocoder must have been asked for exactly the simulated fix, within 1e-9 degrees.
        assertEquals(44.4268, DeviceGeocoder.asked[0], 1e-9);
        assertEquals(26.1025, DeviceGeocoder.asked[1], 1e-9);

        ((Spinner) form.findViewById(R.id.spinAccIncident)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spinAccCause)).setSelection(0);
        String notes = unique("new");
        ((EditText) form.findViewById(R.id.accObservations)).setText(notes);
        // Saving starts the list screen again; its intent is replayed below to check the new row.
        form.onAccSave(null);
        StubServer.idleUntil(() -> shadowOf(form).peekNextStartedActivity() != null);
        AccidentsActivity after = Robolectric.buildActivity(AccidentsActivity.class, started(form, AccidentsActivity.class)).setup().get();
        StubServer.idleUntil(() -> position(after, notes) >= 0);
        View row = row(after, notes);
        // The row shows the date label and the time label joined by a space.
        assertEquals(day + " 07:05", text(row, R.id.lblAccDate));
        assertEquals("Rasturnare", text(row, R.id.lblAccIncident));
        assertEquals("Viteza", text(row, R.id.lblAccCause));
        assertEquals("Piata Unirii 1, Bucuresti " + notes, text(row, R.id.lblAccAddress));

        JsonObject saved = onServer(notes);
        assertEquals(7, saved.get("soferId").getAsInt());
        assertEquals(345, saved.get("vehiculId").getAsInt());
        // The server holds local date-times as yyyy-MM-dd'T'HH:mm:ss with the seconds at zero, the
        // same pattern the models' Gson uses.
        assertEquals(Utils.dateToString(when.getTime(), "yyyy-MM-dd") + "T07:05:00", saved.get("data").getAsString());
        assertEquals(Utils.dateToString(reported.getTime(), "yyyy-MM-dd") + "T09:30:00", saved.get("dataRaportare").getAsString());
        // Index 1 of the incident spinner is stored with id 2.
        assertEquals(2, saved.get("tipEvenimentRutierId").getAsInt());
    }

    @Test
    public void editFromSwipeShowsTheAccidentAndSavesTheChange() {
        String notes = unique("edited");
        // Day offset 0 and 04:15, so the form's date label should show today's date.
        JsonObject held = serverAccident(notes, Store.dateTime(0, "04:15"));
        AccidentsActivity screen = openFromMenu();
        StubServer.idleUntil(() -> position(screen, notes) >= 0);
        swipe(screen, notes).getChildAt(0).performClick();
        Intent edit = started(screen, AccidentActivity.class);
        // The edit intent carries the whole accident as a Serializable extra, and its id must be
        // the one the store gave it.
        assertEquals(held.get("id").getAsInt(), ((Accident) edit.getSerializableExtra(AccidentsActivity.EXTRA_ACCIDENT)).id);

        AccidentActivity form = Robolectric.buildActivity(AccidentActivity.class, edit).setup().get();
        waitForForm(form);
        View v = form.getWindow().getDecorView();
        String today = Utils.dateToString(Calendar.getInstance().getTime(), _datePattern);
        assertEquals(today, text(v, R.id.accDate));
        assertEquals("04:15", text(v, R.id.accTime));
        assertEquals("Bd. Unirii 40, Bucuresti", text(v, R.id.accAddress));
        assertEquals("Mecanica", ((Spinner) form.findViewById(R.id.spinAccDamages)).getSelectedItem().toString());
        assertEquals("Ploaie", ((Spinner) form.findViewById(R.id.spinAccEnvConditions)).getSelectedItem().toString());
        assertEquals("Neasigurare", ((Spinner) form.findViewById(R.id.spinAccCause)).getSelectedItem().toString());
        assertEquals(notes, text(v, R.id.accObservations));

        ((Spinner) form.findViewById(R.id.spinAccType)).setSelection(1);
        pickTime(form.findViewById(R.id.accTime), 4, 45);
        // Only the type and the time change. The saved record keeps the same id, showing the save
        // updated the accident rather than inserting a new one.
        form.onAccSave(null);
        StubServer.idleUntil(() -> shadowOf(form).peekNextStartedActivity() != null);
        AccidentsActivity after = Robolectric.buildActivity(AccidentsActivity.class, started(form, AccidentsActivity.class)).setup().get();
        StubServer.idleUntil(() -> position(after, notes) >= 0);
        View row = row(after, notes);
        assertEquals("Major", text(row, R.id.lblAccType));
        assertEquals(today + " 04:45", text(row, R.id.lblAccDate));
        JsonObject saved = onServer(notes);
        assertEquals(held.get("id").getAsInt(), saved.get("id").getAsInt());
        // Type index 1 reads Major on the row and is stored as id 2.
        assertEquals(2, saved.get("tipAccidentId").getAsInt());
    }

    // Rules and error paths

    @Test
    public void noAccidentWithoutADriverOnDuty() {
        // Id 0 with empty strings is the state with no driver on duty; Add then shows a toast and
        // starts no form.
        _preferences.setDriverIdentification(0, "", "");
        AccidentsActivity screen = openFromMenu();
        screen.onAccidentsAdd(null);
        assertEquals(Language.getString(screen, R.string.accident_no_driver_msg), ShadowToast.getTextOfLatestToast());
        assertNull(started(screen, AccidentActivity.class));
    }

    @Test
    public void addressAsksForTheLocationPermissionFirst() {
        AccidentsActivity screen = openFromMenu();
        screen.onAccidentsAdd(null);
        AccidentActivity form = Robolectric.buildActivity(AccidentActivity.class, started(screen, AccidentActivity.class)).setup().get();
        waitForForm(form);
        // The permission is denied only after the form has loaded, so the address button is the
        // first place that meets the denial.
        shadowOf(_app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        EditText address = form.findViewById(R.id.accAddress);
        View button = ((ViewGroup) address.getParent()).getChildAt(1);

        button.performClick();
        // 12345 is the request code the form asks with, and the result below must come back with
        // the same code.
        assertEquals(12345, shadowOf(form).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not answer permission requests by itself, so the denial is passed to
        // the callback by hand.
        form.onRequestPermissionsResult(12345, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Language.getString(form, R.string.ErrLocation), ShadowToast.getTextOfLatestToast());
        // Once the looper is drained, a still-null asked proves that no geocoding was attempted.
        StubServer.idleUntil(() -> true);
        assertNull(DeviceGeocoder.asked);

        // granted in the system's dialog: the address follows
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.4500);
        fix.setLongitude(26.0800);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) _app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        DeviceGeocoder.addressLine = "Calea Victoriei 10, Bucuresti";
        // Granting the permission and replaying the callback resumes the address lookup without
        // another tap.
        form.onRequestPermissionsResult(12345, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        StubServer.idleUntil(() -> address.getText().toString().equals("Calea Victoriei 10, Bucuresti"));
    }

    @Test
    public void thePickersStartFromNowWhenTheLookupsNeverCome() {
        AccidentsActivity screen = openFromMenu();
        screen.onAccidentsAdd(null);
        // the session expired on the server: the lookups are refused and the form stays empty
        _preferences.set_access_token("expired");
        AccidentActivity form = Robolectric.buildActivity(AccidentActivity.class, started(screen, AccidentActivity.class)).setup().get();
        StubServer.idleUntil(() -> true);
        View v = form.getWindow().getDecorView();
        // With the lookups refused, the date label stays empty, which is why waitForForm is not
        // used in this test.
        assertEquals("", text(v, R.id.accDate));

        // yyyy-M-d has no zero padding, to match the string built below from the picker, whose
        // 0-based month gets +1.
        String today = Utils.dateToString(Calendar.getInstance().getTime(), "yyyy-M-d");
        for (int label : new int[]{R.id.accDate, R.id.accReportingDate}) {
            form.findViewById(label).performClick();
            DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
            assertEquals(today, d.getDatePicker().getYear() + "-" + (d.getDatePicker().getMonth() + 1) + "-" + d.getDatePicker().getDayOfMonth());
            d.dismiss();
        }
        for (int label : new int[]{R.id.accTime, R.id.accReportingTime}) {
            form.findViewById(label).performClick();
            // The time pickers only have to open; their starting time is not checked.
            assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void aSaveBeforeTheLookupsArriveKeepsTheAccident() {
        String notes = unique("early");
        serverAccident(notes, Store.dateTime(0, "05:10"));
        AccidentsActivity screen = openFromMenu();
        StubServer.idleUntil(() -> position(screen, notes) >= 0);
        swipe(screen, notes).getChildAt(0).performClick();
        // the lookups wait in the background while the driver taps Save
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask work now waits in this executor until runAll, so Save is tapped while the
        // lookups are still pending.
        ShadowPausedAsyncTask.overrideExecutor(background);
        AccidentActivity form = Robolectric.buildActivity(AccidentActivity.class, started(screen, AccidentActivity.class)).setup().get();
        form.onAccSave(null);
        Spinner cause = form.findViewById(R.id.spinAccCause);
        // Each poll runs the queued work, which may queue more; the wait ends once the cause
        // spinner has an adapter and nothing is left queued.
        StubServer.idleUntil(() -> {
            background.runAll();
            return cause.getAdapter() != null && !background.hasQueuedTasks();
        });
        View v = form.getWindow().getDecorView();
        // The accident's time, address and notes must still be on the form, so a save before the
        // lookups arrived did not wipe them.
        assertEquals("05:10", text(v, R.id.accTime));
        assertEquals("Bd. Unirii 40, Bucuresti", text(v, R.id.accAddress));
        assertEquals(notes, text(v, R.id.accObservations));
    }

    @Test
    public void editOfAnAccidentDeletedMeanwhileIsRefusedAndStaysOnTheForm() {
        String notes = unique("gone");
        JsonObject held = serverAccident(notes, Store.dateTime(0, "03:00"));
        AccidentsActivity screen = openFromMenu();
        StubServer.idleUntil(() -> position(screen, notes) >= 0);
        swipe(screen, notes).getChildAt(0).performClick();
        AccidentActivity form = Robolectric.buildActivity(AccidentActivity.class, started(screen, AccidentActivity.class)).setup().get();
        waitForForm(form);
        synchronized (Store.LOCK) {
            // Removing the exact object the store holds deletes the accident while the form still
            // shows it.
            Store.list("accidente").remove(held);
        }
        form.onAccSave(null);
        // the refusal reaches the server's error reports; the form stays and nothing is re-created
        StubServer.idleUntil(() -> {
            synchronized (Store.LOCK) {
                // The message is accepted in either language, since its wording depends on the
                // language setting.
                return !Store.where("eroriExterne", e -> String.valueOf(Store.str(e, "message")).contains("Accidentul nu exista")
                        || String.valueOf(Store.str(e, "message")).contains("The accident does not exist")).isEmpty();
            }
        });
        // The form neither opened the list nor finished, and the server still has no record with
        // these notes.
        assertNull(started(form, AccidentsActivity.class));
        assertFalse(form.isFinishing());
        assertNull(onServer(notes));
    }
}
