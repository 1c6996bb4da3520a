/*
 * Tests for ComplianceActivity: each opens the screen through the menu's Compliance tile, waits
 * for its loads, taps item buttons to open the status dialog, picks statuses and saves through a
 * confirmation dialog. They then check the button colours and the records held for today in the
 * server's Store. Store reads and writes are done under Store.LOCK. Three cases are covered: a
 * first check of the day, an unchanged status combined with another device's save, and a refused
 * session.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fleetserver.Store;

@RunWith(RobolectricTestRunner.class)
public class ComplianceActivityTest {

    /** The menu's Compliance tile, and the screen built with the intent it started. */
    private static ComplianceActivity openFromMenu() {
        Application app = RuntimeEnvironment.getApplication();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
                new Intent(app, MenuActivity.class).putExtra("noSplash", "1")).setup().get();
        menu.findViewById(R.id.txt_3).performClick();
        Intent i;
        // Drains the menu's started intents in order and builds the first one aimed at
        // ComplianceActivity; any other started screens are skipped, and an empty queue fails the
        // test.
        while ((i = shadowOf(menu).getNextStartedActivity()) != null)
            if (ComplianceActivity.class.getName().equals(i.getComponent().getClassName()))
                return Robolectric.buildActivity(ComplianceActivity.class, i).setup().get();
        throw new AssertionError("the Compliance tile started nothing");
    }

    /** Until the loads are over (no wait dialog left) and the list shows rows. */
    private static void waitForList(ComplianceActivity screen) {
        ListView list = screen.findViewById(R.id.listCompliance);
        // Both conditions are needed: rows may appear while a wait dialog still shows because
        // another load is running, and no dialog may be showing before the first load has opened
        // one.
        StubServer.idleUntil(() -> list.getChildCount() > 0 && idle());
    }

    private static boolean idle() {
        // Only a showing ProgressDialog counts as busy, so the status dialog and alerts left open
        // by earlier steps do not stall the wait.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog && d.isShowing())
                return false;
        return true;
    }

    /** The button of the i-th item (two a row). */
    private static Button item(ComplianceActivity screen, int i) {
        ListView list = screen.findViewById(R.id.listCompliance);
        // Items sit two to a row, so i=2 maps to row 1 and btnCompliance0, and i=3 to row 1 and
        // btnCompliance1. getChildAt only sees rows on screen, so this holds only while the rows
        // are visible.
        return list.getChildAt(i / 2).findViewById(i % 2 == 0 ? R.id.btnCompliance0 : R.id.btnCompliance1);
    }

    private static int colour(View v) {
        // Fails with ClassCastException unless the background is a plain ColorDrawable.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** Taps the item, checks which status the dialog highlights, and picks a status with a note. */
    private static void pick(ComplianceActivity screen, int i, int highlighted, int choice, String note) {
        item(screen, i).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog's title must repeat the tapped item's text.
        assertEquals(item(screen, i).getText().toString(), ((TextView) d.findViewById(R.id.txtComplianceTitle)).getText().toString());
        int on = screen.getResources().getColor(R.color.statusTxtOn), off = screen.getResources().getColor(R.color.statusTxtOff);
        // Passing 0 as highlighted expects all three statuses in the off colour, since no resource
        // id is 0.
        assertEquals(highlighted == R.id.complianceOK ? on : off, colour(d.findViewById(R.id.complianceOK)));
        assertEquals(highlighted == R.id.compliancePartial ? on : off, colour(d.findViewById(R.id.compliancePartial)));
        assertEquals(highlighted == R.id.complianceNOK ? on : off, colour(d.findViewById(R.id.complianceNOK)));
        ((EditText) d.findViewById(R.id.txtComplianceObs)).setText(note);
        d.findViewById(choice).performClick();
        // Choosing a status must also close the dialog.
        assertTrue(!d.isShowing());
    }

    private static AlertDialog save(ComplianceActivity screen) {
        // The handler's View argument is unused here. Depending on the state, the latest dialog is
        // either the confirmation or the nothing-to-save warning.
        screen.onSaveCompliance(null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<JsonObject> storedToday(int vehiculId) {
        String today = Store.dateTime(0, null);
        synchronized (Store.LOCK) {
            // Keeps the vehicle's records whose "data" falls on the same day as Store.dateTime(0,
            // null).
            return Store.where("conformitati", c -> Store.is(c, "vehiculId", vehiculId) && Store.sameDay(c, "data", today));
        }
    }

    @Test
    public void todaysCheckPicksStatusesAndSavesOnlyTheChangedItems() {
        StubServer.logIn("ion.pop", "sofer123", "B-02-XYZ");
        ComplianceActivity screen = openFromMenu();
        waitForList(screen);
        // The label's date pattern follows the stored language: "ro" gives dd.MM.yyyy and anything
        // else gives MM/dd/yyyy.
        String day = Utils.dateToString(new Date(), "ro".equals(new FMPreferences(screen).get_language()) ? "dd.MM.yyyy" : "MM/dd/yyyy");
        assertEquals(String.format(Language.getString(screen, R.string.SaveCompliance), day),
                ((Button) screen.findViewById(R.id.btnSaveCompliance)).getText().toString());
        // the company's three checks, two a row, none recorded today
        assertEquals("Lumini", item(screen, 0).getText().toString());
        assertEquals("Anvelope", item(screen, 1).getText().toString());
        assertEquals("Documente vehicul", item(screen, 2).getText().toString());
        // Three items leave the second slot of row 1 unused, so it is hidden instead of removed.
        assertEquals(View.INVISIBLE, item(screen, 3).getVisibility());
        for (int i = 0; i < 3; i++)
            assertEquals(Color.WHITE, colour(item(screen, i)));

        // Highlighted 0 means no status is preset, because nothing is recorded yet; choosing NOK
        // turns the button red.
        pick(screen, 1, 0, R.id.complianceNOK, "Uzura mare");
        assertEquals(Color.RED, colour(item(screen, 1)));
        pick(screen, 2, 0, R.id.compliancePartial, "Lipsa RCA");
        assertEquals(Color.YELLOW, colour(item(screen, 2)));

        AlertDialog ask = save(screen);
        assertEquals(Language.getString(screen, R.string.areYouSure), shadowOf(ask).getMessage().toString());
        // Confirming sends the save. Polling until exactly two records exist shows that only the
        // two changed items were stored and untouched Lumini was not.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubServer.idleUntil(() -> storedToday(346).size() == 2);
        // The two records may come back in either order, so the one with tipConformitateId 2, the
        // second item, is picked by its id.
        JsonObject anvelope = storedToday(346).get(0).get("tipConformitateId").getAsInt() == 2 ? storedToday(346).get(0) : storedToday(346).get(1);
        assertEquals(2, anvelope.get("statusId").getAsInt());
        assertEquals("NOK", anvelope.get("status").getAsString());
        assertEquals("Uzura mare", anvelope.get("observatii").getAsString());
        assertEquals("ion.pop", anvelope.get("utilizator").getAsString());

        // the reload holds the saved state: nothing left to save
        waitForList(screen);
        // The screen reloads after saving, so the saved statuses are now the baseline and nothing
        // counts as changed.
        assertEquals(Language.getString(screen, R.string.nothingToSave), shadowOf(save(screen)).getMessage().toString());

        // A fresh screen must rebuild the same colours and the saved note from the server alone.
        ComplianceActivity again = openFromMenu();
        waitForList(again);
        assertEquals(Color.WHITE, colour(item(again, 0)));
        assertEquals(Color.RED, colour(item(again, 1)));
        assertEquals(Color.YELLOW, colour(item(again, 2)));
        item(again, 1).performClick();
        assertEquals("Uzura mare", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtComplianceObs)).getText().toString());
    }

    @Test
    public void sameStatusAgainIsNoChangeAndRefreshShowsOtherSaves() {
        StubServer.logInDriver();
        ComplianceActivity screen = openFromMenu();
        waitForList(screen);
        // Lumini is recorded OK today (data.json)
        assertEquals(Color.GREEN, colour(item(screen, 0)));
        // Re-picking the recorded OK status with a new note counts as no change: the button stays
        // green, save only warns, and the stored note stays empty.
        pick(screen, 0, R.id.complianceOK, R.id.complianceOK, "Far stanga ars");
        assertEquals(Color.GREEN, colour(item(screen, 0)));
        AlertDialog warning = save(screen);
        assertEquals(Language.getString(screen, R.string.warning), shadowOf(warning).getTitle().toString());
        assertEquals(Language.getString(screen, R.string.nothingToSave), shadowOf(warning).getMessage().toString());
        for (JsonObject c : storedToday(345))
            if (Store.is(c, "tipConformitateId", 1))
                assertEquals("", Store.str(c, "observatii"));

        // another device records Anvelope NOK; Refresh shows it
        JsonObject c = new JsonObject();
        c.addProperty("data", Store.dateTime(0, null));
        c.addProperty("vehiculId", 345);
        c.addProperty("tipConformitateId", 2);
        c.addProperty("statusId", 2);
        c.addProperty("status", "NOK");
        synchronized (Store.LOCK) {
            Store.insert("conformitati", "conformitateId", c);
        }
        screen.onComplianceRefresh(null);
        StubServer.idleUntil(() -> colour(item(screen, 1)) == Color.RED);
    }

    @Test
    public void anExpiredSessionShowsTheRequestErrorAndLeavesNothingToSave() {
        StubServer.logInDriver();
        // With the token "expired" the server refuses the load: the error toast appears, no rows
        // are built, and save finds nothing to send.
        new FMPreferences(RuntimeEnvironment.getApplication()).set_access_token("expired");
        ComplianceActivity screen = openFromMenu();
        StubServer.idleUntil(() -> Language.getString(screen, R.string.ErrInvalidRequest).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ListView) screen.findViewById(R.id.listCompliance)).getChildCount());
        assertEquals(Language.getString(screen, R.string.nothingToSave), shadowOf(save(screen)).getMessage().toString());
    }
}
