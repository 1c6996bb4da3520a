/*
 * Robolectric tests of the driver's messaging screen, run against the stub fleet server. A
 * logged-in driver reaches the screen through the menu's "more" popup. The tests check the
 * conversation it lists, send quick and typed replies, and write dispatcher rows straight into
 * Store, which the screen should show only after the configured refresh. The helpers menu, started
 * and fromMoreMenu chain the login screen to the menu and then to a target screen by draining
 * started intents, and RadarActivityTest reuses them. Store is read and written only under
 * Store.LOCK.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import fleetserver.Store;
import ro.renrerex.fmmobile.models.MesajSofer;

@RunWith(RobolectricTestRunner.class)
public class MessengerActivityTest {

    /** The menu the app opens after logging in. */
    static MenuActivity menu(LoginActivity login) {
        // Builds the menu from the intent the login screen actually started, so it gets the same
        // extras the app passes it.
        return Robolectric.buildActivity(MenuActivity.class, started(login, MenuActivity.class)).setup().get();
    }

    /** The next activity started for the target class, skipping the others started meanwhile. */
    static Intent started(Activity from, Class<?> target) {
        Intent i;
        // getNextStartedActivity removes one intent per call, so each skipped intent is consumed
        // and a later call cannot see it. Intents with no component are passed over.
        while ((i = shadowOf(from).getNextStartedActivity()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName()))
                return i;
        // Null once the queue is drained without a match; fromMoreMenu asserts against this.
        return null;
    }

    /** Taps the menu's "more" button and the item of its popup; the intent it starts. */
    static Intent fromMoreMenu(MenuActivity menu, int itemId, Class<?> target) {
        // The button opens a PopupMenu, and the shadow keeps the latest one. That lets the item be
        // clicked through its listener rather than through a view.
        menu.findViewById(R.id.btn_about_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // findItem returns null for an id that is not in the menu, and the listener then receives
        // a null item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        Intent intent = started(menu, target);
        assertNotNull(intent);
        return intent;
    }

    private static List<String> texts(ListView list) {
        List<String> out = new ArrayList<>();
        // Each adapter item is cast to MesajSofer; an item of any other type fails with a
        // ClassCastException.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((MesajSofer) list.getAdapter().getItem(i)).descriere);
        return out;
    }

    private static String status(long mesajId) {
        synchronized (Store.LOCK) {
            // The tests wait for this value to turn from "1" to "2" once the screen has shown the
            // message.
            return Store.str(Store.find("mesajeSofer", "mesajID", mesajId), "statusID");
        }
    }

    @Test
    public void chatsWithDispatchAndRefreshesAtTheSetInterval() {
        LoginActivity login = StubServer.logInDriver();
        // The refresh is stored as the string "2". The idling further down treats it as two
        // minutes.
        new FMPreferences(login).set_refresh("2");
        MessengerActivity messenger = Robolectric.buildActivity(MessengerActivity.class,
                fromMoreMenu(menu(login), R.id.actionMessenger, MessengerActivity.class)).setup().get();
        ListView list = messenger.findViewById(R.id.list_current_messages);
        // The list becomes visible only after the first fetch has filled it.
        StubServer.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        // today's conversation, oldest first; yesterday's message is not in it
        List<String> shown = texts(list);
        // indexOf returns -1 for a missing text, so this order check alone would pass if the
        // greeting were absent. The next assert covers that case.
        assertTrue(shown.indexOf("Buna dimineata! Ruta de azi are 4 clienti.") < shown.indexOf("Am plecat din depozit."));
        assertTrue(shown.indexOf("Buna dimineata! Ruta de azi are 4 clienti.") >= 0);
        assertFalse(shown.contains("Multumim pentru ziua de azi."));
        // the dispatcher's unread message is marked read
        StubServer.idleUntil(() -> "2".equals(status(1)));

        // a quick reply goes into the box; sending it adds it to the conversation
        ListView fast = messenger.findViewById(R.id.list_fast_reply);
        String reply = Language.getString(messenger, R.string.title_parcat);
        // Position 2 of the fast-reply list. Its text must equal the title_parcat string in the
        // current language.
        fast.performItemClick(null, 2, 2);
        EditText box = messenger.findViewById(R.id.txt_new_message);
        assertEquals(reply, box.getText().toString());
        messenger.findViewById(R.id.send_message).performClick();
        // A successful send clears the box and adds the reply to the list.
        StubServer.idleUntil(() -> box.getText().length() == 0 && texts(list).contains(reply));

        box.setText("Ajung la client in 10 minute");
        messenger.findViewById(R.id.send_message).performClick();
        StubServer.idleUntil(() -> texts(list).contains("Ajung la client in 10 minute"));

        // the dispatcher writes; the screen shows it at the next refresh, 2 minutes later
        JsonObject m = new JsonObject();
        // Store.insert sets mesajID on m, which the last wait reads back. statusID 1 is the value
        // that should turn to 2 once the screen has shown the row.
        synchronized (Store.LOCK) {
            m.addProperty("companieId", 12);
            m.addProperty("vehiculId", 345);
            m.addProperty("username", "dispecer");
            m.addProperty("descriere", "Treci si pe la service.");
            m.addProperty("data", Store.now());
            m.addProperty("directiaID", 2);
            m.addProperty("statusID", 1);
            Store.insert("mesajeSofer", "mesajID", m);
        }
        // 70 seconds is past one minute but short of the 120-second refresh, so the new row must
        // not be listed yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        // The condition holds at once; the call only lets pending work finish before the negative
        // check.
        StubServer.idleUntil(() -> true);
        assertFalse(texts(list).contains("Treci si pe la service."));
        // Another 60 seconds brings the total to 130, past the refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        StubServer.idleUntil(() -> texts(list).contains("Treci si pe la service."));
        // The newly shown dispatcher message is marked read as well.
        StubServer.idleUntil(() -> "2".equals(status(m.get("mesajID").getAsLong())));
    }

    @Test
    public void aSendTheServerRefusesKeepsTheTextForAnotherTry() {
        LoginActivity login = StubServer.logInDriver();
        MenuActivity menu = menu(login);
        // the session expired on the server
        new FMPreferences(menu).set_access_token("expired");
        MessengerActivity messenger = Robolectric.buildActivity(MessengerActivity.class,
                fromMoreMenu(menu, R.id.actionMessenger, MessengerActivity.class)).setup().get();
        EditText box = messenger.findViewById(R.id.txt_new_message);
        box.setText("Am ajuns.");
        // Clears earlier toasts so that only toasts shown from here on count.
        ShadowToast.reset();
        messenger.findViewById(R.id.send_message).performClick();
        // the menu's own requests may still be answering with their errors: wait for the send's one
        StubServer.idleUntil(() -> ShadowToast.showedToast(Language.getString(messenger, R.string.ErrInvalidRequest) + 401));
        // The refused send leaves the typed text in place for another try.
        assertEquals("Am ajuns.", box.getText().toString());
    }

    @Test
    public void theLoadingSpinnerEndsWhenNoListCanCome() {
        // the session expired on the server: the first fetch is refused
        MenuActivity menu = menu(StubServer.logInDriver());
        new FMPreferences(menu).set_access_token("expired");
        MessengerActivity refused = Robolectric.buildActivity(MessengerActivity.class,
                fromMoreMenu(menu, R.id.actionMessenger, MessengerActivity.class)).setup().get();
        TextView empty = refused.findViewById(R.id.txt_current_messages_empty);
        // With the fetch refused, the empty-list text is shown and the spinner is hidden.
        StubServer.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, refused.findViewById(R.id.pb_loading).getVisibility());

        // no vehicle set: nothing is fetched, and the screen says where to look
        new FMPreferences(menu).set_auto_id(0);
        // Built without an intent, so it relies only on the stored preferences.
        MessengerActivity unset = Robolectric.buildActivity(MessengerActivity.class).setup().get();
        assertEquals(View.GONE, unset.findViewById(R.id.pb_loading).getVisibility());
        assertEquals(Language.getString(unset, R.string.title_verify_settings),
                ((TextView) unset.findViewById(R.id.txt_current_messages_empty)).getText().toString());
    }
}
