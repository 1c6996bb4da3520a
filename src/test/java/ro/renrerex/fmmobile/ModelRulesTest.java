/*
 * Robolectric tests of rules that need no screen. Each model's deserialize parses a small
 * hand-written JSON payload, and its helpers are then checked. FMPreferences is driven through its
 * setters on the test application's context. The filter test reads the result back through a
 * second FMPreferences instance, so it checks what was stored rather than what one object holds in
 * memory.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ro.renrerex.fmmobile.models.Nomenclator;
import ro.renrerex.fmmobile.models.Response;
import ro.renrerex.fmmobile.models.Sarcina;
import ro.renrerex.fmmobile.models.SarciniRS;
import ro.renrerex.fmmobile.models.StatusRS;

/**
 * The rules under the screens: how server errors are shown, which status comes next, when
 * tracking may run, and how the day's tasks are grouped into stops.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void errorsAndWarningsAreJoinedWithoutSeparator() {
        Response rs = Response.deserialize("{\"succes\":false,"
                + "\"errors\":[{\"code\":\"E1\",\"text\":\"Index mic.\",\"trace\":\"\"},{\"code\":\"E2\",\"text\":\"Alt.\",\"trace\":\"t\"}],"
                + "\"warnings\":[{\"code\":\"W\",\"text\":\"Atentie\",\"trace\":\"\"}]}");
        // Each entry gives its code, text and trace concatenated, with entries back to back: "E1"
        // + "Index mic." + "" and then "E2" + "Alt." + "t".
        assertEquals("E1Index mic.E2Alt.t", rs.getErrors());
        assertEquals("WAtentie", rs.getWarnings());
        // With no errors array the result is an empty string, not null.
        assertEquals("", Response.deserialize("{\"succes\":true}").getErrors());
    }

    @Test
    public void nextAutomaticStatusIsTheActiveOneOfTheNextOrder() {
        StatusRS rs = StatusRS.deserialize("{\"succes\":true,\"echo\":\"1\",\"results\":["
                + "{\"id\":1,\"ordin\":1},{\"id\":2,\"ordin\":2},{\"id\":3,\"ordin\":3,\"activ\":false},"
                + "{\"id\":4,\"ordin\":4},{\"id\":9}]}");
        // echo "1" enables automatic status changes; setting echo to "0" below disables them.
        assertTrue(rs.isAutoChangeStatus());
        // Status 1 has order 1, and order 2 belongs to status 2, which is active.
        assertEquals(2, rs.getNextAutoStatus(1).id);
        // an inactive next order ends the chain: order 4 is not tried
        assertNull(rs.getNextAutoStatus(2));
        // no order, or an unknown status, has no next one
        assertNull(rs.getNextAutoStatus(9));
        // Id 42 matches no status at all.
        assertNull(rs.getNextAutoStatus(42));
        // a status without "activ" counts as active
        assertEquals(4, rs.getStatusuriActive().size());

        // The flag is read from echo on each call, so changing the field alone flips it.
        rs.echo = "0";
        assertFalse(rs.isAutoChangeStatus());
    }

    @Test
    public void trackingRunsOnlyWhenAllowedAndTheDriverIsIdentifiedWhereRequired() {
        FMPreferences preferences = new FMPreferences(RuntimeEnvironment.getApplication());
        // Fresh preferences have GPS status off, so tracking may not start.
        assertFalse(preferences.canStartTrackingService());

        preferences.set_status_gps(true);
        assertTrue(preferences.canStartTrackingService());

        // Requiring driver identification blocks tracking until the identification status is also
        // set.
        preferences.set_driver_identif(true);
        assertFalse(preferences.canStartTrackingService());
        preferences.set_driver_identif_status(true);
        assertTrue(preferences.canStartTrackingService());

        // Withdrawing GPS permission blocks tracking even when every other condition holds.
        preferences.set_allow_gps(false);
        assertFalse(preferences.canStartTrackingService());
    }

    @Test
    public void routedTasksAreGroupedByRouteStopAndClient() {
        SarciniRS rs = SarciniRS.deserialize("{\"succes\":true,\"results\":["
                + "{\"comandaId\":1,\"nrRuta\":1,\"ordineInRuta\":1,\"ordineOprire\":1,\"clientId\":7},"
                + "{\"comandaId\":2,\"nrRuta\":1,\"ordineInRuta\":2,\"ordineOprire\":1,\"clientId\":7},"
                + "{\"comandaId\":3,\"nrRuta\":1,\"ordineInRuta\":3,\"ordineOprire\":2,\"clientId\":8},"
                + "{\"comandaId\":4,\"clientId\":8},"
                + "{\"comandaId\":5,\"idPOI\":30}]}");
        // Orders 1 and 2 share route 1, stop 1 and client 7, so they form one stop. Its icon title
        // joins their route orders as "1-2".
        List<Sarcina> stops = rs.getResultsGrouped();
        // Four stops: orders 1 and 2 together, then order 3, unrouted order 4, and order 5, which
        // has only a POI.
        assertEquals(4, stops.size());
        assertEquals(2, stops.get(0).comenzi.size());
        assertEquals("1-2", stops.get(0).getTitleIcon());
        // client 8 has another order on the same route number (0 for the unrouted one): only that one has relatives
        assertFalse(stops.get(1).hasRelatives);
        // The third stop is the unrouted order 4, still for client 8.
        assertEquals(8L, stops.get(2).getClientId());
        assertEquals(30, (int) stops.get(3).idPOI);
    }

    @Test
    public void unroutedTasksAreGroupedByClientAndNumberedInListOrder() {
        SarciniRS rs = SarciniRS.deserialize("{\"succes\":true,\"results\":["
                + "{\"comandaId\":1,\"clientId\":7},{\"comandaId\":2,\"clientId\":7},{\"comandaId\":3,\"clientId\":8}]}");
        // No task has a route number, so the list counts as unrouted.
        assertFalse(rs.isRouted());
        List<Sarcina> stops = rs.getResultsGrouped();
        assertEquals(2, stops.size());
        assertTrue(stops.get(0).hasRelatives);
        // Numbers follow list position. Client 7's stop starts at position 1, and client 8's
        // single order is the third item, so its stop gets 3.
        assertEquals(1, stops.get(0).getOrdineInRuta());
        assertEquals(3, stops.get(1).getOrdineInRuta());
    }

    @Test
    public void aFilterChangeAfterTheFirstStatusesKeepsThem() {
        FMPreferences preferences = new FMPreferences(RuntimeEnvironment.getApplication());
        // With no statuses stored, any filter reads false.
        assertFalse(preferences.get_filter_status(2));   // nothing stored yet
        preferences.update_statusuri("{\"succes\":true,\"results\":["
                + "{\"id\":1,\"statusSarcinaId\":1},{\"id\":2,\"statusSarcinaId\":2}]}");
        // After status 2 is toggled, both stored statuses remain, and each has filtru true.
        preferences.change_filter_status(2);
        StatusRS stored = new FMPreferences(RuntimeEnvironment.getApplication()).get_StatusRS();
        assertEquals(2, stored.results.size());
        assertTrue(stored.getItemByID(1).filtru);
        assertTrue(stored.getItemByID(2).filtru);
    }

    @Test
    public void lookupEntriesWithoutAnIdAreEqualOnlyToEachOther() {
        // equals compares ids only. Differing names still match, and two entries without an id
        // match each other but not an entry with id 1.
        assertFalse(new Nomenclator().equals(new Nomenclator(1, "Auto")));
        assertTrue(new Nomenclator().equals(new Nomenclator()));
        assertTrue(new Nomenclator(1, "Auto").equals(new Nomenclator(1, "Alt")));
    }
}
