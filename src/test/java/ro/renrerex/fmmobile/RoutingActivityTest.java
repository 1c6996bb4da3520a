/*
 * Robolectric tests for the routing plan screen, which shows one vehicle's deliveries for a day
 * either as a list with a totals footer or as a map with numbered markers and red route lines.
 * Helpers flatten each list row and the footer into label texts joined with " | ". They also
 * flatten the map into marker titles with positions and polylines with colour, width and points,
 * so a whole screen compares as plain strings. Tests that add planning rows to the stub server's
 * Store do so under Store.LOCK and remove them in finally blocks, leaving the fixture unchanged
 * for later tests. Map content arrives asynchronously, so StubServer.idleUntil waits for a
 * polyline count or for a reported error before asserting.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ro.renrerex.fmmobile.DocumentsActivityTest.dates;
import static ro.renrerex.fmmobile.DocumentsActivityTest.day;
import static ro.renrerex.fmmobile.DocumentsActivityTest.label;
import static ro.renrerex.fmmobile.DocumentsActivityTest.open;
import static ro.renrerex.fmmobile.DocumentsActivityTest.text;
import static ro.renrerex.fmmobile.DocumentsActivityTest.waitForTheApp;

import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import fleetserver.Store;

@RunWith(RobolectricTestRunner.class)
public class RoutingActivityTest {

    /**
     * Label ids in column order; texts() joins them in this order, so the expected row strings
     * follow it.
     */
    private static final int[] ROW = {R.id.lblRoutingArr, R.id.lblRoutingDep, R.id.lblRoutingRoute, R.id.lblRoutingOrd,
            R.id.lblRoutingCmd, R.id.lblRoutingClient, R.id.lblRoutingG, R.id.lblRoutingV, R.id.lblRoutingDist,
            R.id.lblRoutingTime, R.id.lblRoutingAdd, R.id.lblRoutingDet};
    /**
     * The footer has ten totals and no address or details columns.
     */
    private static final int[] FOOTER = {R.id.lblRoutingArrFooter, R.id.lblRoutingDepFooter, R.id.lblRoutingRouteFooter,
            R.id.lblRoutingOrdFooter, R.id.lblRoutingCmdFooter, R.id.lblRoutingClientFooter, R.id.lblRoutingGFooter,
            R.id.lblRoutingVFooter, R.id.lblRoutingDistFooter, R.id.lblRoutingTimeFooter};

    /**
     * The separator goes only between values, so "09:00" and "09:30" give "09:00 | 09:30".
     */
    private static String texts(View parent, int[] ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids)
            s.append(s.length() == 0 ? "" : " | ").append(text(parent, id));
        return s.toString();
    }

    private static List<String> rows(RoutingActivity a) {
        ListView list = a.findViewById(R.id.listRouting);
        // The wrapped adapter counts header and footer views as items.
        ListAdapter adapter = list.getAdapter(); // with the header and the footer
        List<String> rows = new ArrayList<>();
        // Header and footer views are skipped: with 1 header, 3 rows and 1 footer the count is 5
        // and i runs from 1 to 3.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++)
            rows.add(texts(adapter.getView(i, null, list), ROW));
        return rows;
    }

    private static String footer(RoutingActivity a) {
        // Footer labels are found by id anywhere in the window's view tree.
        return texts(a.getWindow().getDecorView(), FOOTER);
    }

    private static List<String> markers(RoutingActivity a) {
        List<String> out = new ArrayList<>();
        for (Marker m : a._map.getMarkers())
            out.add(m.getTitle() + " @ " + m.getPosition().latitude + "," + m.getPosition().longitude);
        return out;
    }

    /** Each route line as its colour and points. */
    private static Set<String> lines(RoutingActivity a) {
        Set<String> out = new HashSet<>();
        for (PolylineOptions p : a._map.getPolylines()) {
            // Red is named and any other colour is written as its ARGB value in hex.
            StringBuilder s = new StringBuilder(p.getColor() == Color.RED ? "red" : Integer.toHexString(p.getColor()));
            s.append(" ").append(p.getWidth());
            for (LatLng l : p.getPoints())
                s.append(" ").append(l.latitude).append(",").append(l.longitude);
            // In a set, line order is not compared and two identical lines would count once.
            out.add(s.toString());
        }
        return out;
    }

    @Test
    public void showsTheDaysPlanAsAListWithTotalsAndOnTheMap() {
        StubServer.logInDriver();
        RoutingActivity a = open(RoutingActivity.class, 0);

        // B-02-XYZ's delivery of the same day is not in this vehicle's plan
        assertEquals(List.of(
                "09:00 | 09:30 | 0 | 1 | CMD7001 | Mega Market Unirii | 230.00 | 1.20 | 7.90 | 50 min | Bd. Unirii 15, Bucuresti | Apa plata 2L x10, Palet EUR x1",
                "10:30 | 10:45 | 0 | 2 | CMD7002 | Farmacia Dona Titulescu | 50.00 | 0.30 | 4.10 | 30 min | Sos. Nicolae Titulescu 60, Bucuresti | Apa plata 2L x4",
                "13:30 | 13:50 | 0 | 4 | CMD7004 | Brutaria Pipera | 25.00 | 0.50 | 12.30 | 45 min | Str. Fabrica de Glucoza 11, Bucuresti | Paine alba x50"),
                rows(a));
        // Totals run from the first arrival to the last departure and sum the columns:
        // 230+50+25=305.00, 1.20+0.30+0.50=2.00, 7.90+4.10+12.30=24.30, and 50+30+45 = 125 min =
        // 2h 5min.
        assertEquals("09:00 | 13:50 | 1 | 3 | 3 | 3 | 305.00 | 2.00 | 24.30 | 2h 5min", footer(a));

        // map mode: a numbered marker per stop, one red route line per delivery
        a.findViewById(R.id.chk_routing_map).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.listRouting).getVisibility());
        // Lines load after the switch, so the test waits until all three are drawn.
        StubServer.idleUntil(() -> a._map.getPolylines().size() == 3);
        assertEquals(List.of("0 - 1 - CMD7001: Mega Market Unirii @ 44.4275,26.104",
                "0 - 2 - CMD7002: Farmacia Dona Titulescu @ 44.453,26.076",
                "0 - 4 - CMD7004: Brutaria Pipera @ 44.48,26.118"), markers(a));
        // The first line starts at a point that has no marker, and each later one starts at the
        // previous stop.
        assertEquals(Set.of("red 6.0 44.4262,26.015 44.43,26.05 44.4275,26.104",
                "red 6.0 44.4275,26.104 44.453,26.076",
                "red 6.0 44.453,26.076 44.48,26.118"), lines(a));
        // The camera centres on the first stop at zoom 10.
        assertEquals(new LatLng(44.4275, 26.104), a._map.getCameraPosition().target);
        assertEquals(10f, a._map.getCameraPosition().zoom, 0f);

        // the next day, still on the map
        a.findViewById(R.id.txt_tomorrow).performClick();
        // Moving to the next day keeps the same three labels in the date strip.
        assertEquals(label(0) + " " + label(1) + " " + label(2), dates(a));
        waitForTheApp();
        // The map redraws for the new day, one delivery and one line.
        StubServer.idleUntil(() -> a._map.getPolylines().size() == 1);
        assertEquals(List.of("0 - 1 - CMD7101: Mega Market Unirii @ 44.4275,26.104"), markers(a));
        assertEquals(Set.of("red 6.0 44.4262,26.015 44.4275,26.104"), lines(a));
        assertEquals("08:30 | 08:50 | 1 | 1 | 1 | 1 | 120.00 | 0.70 | 7.90 | 40min", footer(a));

        // back to the list
        a.findViewById(R.id.chk_routing_map).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.listRouting).getVisibility());

        // a day changed on the list shows that day's plan when the map comes back
        a.findViewById(R.id.txt_yesterday).performClick();
        // Waits for the list to reload for the earlier day before switching back to the map.
        waitForTheApp();
        a.findViewById(R.id.chk_routing_map).performClick();
        StubServer.idleUntil(() -> a._map.getPolylines().size() == 3);
        assertEquals(3, markers(a).size());
    }

    @Test
    public void aDeliveryGoneFromTheServerKeepsItsMarkerAndReportsTheServersReason() {
        StubServer.logInDriver();
        JsonObject delivery = new JsonObject();
        delivery.addProperty("livrareId", 9901);
        delivery.addProperty("vehiculId", 345);
        // The row is dated three days ahead, so it is the only delivery on that day's plan.
        delivery.addProperty("dataRuta", day(3) + "T00:00:00");
        delivery.addProperty("dataSosire", day(3) + "T11:00:00");
        delivery.addProperty("dataPlecare", day(3) + "T11:20:00");
        delivery.addProperty("nrRuta", 0);
        delivery.addProperty("ordineInRuta", 1);
        delivery.addProperty("idErpComanda", "CMD9901");
        delivery.addProperty("comandaId", 9901);
        delivery.addProperty("client", "Brutaria Pipera");
        delivery.addProperty("latitudine", 44.48);
        delivery.addProperty("longitudine", 26.118);
        // Store.list is shared with the stub server, so changes happen under its lock.
        synchronized (Store.LOCK) {
            Store.list("planificari").add(delivery);
        }
        // Declared outside the try so the activity can still be used after the finally block has
        // removed the row.
        RoutingActivity a;
        try {
            a = open(RoutingActivity.class, 3);
            assertEquals(1, rows(a).size());
        } finally {
            synchronized (Store.LOCK) { // dispatch cancels it before the driver opens the map
                Store.list("planificari").remove(delivery);
            }
        }

        a.findViewById(R.id.chk_routing_map).performClick();
        // The server's refusal reaches its error reports, and the test waits until that text shows
        // up there.
        StubServer.idleUntil(() -> reported("Livrarea 9901 nu exista."));
        // The marker still comes from the plan already loaded, but no line is drawn for the
        // missing delivery.
        assertEquals(List.of("0 - 1 - CMD9901: Brutaria Pipera @ 44.48,26.118"), markers(a));
        assertTrue(a._map.getPolylines().isEmpty());
    }

    // A stop of the plan without a delivery (the depot) has its marker but no route line; the deliveries keep theirs.
    @Test
    public void aStopWithoutADeliveryHasNoRouteLine() {
        // The depot row has no livrareId, unlike the deliveries.
        StubServer.logInDriver();
        JsonObject depot = new JsonObject();
        depot.addProperty("vehiculId", 345);
        depot.addProperty("dataRuta", day(0) + "T00:00:00");
        depot.addProperty("dataSosire", day(0) + "T08:00:00");
        depot.addProperty("dataPlecare", day(0) + "T08:30:00");
        depot.addProperty("nrRuta", 0);
        depot.addProperty("ordineInRuta", 0);
        depot.addProperty("client", "Depozit");
        depot.addProperty("latitudine", 44.4262);
        depot.addProperty("longitudine", 26.015);
        synchronized (Store.LOCK) {
            Store.list("planificari").add(depot);
        }
        try {
            RoutingActivity a = open(RoutingActivity.class, 0);
            a.findViewById(R.id.chk_routing_map).performClick();
            StubServer.idleUntil(() -> a._map.getPolylines().size() == 3);
            // Four markers against three lines: the depot adds a marker but no line.
            assertEquals(4, markers(a).size());
        } finally {
            synchronized (Store.LOCK) {
                Store.list("planificari").remove(depot);
            }
        }
    }

    // A background task's report has no context: it still reaches the server, without a token.
    @Test
    public void aReportWithoutAContextReachesTheServer() {
        // The server starts without any login, so no token is available.
        StubServer.start();
        // nanoTime makes the text unique, so an earlier report in the Store cannot match it.
        String text = "Raport fara context " + System.nanoTime();
        Utils.handleException(new IllegalStateException(text));
        StubServer.idleUntil(() -> reported(text));
    }

    /** Whether the app sent the server an error report holding this text. */
    private static boolean reported(String text) {
        synchronized (Store.LOCK) {
            return !Store.where("eroriExterne", e -> String.valueOf(Store.str(e, "message")).contains(text)).isEmpty();
        }
    }
}
