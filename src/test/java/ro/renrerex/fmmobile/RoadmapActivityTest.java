/*
 * Robolectric tests of the trip sheet list (RoadmapActivity) and its details screen
 * (RoadmapDetailsActivity), driven against StubServer and the fleetserver Store. openRoadmap()
 * reaches the list through Statistics' trip sheets button and builds it from the intent that
 * button started. awaitRow() waits until a day's rows are shown, and swipeAndTap() opens a row's
 * menu with a swipe and returns the intent for the details screen. Tests write trips and events
 * into Store under Store.LOCK before the screens load them. They then check the row labels, the
 * map's markers, route and camera, and that saved observations come back when the list reloads on
 * resume.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.renrerex.fmmobile.StatisticsActivityTest.day;
import static ro.renrerex.fmmobile.StatisticsActivityTest.pickDay;
import static ro.renrerex.fmmobile.StatisticsActivityTest.text;
import static ro.renrerex.fmmobile.StatisticsActivityTest.withText;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import fleetserver.Store;
import ro.renrerex.fmmobile.models.FoaieParcurs;

@RunWith(RobolectricTestRunner.class)
public class RoadmapActivityTest {
    /** The camera centres this far north of a point (RoadmapDetailsActivity.moveCameraToLocation). */
    private static final double NORTH = 90 / Math.pow(2, 17);

    /** Logged in, Statistics from the menu, its Roadmap button: the trip sheets screen it starts. */
    private static ActivityController<RoadmapActivity> openRoadmap() {
        StubServer.logInDriver();
        StatisticsActivity s = StatisticsActivityTest.openStatistics();
        withText(s.getWindow().getDecorView(), s.getString(R.string.TripSheets)).performClick();
        Intent intent = shadowOf(s).getNextStartedActivity();
        assertEquals(RoadmapActivity.class.getName(), intent.getComponent().getClassName());
        // The list is started for today, passed as a yyyy-MM-dd string.
        assertEquals(day(0, "yyyy-MM-dd"), intent.getStringExtra("dateCrt"));
        // The controller is returned, not just the activity, so tests can pause and resume the
        // list later to make it reload.
        return Robolectric.buildActivity(RoadmapActivity.class, intent).setup();
    }

    private static ListView list(RoadmapActivity a) {
        return a.findViewById(R.id.listRoadMaps);
    }

    /** Runs the app until the list (header included) holds the rows and shows the first one starting at hhmm. */
    private static View awaitRow(RoadmapActivity a, int rows, String hhmm) {
        // The list has a header at position 0, so n trips make n + 1 items. The start-time check
        // makes sure the rows belong to the awaited day and are not the previous day's.
        StubServer.idleUntil(() -> list(a).getCount() == rows + 1 && list(a).getChildCount() > 1
                && hhmm.equals(text(a, R.id.lblDataStart)));
        // Child 0 is the header, so child 1 is the first trip's row.
        return list(a).getChildAt(1);
    }

    /** A leftward swipe over the row, as a finger does; then the menu's button with that text. */
    private static Intent swipeAndTap(RoadmapActivity a, View row, String button) {
        ListView list = list(a);
        // The swipe starts at 80% of the list's width and at the row's vertical middle, leaving
        // room to move 250 px to the left.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() * 0.8f;
        long down = SystemClock.uptimeMillis();
        // All three events share the same down time, so the list treats them as one gesture: down,
        // a 100 px move at 50 ms, and up 250 px left at 100 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x - 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x - 250, y, 0));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        withText(menu.getContentView(), button).performClick();
        // Tapping a menu button must also close the menu.
        assertFalse(menu.isShowing());
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(RoadmapDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static FoaieParcurs item(RoadmapActivity a, int row) {
        // The offset of one skips the header item.
        return (FoaieParcurs) list(a).getItemAtPosition(row + 1);
    }

    private static void assertAt(double lat, double lon, LatLng p) {
        assertEquals(lat, p.latitude, 1e-9);
        assertEquals(lon, p.longitude, 1e-9);
    }

    @Test
    public void listsTheDaysTripSheetsAndFollowsTheDayAndRefresh() {
        RoadmapActivity a = openRoadmap().get();
        // Today's only trip, which starts at 07:31.
        View row = awaitRow(a, 1, "07:31");
        assertEquals("Bd. Timisoara 26, Bucuresti", text(a, R.id.lblAdresaStart));
        assertEquals("07:50", text(a, R.id.lblDataStop));
        assertEquals("Bd. Unirii 15, Bucuresti", text(a, R.id.lblAdresaStop));
        assertEquals("7.9 km", text(a, R.id.lblDistanta));
        assertEquals("19 min", text(a, R.id.lblDurata));
        assertEquals("123456.7 km", text(a, R.id.lblKmStart));
        assertEquals("123464.6 km", text(a, R.id.lblKmStop));
        assertEquals("Yes", text(a, R.id.lblOnDuty));
        assertEquals(day(0, "MM/dd/yyyy"), text(a, R.id.txt_calendar));

        a.findViewById(R.id.txt_yesterday).performClick();
        awaitRow(a, 1, "09:00");
        assertEquals("Sos. Nicolae Titulescu 60, Bucuresti", text(a, R.id.lblAdresaStop));
        assertEquals("9.2 km", text(a, R.id.lblDistanta));

        // a day without trips; then the vehicle makes one, off duty, and the list is refreshed
        pickDay(a, R.id.txt_calendar, -20);
        // A count of 1 means only the header is left, so the picked day has no trips.
        StubServer.idleUntil(() -> list(a).getCount() == 1);
        JsonObject trip = new JsonObject();
        trip.addProperty("vehiculId", 345);
        trip.addProperty("dataStart", Store.dateTime(-20, "14:05"));
        trip.addProperty("dataStop", Store.dateTime(-20, "14:45"));
        trip.addProperty("adresaStart", "Piata Victoriei 1, Bucuresti");
        // The list shows one decimal, so 12.25 appears as "12.3 km".
        trip.addProperty("distanta", 12.25);
        trip.addProperty("durata", "40 min");
        // A value of zero is shown as "No", while today's trip shows "Yes".
        trip.addProperty("oreInteresServiciu", 0.0);
        synchronized (Store.LOCK) {
            // The trip has no km fields, which is why the km start label is later empty.
            Store.insert("foiParcurs", "traseuId", trip);
        }
        // The inserted trip appears only after this refresh.
        withText(a.getWindow().getDecorView(), a.getString(R.string.refresh)).performClick();
        awaitRow(a, 1, "14:05");
        assertEquals("Piata Victoriei 1, Bucuresti", text(a, R.id.lblAdresaStart));
        assertEquals("12.3 km", text(a, R.id.lblDistanta));
        assertEquals("", text(a, R.id.lblKmStart));
        assertEquals("No", text(a, R.id.lblOnDuty));
    }

    @Test
    public void aTripSheetsDetailsShowItsRouteAndSaveItsObservations() {
        ActivityController<RoadmapActivity> roadmap = openRoadmap();
        RoadmapActivity a = roadmap.get();
        Intent edit = swipeAndTap(a, awaitRow(a, 1, "07:31"), a.getString(R.string.edit));
        // The edit intent carries the tapped row's FoaieParcurs, here the trip with id 1.
        assertEquals(1, ((FoaieParcurs) edit.getSerializableExtra(RoadmapActivity.EXTRA_FOAIE_PARCURS)).traseuId);

        RoadmapDetailsActivity d = Robolectric.buildActivity(RoadmapDetailsActivity.class, edit).setup().get();
        GoogleMap map = d._map;
        // The route is drawn once the events reply arrives, so the test waits for the single
        // polyline.
        StubServer.idleUntil(() -> map.getPolylines().size() == 1);
        assertEquals("Start 07:31", text(d, R.id.btnRouteStart));
        assertEquals("Stop 07:50", text(d, R.id.btnRouteStop));
        assertEquals("Bd. Unirii 15, Bucuresti", text(d, R.id.address_stop));
        assertEquals("19 min", text(d, R.id.route_duration));
        assertEquals("7.9 km", text(d, R.id.route_distance));
        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        // Marker 0 is the trip's start and marker 1 its stop.
        assertAt(44.4262, 26.015, markers.get(0).getPosition());
        assertAt(44.4275, 26.104, markers.get(1).getPosition());
        // the trip's events, in time order: waiting at the start, then driving to the stop
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // Five event points. Index 1 is the start, index 2 an intermediate point, and index 4 the
        // stop.
        assertEquals(5, route.size());
        assertAt(44.4262, 26.015, route.get(1));
        assertAt(44.43, 26.05, route.get(2));
        assertAt(44.4275, 26.104, route.get(4));
        // On opening, the camera centres NORTH degrees above the start.
        assertAt(44.4262 + NORTH, 26.015, map.getCameraPosition().target);

        // The stop button moves the camera above the stop and opens the stop marker's info window;
        // the start button does the same for the start.
        d.findViewById(R.id.btnRouteStop).performClick();
        assertAt(44.4275 + NORTH, 26.104, map.getCameraPosition().target);
        assertTrue(markers.get(1).isInfoWindowShown());
        d.findViewById(R.id.btnRouteStart).performClick();
        assertAt(44.4262 + NORTH, 26.015, map.getCameraPosition().target);
        assertTrue(markers.get(0).isInfoWindowShown());

        ((EditText) d.findViewById(R.id.route_observations)).setText("Drum inchis & ocolire");
        withText(d.getWindow().getDecorView(), d.getString(R.string.Save)).performClick();
        // A toast confirms the save once the server has answered.
        StubServer.idleUntil(() -> "Changes saved.".equals(ShadowToast.getTextOfLatestToast()));

        // back on the list, which reloads: the trip sheet now carries the observations
        roadmap.pause().resume();
        // The reloaded list item carries the saved text, including the "&".
        StubServer.idleUntil(() -> "Drum inchis & ocolire".equals(item(a, 0).observatii));
    }

    // The trip's events can come before the map is ready: the map then paints them.
    @Test
    public void eventsThatComeBeforeTheMapAreStillPainted() {
        // The trip has no stored events, so the route drawn can only come from the hand-fed reply
        // below.
        JsonObject trip = new JsonObject();   // no events of its own on the server
        trip.addProperty("vehiculId", 345);
        trip.addProperty("dataStart", Store.dateTime(-40, "10:00"));
        trip.addProperty("dataStop", Store.dateTime(-40, "10:30"));
        synchronized (Store.LOCK) {
            Store.insert("foiParcurs", "traseuId", trip);
        }
        RoadmapActivity a = openRoadmap().get();
        pickDay(a, R.id.txt_calendar, -40);
        Intent edit = swipeAndTap(a, awaitRow(a, 1, "10:00"), a.getString(R.string.edit));
        // Only create() is run, so the map has not been delivered yet.
        ActivityController<RoadmapDetailsActivity> details = Robolectric.buildActivity(RoadmapDetailsActivity.class, edit).create();
        RoadmapDetailsActivity d = details.get();
        assertNull("the map is not ready yet", d._map);
        // the events reply comes first
        d.processFinish("{\"succes\":true,\"results\":[{\"latitudine\":44.4262,\"longitudine\":26.015},"
                + "{\"latitudine\":44.4275,\"longitudine\":26.104}]}", 0);
        // The rest of the lifecycle runs only after the reply, so the map must paint events that
        // it received before it existed.
        details.start().postCreate(null).resume().visible();
        RouteActivityTest.settle();
        List<PolylineOptions> lines = d._map.getPolylines();
        assertEquals(1, lines.size());
        // Point 1 is the reply's second event.
        assertAt(44.4275, 26.104, lines.get(0).getPoints().get(1));
    }

    @Test
    public void anEmptiedObservationClearsTheStoredOne() {
        ActivityController<RoadmapActivity> roadmap = openRoadmap();
        RoadmapActivity a = roadmap.get();
        // Today's load finishes before the day changes, so the later wait sees only yesterday's
        // reply.
        awaitRow(a, 1, "07:31");
        a.findViewById(R.id.txt_yesterday).performClick();
        Intent edit = swipeAndTap(a, awaitRow(a, 1, "09:00"), a.getString(R.string.edit));
        RoadmapDetailsActivity d = Robolectric.buildActivity(RoadmapDetailsActivity.class, edit).setup().get();
        EditText observations = d.findViewById(R.id.route_observations);
        // Yesterday's trip comes with the observation "Trafic".
        assertEquals("Trafic", observations.getText().toString());

        observations.setText("");
        withText(d.getWindow().getDecorView(), d.getString(R.string.Save)).performClick();
        StubServer.idleUntil(() -> "Changes saved.".equals(ShadowToast.getTextOfLatestToast()));
        roadmap.pause().resume();
        // After the reload the field is an empty string, so the old text has not been kept.
        StubServer.idleUntil(() -> "".equals(item(a, 0).observatii));
    }

    @Test
    public void aTripStillUnderWayShowsItsStartAndTheRouteToTheEndOfItsDay() {
        // The trip has a start but no stop, so it is still under way.
        JsonObject trip = new JsonObject();
        trip.addProperty("vehiculId", 345);
        trip.addProperty("dataStart", Store.dateTime(-30, "22:00"));
        trip.addProperty("latitudineStart", 44.452);
        trip.addProperty("longitudineStart", 26.086);
        synchronized (Store.LOCK) {
            Store.insert("foiParcurs", "traseuId", trip);
            // the route is the events from its start to the end of its day
            for (String[] p : new String[][] {{Store.dateTime(-30, "21:59"), "44.40"}, {Store.dateTime(-30, "22:00"), "44.452"},
                    {Store.dateTime(-30, "23:30"), "44.46"}, {Store.dateTime(-30, "23:59:59"), "44.47"}, {Store.dateTime(-29, ""), "44.48"}}) {
                JsonObject e = new JsonObject();
                e.addProperty("vehiculId", 345);
                e.addProperty("data", p[0]);
                e.addProperty("latitudine", Double.parseDouble(p[1]));
                e.addProperty("longitudine", 26.09);
                e.addProperty("viteza", 30);
                Store.insert("evenimente", "id", e);
            }
        }
        RoadmapActivity a = openRoadmap().get();
        pickDay(a, R.id.txt_calendar, -30);
        Intent edit = swipeAndTap(a, awaitRow(a, 1, "22:00"), a.getString(R.string.edit));
        RoadmapDetailsActivity d = Robolectric.buildActivity(RoadmapDetailsActivity.class, edit).setup().get();
        GoogleMap map = d._map;
        StubServer.idleUntil(() -> map.getPolylines().size() == 1);
        // With no stop time, the button shows only its "Stop " prefix.
        assertEquals("Stop ", text(d, R.id.btnRouteStop));
        // Only the start marker is drawn.
        assertEquals(1, map.getMarkers().size());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(3, route.size());
        // Route points use the events' longitude (26.09), while the marker and camera use the
        // trip's start (26.086).
        assertAt(44.452, 26.09, route.get(0));
        assertAt(44.47, 26.09, route.get(2));
        // no stop: the camera centres on the start, and the stop button leaves it there
        assertAt(44.452 + NORTH, 26.086, map.getCameraPosition().target);
        d.findViewById(R.id.btnRouteStop).performClick();
        assertAt(44.452 + NORTH, 26.086, map.getCameraPosition().target);
    }
}
