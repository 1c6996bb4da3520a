/*
 * Robolectric tests for the SOS screen, opened from the menu's txt_0 item by building SOSActivity
 * from the intent the menu started. Sending and cancelling run against the stub server. Each
 * outcome shows in sos_txt_result, in which of the two buttons is enabled, and in the SOS status
 * kept in FMPreferences, which carries over when the screen opens again. The tests see status 1
 * after an alarm is sent, 3 after a cancel is accepted and 4 after a cancel that got no answer.
 * Some tests set the status before opening so the screen starts from an alarm sent earlier.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fleetserver.Store;

@RunWith(RobolectricTestRunner.class)
public class SOSActivityTest {

    private static SOSActivity open(MenuActivity menu) {
        menu.findViewById(R.id.txt_0).performClick();
        // started() returns the intent the menu started for SOSActivity, which is then replayed
        // into a new activity.
        Intent intent = MessengerActivityTest.started(menu, SOSActivity.class);
        return Robolectric.buildActivity(SOSActivity.class, intent).setup().get();
    }

    private static String result(SOSActivity sos) {
        return ((TextView) sos.findViewById(R.id.sos_txt_result)).getText().toString();
    }

    private static List<JsonObject> alarms(int vehiculId) {
        synchronized (Store.LOCK) {
            // Filtered under the Store lock because the stub server writes to the same lists.
            return Store.where("mesajeSOS", a -> Store.is(a, "vehiculId", vehiculId));
        }
    }

    @Test
    public void sendsAnAlarmWithThePositionAndCancelsIt() {
        SOSActivity sos = open(RadarActivityTest.onTheRoad(44.4330, 26.1030));
        // Counting first lets the test ignore alarms already stored for vehicle 346.
        int before = alarms(346).size();
        sos.findViewById(R.id.sos_disc).performClick();
        StubServer.idleUntil(() -> result(sos).equals(Language.getString(sos, R.string.emmsucces)));
        assertFalse(sos.findViewById(R.id.sos_disc).isEnabled());
        assertTrue(sos.findViewById(R.id.sos_cancel).isEnabled());
        assertEquals(1, new FMPreferences(sos).get_sos_status());
        // dispatch has the alarm where the vehicle is
        List<JsonObject> alarms = alarms(346);
        assertEquals(before + 1, alarms.size());
        JsonObject alarm = alarms.get(alarms.size() - 1);
        // The alarm carries the position passed to onTheRoad, 44.4330 and 26.1030.
        assertEquals(44.433, Store.num(alarm, "latitudine", 0), 1e-9);
        assertEquals(26.103, Store.num(alarm, "longitudine", 0), 1e-9);
        assertFalse(Store.flag(alarm, "anulat"));

        sos.findViewById(R.id.sos_cancel).performClick();
        StubServer.idleUntil(() -> result(sos).equals(Language.getString(sos, R.string.cancelsent)));
        assertTrue(sos.findViewById(R.id.sos_disc).isEnabled());
        assertFalse(sos.findViewById(R.id.sos_cancel).isEnabled());
        assertEquals(3, new FMPreferences(sos).get_sos_status());
        assertTrue(Store.flag(alarm, "anulat"));
        // After two idle seconds the result text changes from the cancel confirmation to the
        // no-emergency message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Language.getString(sos, R.string.nocurrentemmergency), result(sos));
    }

    @Test
    public void aCancelTheServerRefusesStaysOnScreenForAnotherTry() {
        MenuActivity menu = MessengerActivityTest.menu(StubServer.logInDriver());
        // left from an earlier session: an alarm sent, which dispatch has since closed
        new FMPreferences(menu).set_sos_status(1);
        SOSActivity sos = open(menu);
        assertEquals(Language.getString(sos, R.string.emmsucces), result(sos));
        assertTrue(sos.findViewById(R.id.sos_cancel).isEnabled());
        sos.findViewById(R.id.sos_cancel).performClick();
        // The server refuses to cancel the closed alarm; cancel stays enabled and send stays
        // disabled.
        StubServer.idleUntil(() -> result(sos).equals(Language.getString(sos, R.string.cancelnotsent)));
        assertTrue(sos.findViewById(R.id.sos_cancel).isEnabled());
        assertFalse(sos.findViewById(R.id.sos_disc).isEnabled());
        // the screen opens again in that state
        SOSActivity again = open(menu);
        // The refused cancel is kept, so a fresh screen opens with the same message and cancel
        // still available.
        assertEquals(Language.getString(again, R.string.cancelnotsent), result(again));
        assertTrue(again.findViewById(R.id.sos_cancel).isEnabled());
    }

    @Test
    public void aRequestThatGetsNoAnswerCanBeTriedAgain() {
        MenuActivity menu = MessengerActivityTest.menu(StubServer.logInDriver());
        // the session expired on the server, so every request is refused with 401
        new FMPreferences(menu).set_access_token("expired");
        SOSActivity sos = open(menu);
        sos.findViewById(R.id.sos_disc).performClick();
        StubServer.idleUntil(() -> result(sos).equals(Language.getString(sos, R.string.emmnotsucces)));
        assertTrue(sos.findViewById(R.id.sos_disc).isEnabled());
        assertFalse(sos.findViewById(R.id.sos_cancel).isEnabled());

        // an alarm sent earlier: its cancel stays at hand
        new FMPreferences(menu).set_sos_status(1);
        SOSActivity sent = open(menu);
        sent.findViewById(R.id.sos_cancel).performClick();
        StubServer.idleUntil(() -> result(sent).equals(Language.getString(sent, R.string.cancelnotsent)));
        assertTrue(sent.findViewById(R.id.sos_cancel).isEnabled());
        // A cancel that got no answer leaves status 4, with cancel still enabled.
        assertEquals(4, new FMPreferences(sent).get_sos_status());
    }
}
