/*
 * Exercises the info screen, which lists a day's stops with their notes. The first test reaches it
 * through the route screen's More popup and checks row 0's labels. It then changes the status
 * filter, toggles chk_info ("only with notes"), steps back a day and returns to the route screen
 * with that day. The second test builds the screen directly for today and feeds processFinish a
 * serialized error, then checks the shown stops stay. ids unwraps the list's header adapter and
 * collects each Sarcina's punctDeAtinsID, so assertions compare stop ids in display order.
 */
package ro.renrerex.fmmobile;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import com.google.gson.Gson;

import java.time.LocalDate;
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
import org.robolectric.shadows.ShadowPopupMenu;

import fleetserver.Req;
import ro.renrerex.fmmobile.models.Sarcina;

/**
 * The info screen (InfoActivity), opened from the route screen's More menu.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Before
    public void setUp() {
        StubServer.logInDriver();
        // Loads the route fixture through RouteActivityTest; tearDown restores it.
        RouteActivityTest.arrange();
    }

    @After
    public void tearDown() {
        RouteActivityTest.restore();
    }

    // The day's stops with their notes, "only with notes", the status filter, day navigation.
    @Test
    public void showsTheDaysStopsWithTheirNotes() {
        RouteActivity route = RouteActivityTest.openRoute();
        route.onMoreMenuRoutes(route.findViewById(R.id.txt_refresh));
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.actionInfo));
        Intent intent = RouteActivityTest.next(route);
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        RouteActivityTest.settle();
        ListView list = info.findViewById(R.id.listInfo);
        // With the default status filter stop 9001 is left out of today's list.
        assertEquals(asList(9002L, 9003L, 9004L, 9005L, 9006L), ids(list));
        // Row 0 is built fresh from the wrapped adapter, which skips the header views.
        View row = rows(list).getView(0, null, list);
        assertEquals("09:00 Neatins AWB1001 Mega Market Unirii", RouteActivityTest.text(row, R.id.lblInfoOra) + " "
                + RouteActivityTest.text(row, R.id.lblInfoStatus) + " " + RouteActivityTest.text(row, R.id.lblInfoAWB) + " "
                + RouteActivityTest.text(row, R.id.lblInfoDestinatie));
        assertEquals("Bd. Unirii 15, Bucuresti", RouteActivityTest.text(row, R.id.lblInfoAdresa));
        assertEquals("Descarcare pe rampa din spate", RouteActivityTest.text(row, R.id.lblInfoInfo));

        // the status filter off: every stop of the day
        info.onFilter(info.findViewById(R.id.txt_filter));
        // The filter opens as a PopupWindow, found through the application's shadow rather than
        // the activity's.
        PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RouteActivityTest.statusButton(filter.getContentView().findViewById(R.id.listStatsFilter), "Neatins").performClick();
        // The list is read only after the popup is dismissed and the looper settled.
        filter.dismiss();
        RouteActivityTest.settle();
        assertEquals(asList(9001L, 9002L, 9003L, 9004L, 9005L, 9006L), ids(list));

        info.findViewById(R.id.chk_info).performClick();
        // Only 9002 and 9004 of today's stops carry notes.
        assertEquals(asList(9002L, 9004L), ids(list));

        info.onCalendarLeft(null);
        RouteActivityTest.settle();
        // The three date labels shift together: the calendar shows yesterday, the left label the
        // day before it, and the right label today.
        assertEquals(RouteActivityTest.day(-1), RouteActivityTest.text(info, R.id.txt_calendar));
        assertEquals(RouteActivityTest.day(-2), RouteActivityTest.text(info, R.id.txt_yesterday));
        assertEquals(RouteActivityTest.day(0), RouteActivityTest.text(info, R.id.txt_tomorrow));
        // The "only with notes" box stays checked across the day change, and yesterday has no stop
        // with notes until it is unchecked.
        assertEquals(Collections.emptyList(), ids(list));
        info.findViewById(R.id.chk_info).performClick();
        assertEquals(asList(8901L), ids(list));

        info.onBack(null);
        Intent back = RouteActivityTest.next(info);
        assertEquals(RouteActivity.class.getName(), back.getComponent().getClassName());
        // The day the user moved to is handed back in dateCrt, not today.
        assertEquals(LocalDate.now().minusDays(1).toString(), back.getStringExtra("dateCrt"));
    }

    // A reload the server refuses leaves the shown stops, and "only with notes" filters those.
    @Test
    public void aRefusedReloadKeepsTheShownStops() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class)
                .putExtra("dateCrt", LocalDate.now().toString());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        RouteActivityTest.settle();
        ListView list = info.findViewById(R.id.listInfo);
        assertEquals(asList(9002L, 9003L, 9004L, 9005L, 9006L), ids(list));

        // Delivers a serialized server error as the reply to a request with index 0, as the
        // reload's answer would arrive.
        info.processFinish(new Gson().toJson(Req.error("Vehicul sau data invalida.")), 0);
        info.findViewById(R.id.chk_info).performClick();
        // The filter still works on the stops shown before the refused reply.
        assertEquals(asList(9002L, 9004L), ids(list));
    }

    private static ListAdapter rows(ListView list) {
        // The list has header views, so its adapter is a HeaderViewListAdapter around the rows'
        // own adapter.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static List<Long> ids(ListView list) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < rows(list).getCount(); i++)
            ids.add(((Sarcina) rows(list).getItem(i)).punctDeAtinsID);
        return ids;
    }
}
