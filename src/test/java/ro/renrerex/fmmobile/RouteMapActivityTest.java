/*
 * Robolectric tests for the route map screen. Each test reaches the screen the way a user does:
 * openMap presses the route screen's map button, checks the intent, builds RouteMapActivity from
 * it and waits until its map exists. setUp logs in a driver, grants fine location and arranges the
 * route fixture through RouteActivityTest, and tearDown restores it. The tests drive the map
 * through its listeners and buttons and read the results back from both the GoogleMap and the stub
 * server's Store.
 */
package ro.renrerex.fmmobile;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import fleetserver.Store;
import ro.renrerex.fmmobile.models.Sarcina;

/**
 * The route map (RouteMapActivity), opened from the route screen's map button.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteMapActivityTest {

    @Before
    public void setUp() {
        StubServer.logInDriver();
        // The permission is granted before any activity is built, and the first test later expects
        // the map's location layer to be on.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // arrange is paired with restore in tearDown, which JUnit runs even after a failing test.
        RouteActivityTest.arrange();
    }

    @After
    public void tearDown() {
        RouteActivityTest.restore();
    }

    // Every stop a marker; its info window opens StatsActivity; a stop's position geocoded or
    // edited on the map and saved; my location.
    @Test
    public void showsTheStopsAndEditsAPosition() throws Exception {
        RouteMapActivity map = openMap();
        // The map is read straight from the activity field, which openMap has already checked for
        // null.
        GoogleMap g = map._map;
        // the depot's two stops make one marker, shown as the first one (already reached, filtered out)
        assertEquals(asList("1 Mega Market Unirii", "2 Farmacia Dona Titulescu", "3 Magazin Mixt Popesti",
                "4 Brutaria Pipera"), titles(g));
        assertEquals(2, g.getPolylines().size());
        // Markers are looked up by stop id, which marker() matches against each marker's snippet.
        Marker first = marker(g, 9002);
        // The first marker's info window is open on arrival, without a tap.
        assertTrue(first.isInfoWindowShown());
        assertEquals("1 Mega Market Unirii", RouteActivityTest.text(g.getInfoWindow(), R.id.lblMarkerTitle));
        assertEquals("Neatins", RouteActivityTest.text(g.getInfoWindow(), R.id.lblMarkerStatus));
        assertEquals("09:00 - 09:30", RouteActivityTest.text(g.getInfoWindow(), R.id.lblMarkerSubtitle));
        assertEquals("AWB1001", RouteActivityTest.text(g.getInfoWindow(), R.id.lblMarkerOptional));
        // A driver gets no long-press listener; theAdminReroutesFromALongPress shows the admin
        // does.
        assertNull("only the admin reroutes by a long press", g.getOnMapLongClickListener());
        // Reflection reads GoogleMap's private _myLocationEnabled field to check that the location
        // layer was switched on.
        Field myLocation = GoogleMap.class.getDeclaredField("_myLocationEnabled");
        myLocation.setAccessible(true);
        assertTrue((Boolean) myLocation.get(g));

        // With automatic statuses off, an info window click opens StatsActivity carrying the stop
        // as a Sarcina and fromActivity 1.
        g.getOnInfoWindowClickListener().onInfoWindowClick(first);
        Intent stats = RouteActivityTest.next(map);
        assertEquals(StatsActivity.class.getName(), stats.getComponent().getClassName());
        assertEquals(9002L, ((Sarcina) stats.getSerializableExtra("sarcina_update_status")).punctDeAtinsID);
        assertEquals(1, stats.getIntExtra("fromActivity", -1));

        // the stop without a position: geocode its address, save
        g.getOnMarkerClickListener().onMarkerClick(marker(g, 9004));
        // A marker click fills the address box from the stop's client address.
        assertEquals("Str. Libertatii 5, Popesti-Leordeni", RouteActivityTest.text(map, R.id.txtAddressGeocodingMap));
        map.findViewById(R.id.btnAddressGeocodingMap).performClick();
        // settle lets the geocoding answer arrive before the marker's new position is read.
        RouteActivityTest.settle();
        assertEquals(new LatLng(44.38, 26.166), marker(g, 9004).getPosition());
        map.findViewById(R.id.btnAddressSavingMap).performClick();
        RouteActivityTest.settle();
        // Saving writes the position to the stop's client, 504, in the Store.
        JsonObject client = Store.find("clienti", "clientId", 504);
        assertEquals(44.38, Store.num(client, "latitudine", 0), 1e-9);
        assertEquals(26.166, Store.num(client, "longitudine", 0), 1e-9);

        // then edit it on the map: the other markers hide, a tap puts the red marker, save
        g.getOnMarkerClickListener().onMarkerClick(marker(g, 9004));
        // Edit mode hides every marker, so the tap below only places the new position.
        map.findViewById(R.id.btnAddressEditMap).performClick();
        assertEquals("Magazin Mixt Popesti", RouteActivityTest.text(map, R.id.route_map_txt_title));
        for (Marker m : g.getMarkers())
            assertFalse(m.isVisible());
        g.getOnMapClickListener().onMapClick(new LatLng(44.3815, 26.1671));
        map.findViewById(R.id.btnAddressSavingMap).performClick();
        RouteActivityTest.settle();
        assertEquals(44.3815, Store.num(Store.find("clienti", "clientId", 504), "latitudine", 0), 1e-9);
        // After saving, the stop's marker moves to the tapped point and all four markers are back.
        assertEquals(new LatLng(44.3815, 26.1671), marker(g, 9004).getPosition());
        assertEquals(4, g.getMarkers().size());
    }

    // With automatic statuses: the info window sends the next status and the map reloads.
    @Test
    public void theInfoWindowSendsTheNextStatus() {
        // This is set before openMap, because the screen reads it when it opens, as the next
        // assertion checks.
        RouteActivityTest.setAutomaticStatuses(true);
        RouteMapActivity map = openMap();
        assertTrue(new FMPreferences(map).get_StatusRS().isAutoChangeStatus());
        map._map.getOnInfoWindowClickListener().onInfoWindowClick(marker(map._map, 9003));
        RouteActivityTest.settle();
        assertEquals("In drum", Store.str(RouteActivityTest.stop(9003), "statusPunctDeAtins"));
        // After the reload, 9003 is "In drum", which the marker filter leaves out, so 4 markers
        // become 3.
        assertEquals(3, map._map.getMarkers().size());   // "In drum" is not in the filter
    }

    // The admin's long press sets the start, then the route is recalculated from there.
    @Test
    public void theAdminReroutesFromALongPress() {
        // Logging in as admin here replaces the driver login from setUp.
        StubServer.logIn("admin", "admin123", "B-01-ABC");
        RouteMapActivity map = openMap();
        map._map.getOnMapLongClickListener().onMapLongClick(new LatLng(44.48, 26.118));
        // The toast echoes the pressed point, for example 44.48 and 26.118 give "lat=44.48
        // lon=26.118".
        assertEquals("lat=44.48 lon=26.118", ShadowToast.getTextOfLatestToast());
        // Confirming the dialog starts the recalculation, and settle waits for the new order.
        RouteActivityTest.answer(DialogInterface.BUTTON_POSITIVE);
        RouteActivityTest.settle();
        // Starting from the pressed point moves 9005 to position 1 and 9004 to position 4.
        assertEquals(1, (int) Store.num(RouteActivityTest.stop(9005), "ordineInRuta", 0));
        assertEquals(4, (int) Store.num(RouteActivityTest.stop(9004), "ordineInRuta", 0));
    }

    private static RouteMapActivity openMap() {
        RouteActivity route = RouteActivityTest.openRoute();
        route.onClickMap(null);
        Intent intent = RouteActivityTest.next(route);
        assertEquals(RouteMapActivity.class.getName(), intent.getComponent().getClassName());
        // dateCrt is today's date in ISO form, yyyy-MM-dd, as LocalDate.toString gives it.
        assertEquals(LocalDate.now().toString(), intent.getStringExtra("dateCrt"));
        // setup() runs the activity through create, start and resume; settle then lets the map
        // finish loading.
        RouteMapActivity map = Robolectric.buildActivity(RouteMapActivity.class, intent).setup().get();
        RouteActivityTest.settle();
        assertNotNull(map._map);
        return map;
    }

    /**
     * Titles come in the map's marker order, so the list comparison also checks the order.
     */
    private static List<String> titles(GoogleMap g) {
        List<String> titles = new ArrayList<>();
        for (Marker m : g.getMarkers())
            titles.add(m.getTitle());
        return titles;
    }

    private static Marker marker(GoogleMap g, long stop) {
        for (Marker m : g.getMarkers())
            if (String.valueOf(stop).equals(m.getSnippet()))
                return m;
        // The error names the missing stop id instead of failing later with a null marker.
        throw new AssertionError("no marker for " + stop);
    }
}
