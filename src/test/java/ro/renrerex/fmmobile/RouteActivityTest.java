package ro.renrerex.fmmobile;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.zxing.client.android.CaptureActivity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fleetserver.Store;
import ro.renrerex.fmmobile.models.Sarcina;
import ro.renrerex.fmmobile.models.StatusRS;

/**
 * The day's route (RouteActivity), reached from the menu's Route tile, against the stand-in server.
 * Each test puts today's stops of B-01-ABC back to open, as data.json has them, and gives the server's
 * stops, clients and company back as they were when it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteActivityTest {
    private static JsonArray _sarcini, _clienti, _companii;

    @Before
    public void setUp() {
        StubServer.logInDriver();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        arrange();
    }

    @After
    public void tearDown() {
        restore();
    }

    // The day's stops, their statuses and counts; sort, days, date picker, status filter, refresh.
    @Test
    public void showsTheDaysRoute() {
        RouteActivity route = openRoute();
        ListView list = route.findViewById(R.id.list_routes);
        // "Neatins" (open) is the filter at login: the depot already reached (9001) is not listed
        assertEquals(asList(9002L, 9003L, 9004L, 9005L, 9006L), ids(list));
        assertEquals(String.format(Language.getString(route, R.string.title_todays_routes_format), 4), text(route, R.id.title_todays_routes));
        assertEquals("4", text(route, R.id.txt_total_rute));
        assertEquals("4", text(route, R.id.txt_rute_neatinse));
        ListView counts = route.findViewById(R.id.list_stats);
        View count = counts.getAdapter().getView(0, null, counts);
        assertEquals("Neatins 4", text(count, R.id.txtStatusName) + " " + text(count, R.id.txtStatusCount));
        assertEquals(day(0), text(route, R.id.txt_calendar));

        route.findViewById(R.id.imgRoutesSort).performClick();
        assertEquals(asList(9006L, 9005L, 9004L, 9003L, 9002L), ids(list));

        // yesterday's only stop was delivered: hidden until "Livrat" is added to the filter
        route.onCalendarLeft(null);
        settle();
        assertEquals(day(-1), text(route, R.id.txt_calendar));
        assertEquals(Collections.emptyList(), ids(list));
        route.findViewById(R.id.txt_filter).performClick();
        PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        statusButton(filter.getContentView().findViewById(R.id.listStatsFilter), "Livrat").performClick();
        filter.dismiss();
        settle();
        assertEquals(asList(8901L), ids(list));
        assertTrue(new FMPreferences(route).get_filter_status(4));
        assertEquals(route.getResources().getColor(R.color.statusTxtOn), ((TextView) route.findViewById(R.id.txt_filter)).getCurrentTextColor());

        route.onCalendarRight(null);
        settle();
        route.onCalendarRight(null);
        settle();
        assertEquals(asList(9101L), ids(list));
        route.onShowCalendar(null);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate today = LocalDate.now();
        picker.updateDate(today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(day(0), text(route, R.id.txt_calendar));
        assertEquals(asList(9006L, 9005L, 9004L, 9003L, 9002L), ids(list));

        // the dispatcher closes a stop; a refresh shows it
        setStatus(9005, 4, "Livrat", 4);
        route.onRefresh(null);
        settle();
        assertEquals("Livrat", ((Button) row(list, 9005).findViewById(R.id.btnStatus)).getText().toString());
        assertEquals("3", text(route, R.id.txt_rute_neatinse));
    }

    // A stop found by its AWB, typed or scanned.
    @Test
    public void findsAStopByAwbTypedOrScanned() {
        RouteActivity route = openRoute();
        ListView list = route.findViewById(R.id.list_routes);
        EditText awb = route.findViewById(R.id.txtSearchCodAWB);
        awb.requestFocus();
        awb.setText("awb1003");
        awb.clearFocus();
        assertEquals(asList(9004L), ids(list));
        assertEquals(String.format(Language.getString(route, R.string.title_todays_routes_format), 1), text(route, R.id.title_todays_routes));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        route.onClickScanner(null);
        Intent scan = shadowOf(route).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("B-01-ABC", scan.getStringExtra("VehiclePlate"));
        CaptureActivity.LAST_RESULT = "AWB1004";  // what the scanner read
        shadowOf(route).receiveResult(scan, Activity.RESULT_CANCELED, new Intent().putExtra("last result", "AWB1004"));
        assertEquals(asList(9005L), ids(list));
        assertEquals("AWB1004", awb.getText().toString());
    }

    // A stop's status from its row: sent at once with automatic statuses, else StatsActivity.
    @Test
    public void changesAStopsStatusFromItsRow() {
        setAutomaticStatuses(true);
        RouteActivity route = openRoute();
        StubServer.idleUntil(() -> new FMPreferences(route).get_StatusRS().isAutoChangeStatus());
        ListView list = route.findViewById(R.id.list_routes);
        row(list, 9003).findViewById(R.id.btnStatus).performClick();
        settle();
        assertEquals("In drum", Store.str(stop(9003), "statusPunctDeAtins"));
        assertFalse("reloaded: 'In drum' is not in the filter", ids(list).contains(9003L));

        setAutomaticStatuses(false);
        RouteActivity manual = openRoute();
        StubServer.idleUntil(() -> !new FMPreferences(manual).get_StatusRS().isAutoChangeStatus());
        ListView rows = manual.findViewById(R.id.list_routes);
        row(rows, 9002).findViewById(R.id.btnStatus).performClick();
        Intent stats = next(manual);
        assertEquals(StatsActivity.class.getName(), stats.getComponent().getClassName());
        assertEquals(9002L, ((Sarcina) stats.getSerializableExtra("sarcina_update_status")).punctDeAtinsID);
        assertEquals(0, stats.getIntExtra("fromActivity", -1));
        assertEquals("Neatins", Store.str(stop(9002), "statusPunctDeAtins"));
    }

    // A stop's notes in the info popup.
    @Test
    public void showsAStopsNotes() {
        RouteActivity route = openRoute();
        ListView list = route.findViewById(R.id.list_routes);
        assertEquals(View.INVISIBLE, row(list, 9003).findViewById(R.id.btnInfoPopup).getVisibility());
        View first = list.getChildAt(0);   // 9002, shown on screen
        first.findViewById(R.id.btnInfoPopup).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("Descarcare pe rampa din spate", text(popup.getContentView(), R.id.txtInfoPopup));
    }

    // A stop without a position: geocode the typed address or tap the map, and save it to the client.
    @Test
    public void fixesAStopsPosition() {
        RouteActivity route = openRoute();
        ListView list = route.findViewById(R.id.list_routes);
        click(list, 9004);
        EditText address = route.findViewById(R.id.txtAddressGeocoding);
        assertEquals(View.VISIBLE, address.getVisibility());
        assertEquals("Str. Libertatii 5, Popesti-Leordeni", address.getText().toString());

        route.findViewById(R.id.btnAddressGeocoding).performClick();
        settle();
        assertEquals(new LatLng(44.38, 26.166), onlyMarker(route).getPosition());
        route.findViewById(R.id.btnAddressSaving).performClick();
        settle();
        JsonObject client = Store.find("clienti", "clientId", 504);
        assertEquals(44.38, Store.num(client, "latitudine", 0), 1e-9);
        assertEquals(26.166, Store.num(client, "longitudine", 0), 1e-9);
        assertEquals(44.38, Store.num(stop(9004), "latitudine", 0), 1e-9);
        assertEquals("Mobile", Store.str(client, "tipGeocodare"));

        route._map.getOnMapClickListener().onMapClick(new LatLng(44.3812, 26.1705));
        assertEquals(new LatLng(44.3812, 26.1705), onlyMarker(route).getPosition());
        route.findViewById(R.id.btnAddressSaving).performClick();
        settle();
        assertEquals(44.3812, Store.num(Store.find("clienti", "clientId", 504), "latitudine", 0), 1e-9);
        assertEquals(26.1705, Store.num(stop(9004), "longitudine", 0), 1e-9);
    }

    // Reroute the day from the current position; Yes leaves out the stops already done.
    @Test
    public void reroutesTheDayFromTheCurrentPosition() {
        RouteActivity route = openRoute();
        fix(44.4800, 26.1180);   // at the bakery in Pipera (9005)
        View reroute = route.findViewById(R.id.imgRerouting);
        assertEquals(View.VISIBLE, reroute.getVisibility());
        reroute.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        settle();
        // nearest first from Pipera, the stop without a position last; the depot stays at the end
        assertEquals(1, (int) Store.num(stop(9005), "ordineInRuta", 0));
        assertEquals(2, (int) Store.num(stop(9003), "ordineInRuta", 0));
        assertEquals(3, (int) Store.num(stop(9002), "ordineInRuta", 0));
        assertEquals(4, (int) Store.num(stop(9004), "ordineInRuta", 0));
        assertEquals(Store.dateTime(0, "09:00"), Store.str(stop(9005), "dataSosireProgramata"));

        route.onRefresh(null);
        settle();
        assertEquals(asList(9005L, 9003L, 9002L, 9004L, 9006L), ids(route.findViewById(R.id.list_routes)));
    }

    // A stop without an order (a driver's break) is rerouted with the others.
    @Test
    public void reroutesADayWithAStopWithoutAnOrder() {
        synchronized (Store.LOCK) {
            stop(9003).add("comandaId", JsonNull.INSTANCE);
        }
        RouteActivity route = openRoute();
        fix(44.4800, 26.1180);
        route.findViewById(R.id.imgRerouting).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(1, (int) Store.num(stop(9005), "ordineInRuta", 0));
        assertEquals(2, (int) Store.num(stop(9003), "ordineInRuta", 0));
    }

    // Waze and Google Maps with the stop's coordinates, or with its address when it has none.
    @Test
    public void navigatesWithWazeAndGoogleMaps() {
        RouteActivity route = openRoute();   // the first stop, 9002, is selected
        route.onClickWaze(null);
        Intent waze = next(route);
        assertEquals(Intent.ACTION_VIEW, waze.getAction());
        assertEquals("waze://?ll=44.427500,26.104000&navigate=yes", waze.getDataString());
        route.onClickMaps(null);
        Intent maps = next(route);
        assertEquals("http://maps.google.com/maps?daddr=44.427500,26.104000", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());

        click(route.findViewById(R.id.list_routes), 9004);   // no position
        route.onClickWaze(null);
        assertEquals("waze://?q=Str.+Libertatii+5%2C+Popesti-Leordeni&navigate=yes", next(route).getDataString());
        route.onClickMaps(null);
        assertEquals("http://maps.google.com/maps?q=Str.+Libertatii+5%2C+Popesti-Leordeni", next(route).getDataString());
    }

    // An address the geocoder does not hold: its parsed parts are shown and the stop keeps no position.
    @Test
    public void anUnknownAddressShowsItsParsedParts() {
        RouteActivity route = openRoute();
        click(route.findViewById(R.id.list_routes), 9004);
        ((EditText) route.findViewById(R.id.txtAddressGeocoding)).setText("Str. Necunoscuta 99, Otopeni");
        route.findViewById(R.id.btnAddressGeocoding).performClick();
        settle();
        String shown = ShadowToast.getTextOfLatestToast();
        assertTrue(shown, shown.contains("Street: Str. Necunoscuta") && shown.contains("Number: 99") && shown.contains("City: Otopeni"));
        assertTrue(route._map.getMarkers().isEmpty());
        assertFalse(stop(9004).get("latitudine") != null && !stop(9004).get("latitudine").isJsonNull());
    }

    // Logging in again updates the stored statuses and keeps the ones the user put in the filter.
    @Test
    public void aNewLoginKeepsTheStatusFilter() {
        FMPreferences preferences = new FMPreferences(RuntimeEnvironment.getApplication());
        StatusRS stored = preferences.get_StatusRS();
        stored.getItemByID(4).filtru = true;   // "Livrat" added to the filter
        stored.getItemByID(4).descriere = "Predat";   // renamed on the server since
        preferences.set_statusuri(StatusRS.serialize(stored));
        StubServer.logInDriver();
        StubServer.idleUntil(() -> new FMPreferences(RuntimeEnvironment.getApplication()).get_StatusRS().getItemByID(4).descriere.equals("Livrat"));
        assertTrue(new FMPreferences(RuntimeEnvironment.getApplication()).get_filter_status(4));
    }

    // Automatic statuses: the last status has no next one, so the change is refused and nothing is sent.
    @Test
    public void theLastStatusHasNoAutomaticNext() {
        setAutomaticStatuses(true);
        setStatus(9003, 5, "Refuzat", 5);
        FMPreferences preferences = new FMPreferences(RuntimeEnvironment.getApplication());
        preferences.change_filter_status(1);   // the user took the filter off
        RouteActivity route = openRoute();
        StubServer.idleUntil(() -> new FMPreferences(route).get_StatusRS().isAutoChangeStatus());
        row(route.findViewById(R.id.list_routes), 9003).findViewById(R.id.btnStatus).performClick();
        settle();
        assertEquals(Language.getString(route, R.string.MsgDenyChangeStatus), ShadowToast.getTextOfLatestToast());
        assertEquals("Refuzat", Store.str(stop(9003), "statusPunctDeAtins"));
    }

    // Rerouting needs a position; No keeps the numbers after the stops already done.
    @Test
    public void reroutingNeedsAPositionAndNoKeepsTheStopsDone() {
        setStatus(9002, 4, "Livrat", 4);
        RouteActivity route = openRoute();
        route.findViewById(R.id.imgRerouting).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Language.getString(route, R.string.ErrRerouting), ShadowToast.getTextOfLatestToast());

        fix(44.4800, 26.1180);
        route.findViewById(R.id.imgRerouting).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        settle();
        // 9002 is done and keeps number 1; the others go on from 2, nearest first from Pipera
        assertEquals(1, (int) Store.num(stop(9002), "ordineInRuta", 0));
        assertEquals(2, (int) Store.num(stop(9005), "ordineInRuta", 0));
        assertEquals(3, (int) Store.num(stop(9003), "ordineInRuta", 0));
        assertEquals(4, (int) Store.num(stop(9004), "ordineInRuta", 0));
    }

    // Helpers shared by the route screens' tests

    /** Today's stops of B-01-ABC back to open, as data.json has them; what the server holds is kept for restore(). */
    static void arrange() {
        synchronized (Store.LOCK) {
            _sarcini = Store.list("sarcini").deepCopy();
            _clienti = Store.list("clienti").deepCopy();
            _companii = Store.list("companii").deepCopy();
        }
        for (long id : new long[]{9002, 9003, 9004, 9005, 9006})
            setStatus(id, 1, "Neatins", 1);
    }

    static void restore() {
        synchronized (Store.LOCK) {
            Store.data.add("sarcini", _sarcini);
            Store.data.add("clienti", _clienti);
            Store.data.add("companii", _companii);
        }
    }

    /** The stop's status on the server, as the dispatcher would set it. */
    static void setStatus(long id, int status, String name, int taskState) {
        synchronized (Store.LOCK) {
            JsonObject s = stop(id);
            s.addProperty("statusPunctDeAtinsID", status);
            s.addProperty("statusPunctDeAtins", name);
            s.addProperty("statusSarcinaID", taskState);
            s.addProperty("statusID", taskState == 1 ? 4 : 3);
        }
    }

    /** The company's setting that makes sarcini/statusuri answer echo "1". */
    static void setAutomaticStatuses(boolean on) {
        synchronized (Store.LOCK) {
            Store.find("companii", "id", 12).addProperty("schimbareAutomataStatus", on);
        }
    }

    /** A tap on the latest dialog's button. */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JsonObject stop(long id) {
        return Store.find("sarcini", "punctDeAtinsID", id);
    }

    /** The menu's Route tile, then the route screen it opens, loaded. */
    static RouteActivity openRoute() {
        Context app = RuntimeEnvironment.getApplication();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
                new Intent(app, MenuActivity.class).putExtra("noSplash", "1")).setup().get();
        menu.onClickRoute(null);
        Intent intent = next(menu);
        assertEquals(RouteActivity.class.getName(), intent.getComponent().getClassName());
        RouteActivity route = Robolectric.buildActivity(RouteActivity.class, intent).setup().get();
        settle();
        return route;
    }

    /** Waits until no wait dialog of the app's tasks is showing. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        StubServer.idleUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof ProgressDialog && d.isShowing())
                    return false;
            return true;
        });
    }

    static Intent next(Activity activity) {
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", i);
        return i;
    }

    /** A GPS fix on the device. */
    static void fix(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + 10_000_000_000L * ++_fixes);
        shadowOf(lm).simulateLocation(l);
        StubServer.idleUntil(() -> true);
    }

    private static int _fixes;

    static List<Long> ids(ListView list) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            ids.add(((Sarcina) list.getAdapter().getItem(i)).punctDeAtinsID);
        return ids;
    }

    /** The row of the stop, as the list draws it. */
    static View row(ListView list, long id) {
        int pos = ids(list).indexOf(id);
        assertTrue("stop " + id + " not listed", pos >= 0);
        return list.getAdapter().getView(pos, null, list);
    }

    /** A tap on the stop's row. */
    static void click(ListView list, long id) {
        int pos = ids(list).indexOf(id);
        list.performItemClick(row(list, id), pos, list.getAdapter().getItemId(pos));
    }

    static Marker onlyMarker(RouteBaseActivity activity) {
        assertEquals(1, activity._map.getMarkers().size());
        return activity._map.getMarkers().get(0);
    }

    /** The filter popup's button of the status. */
    static Button statusButton(ListView filters, String status) {
        for (int i = 0; i < filters.getAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) filters.getAdapter().getView(i, null, filters);
            for (int id : new int[]{R.id.btnStatus0, R.id.btnStatus1, R.id.btnStatus2}) {
                Button b = row.findViewById(id);
                if (b.getVisibility() == View.VISIBLE && status.contentEquals(b.getText()))
                    return b;
            }
        }
        throw new AssertionError("no status " + status);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Today + offset as the English screens show it. */
    static String day(int offset) {
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
    }
}
