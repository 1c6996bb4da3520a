/*
 * Drives the geocoding flow against the stub server. A logged-in driver's menu waits for the
 * vehicle settings, then picks the geocoding item from the More popup, and GeocodingActivity is
 * built from the intent the menu started. On that screen a two-letter query must leave the list
 * empty without showing a dialog, and a longer query must find exactly one client. The swipe menu
 * of that client's row must then start StatsActivity carrying the client. Intent lookup, looper
 * settling and the swipe menu come from the helpers of RouteActivityTest and StatsActivityTest.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import ro.renrerex.fmmobile.models.Client;

/**
 * The clients' geocoding screen (GeocodingActivity), opened from the menu when the vehicle geocodes clients.
 */
@RunWith(RobolectricTestRunner.class)
public class GeocodingActivityTest {

    @Before
    public void setUp() {
        // Every test here starts from the stub server state that StubServer.logInDriver leaves.
        StubServer.logInDriver();
    }

    // Search clients by three or more letters; a swipe on one opens StatsActivity for its coordinates.
    @Test
    public void findsAClientAndOpensItsCoordinates() {
        // the menu as the login opens it: it loads the vehicle's settings (geocodareClienti)
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        FMPreferences preferences = new FMPreferences(menu);
        // The geocoding item's visibility depends on this setting, so the test polls until
        // get_geocoding_clients holds before opening the popup.
        StubServer.idleUntil(preferences::get_geocoding_clients);
        // The About button's handler opens the More popup, which is then taken as the latest
        // PopupMenu that Robolectric recorded.
        menu.onClickProfileSummary(menu.findViewById(R.id.btn_about_menu));
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem geocoding = more.getMenu().findItem(R.id.actionGeocoding);
        assertTrue(geocoding.isVisible());
        // The popup's listener is called directly, as a tap on the item would call it.
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(geocoding);
        // Robolectric only records started activities, so the screen is built by hand from the
        // intent the menu started.
        Intent intent = RouteActivityTest.next(menu);
        assertEquals(GeocodingActivity.class.getName(), intent.getComponent().getClassName());
        GeocodingActivity screen = Robolectric.buildActivity(GeocodingActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.listClients);

        SearchView search = screen.findViewById(R.id.searchViewClients);
        // Any dialog a search shows would raise this count, so an unchanged count means no search
        // ran.
        int dialogs = ShadowDialog.getShownDialogs().size();
        search.setQuery("po", true);   // two letters: not searched
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyListClients).getVisibility());

        search.setQuery("popesti", true);
        // Lets the search request and its posted results finish before the list is read.
        RouteActivityTest.settle();
        assertEquals(View.INVISIBLE, search.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Magazin Mixt Popesti", ((Client) list.getAdapter().getItem(0)).descriere);

        // The first child of row 0's swipe menu is the action that opens the client's coordinates.
        StatsActivityTest.swipeMenu(list, 0).getChildAt(0).performClick();
        Intent stats = RouteActivityTest.next(screen);
        assertEquals(StatsActivity.class.getName(), stats.getComponent().getClassName());
        // The client travels whole as a serializable extra under client_update_location, and its
        // id must be 504.
        assertEquals(Integer.valueOf(504), ((Client) stats.getSerializableExtra("client_update_location")).clientId);
    }
}
