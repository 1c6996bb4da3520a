/*
 * Tests for DocumentsActivity, opened with the "dateCrt" extra as the route screen starts it. The
 * helpers wait until no dialog is showing, then read the expandable list through its adapter into
 * a map from group header to row texts, along with the footer totals. One test walks from today to
 * tomorrow and refreshes after changing a document line in the Store; the other covers a missing
 * vehicle and an expired session.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fleetserver.Store;

@RunWith(RobolectricTestRunner.class)
public class DocumentsActivityTest {

    /** The day as RouteActivity passes it in "dateCrt". */
    static String day(int offset) {
        // LocalDate.toString gives the ISO yyyy-MM-dd form.
        return LocalDate.now().plusDays(offset).toString();
    }

    /** The day as the date labels show it (English). */
    static String label(int offset) {
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
    }

    /** Started as RouteActivity.onDocuments / onRamps / onRouting start them. */
    static <T extends Activity> T open(Class<T> screen, int dayOffset) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("dateCrt", day(dayOffset));
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        waitForTheApp();
        return activity;
    }

    /** Until every "loading" dialog the app opened is closed again. */
    static void waitForTheApp() {
        // Any showing dialog counts as busy, not only progress dialogs.
        StubServer.idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /** The three date labels: yesterday, the day shown, tomorrow. */
    static String dates(Activity a) {
        View root = a.getWindow().getDecorView();
        return text(root, R.id.txt_yesterday) + " " + text(root, R.id.txt_calendar) + " " + text(root, R.id.txt_tomorrow);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** What the expandable list shows: group title -> its rows, each row the texts of the given labels joined by " | ". */
    static Map<String, List<String>> groups(ExpandableListView list, int... childLabels) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Views are built fresh from the adapter, so the rows of collapsed groups and of
            // groups scrolled off screen are read as well.
            View group = adapter.getGroupView(g, true, null, list);
            List<String> rows = new ArrayList<>();
            // Each group is keyed by its title, ERP id and client, joined by " | ".
            String head = text(group, R.id.title_document) + " | " + text(group, R.id.iderp_document) + " | " + text(group, R.id.client_document);
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View child = adapter.getChildView(g, c, false, null, list);
                StringBuilder row = new StringBuilder();
                for (int id : childLabels)
                    row.append(row.length() == 0 ? "" : " | ").append(text(child, id));
                rows.add(row.toString());
            }
            // LinkedHashMap keeps the adapter's group order; a repeated header would replace the
            // earlier group.
            out.put(head, rows);
        }
        return out;
    }

    private static Map<String, List<String>> documents(Activity a) {
        // Seven labels per row, in this order; the footer totals three of them (lblArtCant,
        // lblArtLiv, lblArtRid).
        return groups(a.findViewById(R.id.listDocuments), R.id.lblArtOrd, R.id.lblArtDes, R.id.lblArtEAN,
                R.id.lblArtCant, R.id.lblArtUm, R.id.lblArtLiv, R.id.lblArtRid);
    }

    private static String footer(Activity a) {
        View root = a.getWindow().getDecorView();
        return text(root, R.id.lblArtCantFooter) + " / " + text(root, R.id.lblArtLivFooter) + " / " + text(root, R.id.lblArtRidFooter);
    }

    @Test
    public void showsTheDaysDocumentsWithTheirLinesAndTotalsAcrossDaysAndRefresh() {
        StubServer.logInDriver();
        DocumentsActivity a = open(DocumentsActivity.class, 0);

        Map<String, List<String>> today = documents(a);
        // Two groups are shown for today, since the map is keyed by group header.
        assertEquals(2, today.size()); // B-02-XYZ's "Aviz AV 2201" of the same day is not this vehicle's
        assertEquals(List.of("1 | Apa plata 2L | 5941000000017 | 10 | bax | 0 | 0", "2 | Palet EUR | PAL0001 | 1 | buc | 0 | 0"),
                today.get("Factura FDM 1001 | CMD7001 | Mega Market Unirii"));
        assertEquals(List.of("1 | Apa plata 2L | 5941000000017 | 4 | bax | 0 | 0"),
                today.get("Aviz AV 2002 | CMD7002 | Farmacia Dona Titulescu"));
        // The quantity total is 10 + 1 + 4 = 15 across today's three lines, and nothing has been
        // delivered or returned yet.
        assertEquals("15 / 0 / 0", footer(a));

        a.findViewById(R.id.txt_tomorrow).performClick();
        // Tapping tomorrow moves all three labels one day ahead: today, tomorrow and the day
        // after.
        assertEquals(label(0) + " " + label(1) + " " + label(2), dates(a));
        waitForTheApp();
        assertEquals(Map.of("Factura FDM 1101 | CMD7101 | Mega Market Unirii", List.of("1 | Apa plata 2L | 5941000000017 | 6 | bax | 0 | 0")),
                documents(a));
        assertEquals("6 / 0 / 0", footer(a));

        // the server records the delivery and the return of tomorrow's line; refresh shows them
        JsonObject line;
        synchronized (Store.LOCK) {
            line = Store.find("comenziDocumente", "id", 4);
            line.addProperty("cantitateLivrata", 5.0);
            line.addProperty("cantitateRidicata", 1.0);
        }
        try {
            a.onRefresh(null);
            waitForTheApp();
            assertEquals(List.of("1 | Apa plata 2L | 5941000000017 | 6 | bax | 5 | 1"), documents(a).get("Factura FDM 1101 | CMD7101 | Mega Market Unirii"));
            assertEquals("6 / 5 / 1", footer(a));
        } finally {
            synchronized (Store.LOCK) {
                line.addProperty("cantitateLivrata", 0.0);
                line.addProperty("cantitateRidicata", 0.0);
            }
        }
    }

    @Test
    public void withoutAVehicleOrWithARefusedSessionTheListStaysEmpty() {
        // no vehicle chosen yet: nothing is asked, the user is sent to Settings
        DocumentsActivity none = open(DocumentsActivity.class, 0);
        assertEquals("Enter the vehicle number in Settings.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, documents(none).size());
        assertEquals("0 / 0 / 0", footer(none));

        // a session the server no longer knows: the refusal's code is shown
        StubServer.logInDriver();
        // The refused token makes the server answer 401, and the toast carries that code.
        new FMPreferences(RuntimeEnvironment.getApplication()).set_access_token("expired");
        DocumentsActivity refused = open(DocumentsActivity.class, 0);
        assertEquals("Invalid request. Response code: 401", ShadowToast.getTextOfLatestToast());
        assertEquals(0, documents(refused).size());
        assertEquals("0 / 0 / 0", footer(refused));
    }
}
