/*
 * Checks the delivery-window picker that opens from a stop's row on the route screen. openHours
 * taps the row's window button and builds HoursActivity from the started intent. The tests then
 * click hour buttons, save and settle, and read oraMin and oraMax straight from the stub server's
 * Store. The first test also rebuilds RouteActivity from the returned intent and checks the row's
 * label. setUp arranges the route fixture through RouteActivityTest, and tearDown restores it so
 * the stop edits here don't reach other tests.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fleetserver.Store;

/**
 * A stop's delivery window (HoursActivity), opened from its row on the route screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HoursActivityTest {
    /**
     * Button ids within one list row, indexed by hour % 4.
     */
    private static final int[] HOURS = {R.id.btnHour0, R.id.btnHour1, R.id.btnHour2, R.id.btnHour3};

    @Before
    public void setUp() {
        StubServer.logInDriver();
        RouteActivityTest.arrange();
    }

    @After
    public void tearDown() {
        RouteActivityTest.restore();
    }

    // The 24 hours, the stop's window preselected; the run chosen is saved and shown on the row.
    @Test
    public void savesAStopsDeliveryWindow() {
        HoursActivity hours = openHours(9003, "10:00 - 11:00");
        ListView slots = hours.findViewById(R.id.listHours);
        // 24 hours at four per row make 6 rows.
        assertEquals(6, slots.getAdapter().getCount());
        Button ten = slot(slots, 10);
        assertEquals("10:00 - 11:00", ten.getText().toString());
        // The preselected hour is drawn in colorTextMenu and the other hours in colorTextTitle.
        assertEquals(hours.getResources().getColor(R.color.colorTextMenu), ten.getCurrentTextColor());
        assertEquals(hours.getResources().getColor(R.color.colorTextTitle), slot(slots, 9).getCurrentTextColor());
        assertEquals("23:00 - 00:00", slot(slots, 23).getText().toString());

        // Clicking the preselected 10 clears it, so the run is 14 and 15: start 14:00 and end 15 +
        // 1 = 16:00.
        ten.performClick();
        slot(slots, 14).performClick();
        slot(slots, 15).performClick();
        // The handler is called with a null view, as the test does not need the clicked button.
        hours.onSaveInterval(null);
        RouteActivityTest.settle();
        // The saved window is read from the server's stop record, not from the screen.
        assertEquals("14:00", Store.str(RouteActivityTest.stop(9003), "oraMin"));
        assertEquals("16:00", Store.str(RouteActivityTest.stop(9003), "oraMax"));

        Intent back = RouteActivityTest.next(hours);
        assertEquals(RouteActivity.class.getName(), back.getComponent().getClassName());
        // The route screen is reopened on the same day, passed as an ISO date in dateCrt.
        assertEquals(LocalDate.now().toString(), back.getStringExtra("dateCrt"));
        RouteActivity route = Robolectric.buildActivity(RouteActivity.class, back).setup().get();
        RouteActivityTest.settle();
        assertEquals("14:00 - 16:00", window(route, 9003).getText().toString());
    }

    // A window ending at 23:00: each hour chosen after the first adds one to the end.
    @Test
    public void savesAWindowEndingLateInTheEvening() {
        HoursActivity hours = openHours(9003, "10:00 - 11:00");
        ListView slots = hours.findViewById(R.id.listHours);
        // Clearing the preselected 10 again; then 21 and 22 give 21:00 to 22 + 1 = 23:00.
        slot(slots, 10).performClick();
        slot(slots, 21).performClick();
        slot(slots, 22).performClick();
        hours.onSaveInterval(null);
        RouteActivityTest.settle();
        assertEquals("21:00", Store.str(RouteActivityTest.stop(9003), "oraMin"));
        assertEquals("23:00", Store.str(RouteActivityTest.stop(9003), "oraMax"));
    }

    // Saving with no hour selected clears the window (00:00 - 00:00): the row asks for one again.
    @Test
    public void savingNoHourClearsTheWindow() {
        HoursActivity hours = openHours(9002, "08:30 - 10:00");
        ListView slots = hours.findViewById(R.id.listHours);
        slot(slots, 9).performClick();   // the only whole hour inside 08:30 - 10:00
        hours.onSaveInterval(null);
        RouteActivityTest.settle();
        assertEquals("00:00", Store.str(RouteActivityTest.stop(9002), "oraMin"));
        assertEquals("00:00", Store.str(RouteActivityTest.stop(9002), "oraMax"));
        RouteActivity route = Robolectric.buildActivity(RouteActivity.class, RouteActivityTest.next(hours)).setup().get();
        RouteActivityTest.settle();
        // With a cleared window the button shows the programare label instead of a time range.
        assertEquals(Language.getString(route, R.string.programare), window(route, 9002).getText().toString());
    }

    /**
     * Checks the row's current window before tapping, so a fixture that differs fails here rather
     * than inside the picker.
     */
    private static HoursActivity openHours(long stop, String shown) {
        RouteActivity route = RouteActivityTest.openRoute();
        Button window = window(route, stop);
        assertEquals(shown, window.getText().toString());
        window.performClick();
        Intent intent = RouteActivityTest.next(route);
        assertEquals(HoursActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HoursActivity.class, intent).setup().get();
    }

    private static Button window(RouteActivity route, long stop) {
        // Finds the stop's row in list_routes and returns its btnProgramare button.
        return RouteActivityTest.row(route.findViewById(R.id.list_routes), stop).findViewById(R.id.btnProgramare);
    }

    /** The button of the hour, four to a row. */
    private static Button slot(ListView slots, int hour) {
        // For hour 14 this is row 14 / 4 = 3 and button HOURS[14 % 4] = btnHour2; a null
        // convertView makes the adapter build a fresh row view each time.
        return slots.getAdapter().getView(hour / 4, null, slots).findViewById(HOURS[hour % 4]);
    }
}
