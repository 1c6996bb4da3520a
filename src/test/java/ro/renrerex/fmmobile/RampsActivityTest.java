/*
 * Robolectric tests of RampsActivity's loading list, run against StubServer with a driver logged
 * in. ramps() reads the expandable list as a map from each group row's text to its child rows'
 * texts, and footer() joins the four footer totals into one string. The first test checks today's
 * groups and totals, then picks tomorrow in the date picker and checks that both reload. The
 * second opens every group, refreshes, and checks that the article-line total still lands in the
 * footer.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.renrerex.fmmobile.DocumentsActivityTest.dates;
import static ro.renrerex.fmmobile.DocumentsActivityTest.groups;
import static ro.renrerex.fmmobile.DocumentsActivityTest.label;
import static ro.renrerex.fmmobile.DocumentsActivityTest.open;
import static ro.renrerex.fmmobile.DocumentsActivityTest.text;
import static ro.renrerex.fmmobile.DocumentsActivityTest.waitForTheApp;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RampsActivityTest {

    /**
     * As the expected maps show, keys are group rows and values are child rows, each row's five
     * labels joined with " | ".
     */
    private static Map<String, List<String>> ramps(Activity a) {
        return groups(a.findViewById(R.id.listRamps), R.id.lblRampCmd, R.id.lblRampClient, R.id.lblRampArticol,
                R.id.lblRampUm, R.id.lblRampCant);
    }

    /** Orders, clients, article lines, quantity. */
    private static String footer(Activity a) {
        // The footer labels are looked up from the window's decor view, not from a list row, so
        // they are found wherever they sit in the layout.
        View root = a.getWindow().getDecorView();
        return text(root, R.id.lblRampCmdFooter) + " / " + text(root, R.id.lblRampClientFooter) + " / "
                + text(root, R.id.lblRampArticolFooter) + " / " + text(root, R.id.lblRampCantFooter);
    }

    @Test
    public void showsTheDaysLoadingListByRouteAndRampWithTotals() {
        StubServer.logInDriver();
        RampsActivity a = open(RampsActivity.class, 0);

        assertEquals(Map.of(
                "0 - R1 |  | ", List.of("CMD7001 | Mega Market Unirii | Apa plata 2L | bax | 10", "CMD7001 | Mega Market Unirii | Palet EUR | buc | 1"),
                "0 - R2 |  | ", List.of("CMD7002 | Farmacia Dona Titulescu | Apa plata 2L | bax | 4")), ramps(a));
        // Two orders (CMD7001, CMD7002), two clients, three article lines, and quantity 10 + 1 + 4
        // = 15.
        assertEquals("2 / 2 / 3 / 15", footer(a));

        // another day from the calendar
        a.findViewById(R.id.txt_calendar).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // DatePicker months are zero-based, so the month value is lowered by one.
        picker.updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's OK button, so the date strip has changed before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(label(0) + " " + label(1) + " " + label(2), dates(a));
        waitForTheApp();
        // Tomorrow holds a single line, so the footer becomes one order, one client, one line and
        // quantity 6.
        assertEquals(Map.of("0 - R1 |  | ", List.of("CMD7101 | Mega Market Unirii | Apa plata 2L | bax | 6")), ramps(a));
        assertEquals("1 / 1 / 1 / 6", footer(a));
    }

    @Test
    public void theLineCountGoesToTheFooterNotToAnOpenRampsRow() {
        StubServer.logInDriver();
        RampsActivity a = open(RampsActivity.class, 0);
        ExpandableListView list = a.findViewById(R.id.listRamps);
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
            list.expandGroup(g);
        shadowOf(Looper.getMainLooper()).idle(); // the window lays the open rows out

        // Reloads while every group is open, which is the case where the count could land in an
        // open row instead of the footer.
        a.onRefresh(null);
        waitForTheApp();

        // Three article lines, the same total as before the groups were opened.
        assertEquals("3", text(a.getWindow().getDecorView(), R.id.lblRampArticolFooter));
        int rows = 0;
        // Only the children the list has laid out are counted; group headers have no
        // lblRampArticol view and are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View article = list.getChildAt(i).findViewById(R.id.lblRampArticol);
            if (article != null) {
                rows++;
                assertTrue(List.of("Apa plata 2L", "Palet EUR").contains(text(list.getChildAt(i), R.id.lblRampArticol)));
            }
        }
        // Without at least one child row, the loop above would pass without checking anything.
        assertTrue(rows > 0);
    }
}
