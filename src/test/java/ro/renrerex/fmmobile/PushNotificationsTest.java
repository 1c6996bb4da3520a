/*
 * Robolectric tests of push handling. push builds a Firebase message Bundle and passes it to a
 * newly created FMFirebaseMessagingService, and the main looper is then idled so the screen can
 * react. A push about a stop of the logged-in vehicle should show a toast with its title and log a
 * tone URI. A push for another vehicle should do neither. With the route screen open, the push
 * should reload its stops, and tapping the notification should open that day's route with the stop
 * selected. RouteActivityTest's arrange and restore bracket the route tests in try/finally.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import ro.renrerex.fmmobile.services.FMFirebaseMessagingService;
import ro.renrerex.fmmobile.services.FMGcmListenerService;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    /**
     * Today's date and time in the format the push's data field carries, computed once when the
     * class loads.
     */
    private static final String TODAY = Utils.dateToString(new Date(), "yyyy-MM-dd'T'HH:mm:ss");

    /** A push as Firebase hands it to the service: a notification part and the stop's data. */
    private static void push(String title, String sound, int companieId, int vehiculId, long stopId) {
        Bundle bundle = new Bundle();
        // The sender is set to the app's FCM sender id.
        bundle.putString("from", Utils.FCM_SENDER_ID);
        bundle.putString("gcm.notification.title", title);
        bundle.putString("gcm.notification.body", "Comanda noua");
        bundle.putString("gcm.notification.sound", sound);
        // The ids are sent as strings, as every value in the push's data is.
        bundle.putString("companieid", "" + companieId);
        bundle.putString("vehiculid", "" + vehiculId);
        bundle.putString("punctdeatinsid", "" + stopId);
        bundle.putString("data", TODAY);
        // A new service is created for each push, and the message goes straight to
        // onMessageReceived.
        Robolectric.buildService(FMFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(bundle));
    }

    /** The tone the screen chose, as it logs it before the device's ringtone plays it. */
    private static String lastToneUri() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FM_SOUND_URI");
        // Takes the latest entry for the tag. If nothing was logged, get(-1) throws.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void aPushAboutAStopOfThisVehicleRingsTheToneItNamesOnTheMenu() {
        StubServer.logInDriver();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
                new Intent().putExtra("noSplash", "1")).setup().get();

        // Company 12 and vehicle 345 belong to the logged-in driver, so this push is handled. The
        // sound "alarma" maps to the raw resource of that name.
        push("Stop 9002 modificat", "alarma", 12, 345, 9002);
        shadowOf(menu.getMainLooper()).idle();
        assertEquals("Stop 9002 modificat", ShadowToast.getTextOfLatestToast());
        assertEquals("android.resource://ro.renrerex.fmmobile/" + R.raw.alarma, lastToneUri());

        push("Stop 9003", "", 12, 345, 9003);
        shadowOf(menu.getMainLooper()).idle();
        assertEquals("Stop 9003", ShadowToast.getTextOfLatestToast());
        assertTrue(lastToneUri().startsWith("content://settings/system/"));
    }

    @Test
    public void aPushForAnotherVehicleIsKeptQuiet() {
        StubServer.logInDriver();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
                new Intent().putExtra("noSplash", "1")).setup().get();

        // Vehicle 346 is not the logged-in 345, so no tone is logged and no toast is shown.
        push("Alt vehicul", "stop", 12, 346, 9002);
        shadowOf(menu.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("FM_SOUND_URI").isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aPushAboutAStopReloadsTheOpenRoute() {
        StubServer.logInDriver();
        RouteActivityTest.arrange();
        try {
            RouteActivity route = RouteActivityTest.openRoute();
            ListView list = route.findViewById(R.id.list_routes);
            assertTrue(RouteActivityTest.ids(list).contains(9005L));

            // dispatch marks the stop delivered, then pushes about it: the open stops no longer hold it
            RouteActivityTest.setStatus(9005, 4, "Livrat", 4);
            push("Stop 9005 livrat", "stop", 12, 345, 9005);
            RouteActivityTest.settle();
            assertFalse(RouteActivityTest.ids(list).contains(9005L));
            assertEquals("Stop 9005 livrat", ShadowToast.getTextOfLatestToast());
            assertEquals("android.resource://ro.renrerex.fmmobile/" + R.raw.stop, lastToneUri());
        } finally {
            // restore runs even when an assertion fails, undoing arrange.
            RouteActivityTest.restore();
        }
    }

    @Test
    public void tappingThePushOpensTheRouteOfThatDayWithTheStopSelected() {
        StubServer.logInDriver();
        RouteActivityTest.arrange();
        try {
            // A tap reaches the menu as its launch intent, with the push data as extras.
            Intent tap = new Intent().putExtra("from", Utils.FCM_SENDER_ID)
                    .putExtra("punctdeatinsid", "9004").putExtra("data", TODAY);
            MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, tap).setup().get();

            // Skips intents until the one for RouteActivity. If none comes, intent stays null and
            // the next line fails.
            Intent intent = shadowOf(menu).getNextStartedActivity();
            while (intent != null && (intent.getComponent() == null
                    || !RouteActivity.class.getName().equals(intent.getComponent().getClassName())))
                intent = shadowOf(menu).getNextStartedActivity();
            // The push's date reaches the route screen as dateCrt.
            assertEquals(TODAY, intent.getStringExtra("dateCrt"));
            RouteActivity route = Robolectric.buildActivity(RouteActivity.class, intent).setup().get();
            RouteActivityTest.settle();
            ListView list = route.findViewById(R.id.list_routes);
            // The selection is stop 9004's row. Requiring a position above 0 shows the selection
            // was moved rather than left on the first row.
            assertEquals(RouteActivityTest.ids(list).indexOf(9004L), list.getSelectedItemPosition());
            assertTrue(list.getSelectedItemPosition() > 0);
        } finally {
            RouteActivityTest.restore();
        }
    }

    @Test
    public void aLegacyGcmMessageIsLogged() {
        Bundle data = new Bundle();
        data.putString("message", "Mesaj vechi GCM");
        // The legacy listener takes a sender and a bundle, and the message text should be the
        // first log under GcmListenerFM.
        Robolectric.buildService(FMGcmListenerService.class).create().get().onMessageReceived("sender", data);
        assertEquals("Mesaj vechi GCM", ShadowLog.getLogsForTag("GcmListenerFM").get(0).msg);
    }
}
