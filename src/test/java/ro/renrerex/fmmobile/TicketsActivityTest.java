/*
 * Drives the tickets screens through Robolectric against StubServer as the logged-in, on-duty
 * driver: the menu opens TicketsActivity, whose list is widened back in time and reloaded, and
 * rows are found by ticket description once the asynchronous load fills the adapter. Adding or
 * editing goes through TicketActivity, reached by the add button or by the edit button of a swipe
 * menu. The form is waited on until both spinners and the issue date are filled, and saving is
 * followed by reopening the list from the intent the form starts. Each test is self-contained and
 * begins with a fresh login.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import ro.renrerex.fmmobile.models.Tichet;

@RunWith(RobolectricTestRunner.class)
public class TicketsActivityTest {

    /** The driver logged in and on duty (the menu's duty toggle sets these). */
    private static MenuActivity menu() {
        // The driver id and name are written straight into the preferences after login, so the
        // list rows and the new-ticket form can show "Pop Ion" without going through the duty
        // toggle.
        MenuActivity menu = MessengerActivityTest.menu(StubServer.logInDriver());
        FMPreferences preferences = new FMPreferences(menu);
        preferences.set_driver_id(7);
        preferences.set_driver_name("Pop Ion");
        return menu;
    }

    private static TicketsActivity open(Intent intent) {
        // The intent decides which list is opened: the one the menu started, or the one a saved
        // form started.
        TicketsActivity tickets = Robolectric.buildActivity(TicketsActivity.class, intent).setup().get();
        // From back to 12 days before the first of the month, and reload
        for (int i = 0; i < 12; i++)
            tickets.onCalendarLeft1(null);
        // The reload must follow the date moves; without it the list keeps the rows of the range
        // it was created with.
        tickets.onTicketsRefresh(null);
        return tickets;
    }

    /** The position of the row whose ticket has this description, once the list shows it. */
    private static int rowOf(TicketsActivity tickets, String descriere) {
        ListView list = tickets.findViewById(R.id.listTickets);
        // A one-element array lets the lambda record the match, since a lambda can only capture
        // effectively final locals.
        int[] found = {-1};
        StubServer.idleUntil(() -> {
            // Every row is scanned on each poll, so with duplicate descriptions the last matching
            // position wins.
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (descriere.equals(((Tichet) list.getAdapter().getItem(i)).descriere))
                    found[0] = i;
            return found[0] >= 0;
        });
        return found[0];
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static TicketActivity form(Intent intent) {
        TicketActivity ticket = Robolectric.buildActivity(TicketActivity.class, intent).setup().get();
        Spinner type = ticket.findViewById(R.id.spinTicType), status = ticket.findViewById(R.id.spinTicStatus);
        // Polling ends only when both lookups have set the spinner adapters and an existing
        // ticket's issue date has been shown. Callers must therefore have a form that actually
        // loads, otherwise this waits out the 30 s limit.
        StubServer.idleUntil(() -> type.getAdapter() != null && status.getAdapter() != null
                && text(ticket, R.id.ticIssueDate).length() > 0);
        return ticket;
    }

    private static TicketsActivity save(TicketActivity ticket) {
        ticket.onTicSave(null);
        Intent[] list = new Intent[1];
        // The save runs in the background, so this polls until the form has started
        // TicketsActivity and keeps that intent to open the list with it.
        StubServer.idleUntil(() -> (list[0] = MessengerActivityTest.started(ticket, TicketsActivity.class)) != null);
        return open(list[0]);
    }

    private static String format(Date date, String pattern) {
        return Utils.dateToString(date, pattern);
    }

    @Test
    public void listsTheVehiclesTicketsAndAddsOne() {
        MenuActivity menu = menu();
        menu.findViewById(R.id.txt_1).performClick();
        TicketsActivity tickets = open(MessengerActivityTest.started(menu, TicketsActivity.class));
        ListView list = tickets.findViewById(R.id.listTickets);
        // Both rows are waited for, so the assertions below run on a fully loaded list.
        int fine = rowOf(tickets, "Parcare neregulamentara");
        rowOf(tickets, "Bec far stanga ars");
        // getView builds a fresh row from the adapter without needing the list to be laid out.
        View row = list.getAdapter().getView(fine, null, list);
        assertEquals("Amenda", text(row, R.id.lblTicType));
        assertEquals("Inchis", text(row, R.id.lblTicStatus));
        assertEquals("Pop Ion", text(row, R.id.lblTicDriver));

        tickets.onTicketsAdd(null);
        TicketActivity ticket = form(MessengerActivityTest.started(tickets, TicketActivity.class));
        assertEquals("B-01-ABC", text(ticket, R.id.ticVehicle));
        assertEquals("Pop Ion", text(ticket, R.id.ticDriver));
        ((Spinner) ticket.findViewById(R.id.spinTicType)).setSelection(2);
        ((Spinner) ticket.findViewById(R.id.spinTicStatus)).setSelection(0);
        // issued yesterday at 09:45, picked on the calendar and the clock
        Calendar issued = Calendar.getInstance();
        // Yesterday is used so the picked date always differs from today's default and actually
        // exercises the picker.
        issued.add(Calendar.DAY_OF_MONTH, -1);
        issued.set(Calendar.HOUR_OF_DAY, 9);
        issued.set(Calendar.MINUTE, 45);
        ticket.findViewById(R.id.ticIssueDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The dialog is fetched as the latest one shown after the click on the date field; its
        // positive button applies the chosen values to the form.
        date.updateDate(issued.get(Calendar.YEAR), issued.get(Calendar.MONTH), issued.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click handlers post their updates to the form fields before the next
        // dialog is opened.
        shadowOf(Looper.getMainLooper()).idle();
        ticket.findViewById(R.id.ticIssueTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) ticket.findViewById(R.id.ticDescription)).setText("Oglinda dreapta sparta ");
        ((EditText) ticket.findViewById(R.id.ticOwner)).setText("Transport Demo SRL");
        ((EditText) ticket.findViewById(R.id.ticCategory)).setText("Vehicul");

        // The trailing space in the description is kept on purpose: the list is searched for the
        // text without it, so the saved ticket must come back trimmed.
        TicketsActivity after = save(ticket);
        ListView afterList = after.findViewById(R.id.listTickets);
        int added = rowOf(after, "Oglinda dreapta sparta");
        View addedRow = afterList.getAdapter().getView(added, null, afterList);
        // Spinner position 2 is expected to show as "Altele" and status position 0 as "Deschis",
        // so the assertions tie the lookup order to these labels.
        assertEquals("Altele", text(addedRow, R.id.lblTicType));
        assertEquals("Deschis", text(addedRow, R.id.lblTicStatus));
        // The expected issue text follows the app language: "dd.MM.yyyy HH:mm" for "ro", otherwise
        // "MM/dd/yyyy HH:mm".
        String pattern = new FMPreferences(after).get_language().equals("ro") ? "dd.MM.yyyy HH:mm" : "MM/dd/yyyy HH:mm";
        assertEquals(format(issued.getTime(), pattern), text(addedRow, R.id.lblTicIssue));
        // An open ticket has no closure date, so its closure cell stays empty.
        assertEquals("", text(addedRow, R.id.lblTicClosure));
    }

    /** Swipes the row to the left and taps the first button of the menu that opens. */
    private static void swipeAndTapEdit(TicketsActivity tickets, int position) {
        ListView list = tickets.findViewById(R.id.listTickets);
        // The list gets a 1080×1800 size first, so that setSelection has a height to scroll
        // within.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        list.setSelection(position);
        // A second measure and layout after setSelection creates the child view for the chosen
        // position. The child index is its position minus the first visible position; for example,
        // position 7 with row 5 at the top is child 2.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The gesture starts at x=1000 and moves left through 600 to 200 within 100 ms at the
        // row's vertical centre, an 800 px leftward swipe on that row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 600, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, y, 0));
        // The swipe menu's button is searched for in every view the window manager holds, and the
        // first view containing a button titled with the localized "edit" string is used.
        ShadowWindowManagerImpl windows = Shadow.extract(tickets.getWindowManager());
        Button edit = null;
        for (View v : windows.getViews())
            if (edit == null)
                edit = button(v, Language.getString(tickets, R.string.edit));
        assertNotNull("no swipe menu", edit);
        edit.performClick();
    }

    private static Button button(View v, String text) {
        // Depth-first search that returns the first button, in child order, whose text equals the
        // given string, or null when there is none.
        if (v instanceof Button && text.contentEquals(((Button) v).getText()))
            return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null)
                    return b;
            }
        return null;
    }

    @Test
    public void closingATicketDatesItsClosure() {
        MenuActivity menu = menu();
        menu.findViewById(R.id.txt_1).performClick();
        TicketsActivity tickets = open(MessengerActivityTest.started(menu, TicketsActivity.class));
        // "Bec far stanga ars" is edited here because it is expected to be open, with an empty
        // closure date.
        swipeAndTapEdit(tickets, rowOf(tickets, "Bec far stanga ars"));
        TicketActivity ticket = form(MessengerActivityTest.started(tickets, TicketActivity.class));
        assertEquals("Defectiune", ((Spinner) ticket.findViewById(R.id.spinTicType)).getSelectedItem().toString());
        assertEquals("", text(ticket, R.id.ticClosureDate));
        ((Spinner) ticket.findViewById(R.id.spinTicStatus)).setSelection(1);
        // The lower bound allows a minute of slack between the test's clock and the closure time
        // the save records.
        long before = System.currentTimeMillis() - 60000;

        TicketsActivity after = save(ticket);
        ListView list = after.findViewById(R.id.listTickets);
        int closed = rowOf(after, "Bec far stanga ars");
        Tichet saved = (Tichet) list.getAdapter().getItem(closed);
        assertEquals("Inchis", saved.status);
        assertNotNull(saved.dataInchidere);
        // The closure date must be at or after that bound, and the row's closure cell must no
        // longer be empty.
        assertTrue(saved.dataInchidere.getTime() >= before);
        assertTrue(text(list.getAdapter().getView(closed, null, list), R.id.lblTicClosure).length() > 0);
    }

    @Test
    public void theIssuePickersStartFromNowWhileTheFormIsEmpty() {
        MenuActivity menu = menu();
        // the session expired on the server: the lookups never come, so the form stays empty
        new FMPreferences(menu).set_access_token("expired");
        menu.findViewById(R.id.txt_1).performClick();
        TicketsActivity tickets = open(MessengerActivityTest.started(menu, TicketsActivity.class));
        tickets.onTicketsAdd(null);
        TicketActivity ticket = Robolectric.buildActivity(TicketActivity.class,
                MessengerActivityTest.started(tickets, TicketActivity.class)).setup().get();
        // A condition that is already true skips the loop and idles the main looper exactly once,
        // letting the form finish its start-up without waiting for lookups that will not arrive.
        StubServer.idleUntil(() -> true);
        assertEquals("", text(ticket, R.id.ticIssueDate));

        ticket.findViewById(R.id.ticIssueDate).performClick();
        DatePicker date = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // DatePicker months count from 0, so one is added to match the unpadded "yyyy-M-d"
        // pattern; for example, month index 2 is compared as 3.
        assertEquals(format(new Date(), "yyyy-M-d"), date.getYear() + "-" + (date.getMonth() + 1) + "-" + date.getDayOfMonth());
        ShadowDialog.getLatestDialog().dismiss();
        ticket.findViewById(R.id.ticIssueTime).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
    }

    @Test
    public void aSaveBeforeTheLookupsArriveKeepsTheTicket() {
        MenuActivity menu = menu();
        menu.findViewById(R.id.txt_1).performClick();
        TicketsActivity tickets = open(MessengerActivityTest.started(menu, TicketsActivity.class));
        swipeAndTapEdit(tickets, rowOf(tickets, "Parcare neregulamentara"));
        // the lookups wait in the background while the driver taps Save
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTasks now queue on this executor and run only when runAll is called, so the save
        // below happens before any lookup has returned.
        ShadowPausedAsyncTask.overrideExecutor(background);
        TicketActivity ticket = Robolectric.buildActivity(TicketActivity.class,
                MessengerActivityTest.started(tickets, TicketActivity.class)).setup().get();
        ticket.onTicSave(null);
        Spinner type = ticket.findViewById(R.id.spinTicType), status = ticket.findViewById(R.id.spinTicStatus);
        // Each poll runs the queued tasks, including any that the finished ones queue, until both
        // spinners are filled and nothing is left waiting.
        StubServer.idleUntil(() -> {
            background.runAll();
            return type.getAdapter() != null && status.getAdapter() != null && !background.hasQueuedTasks();
        });
        String pattern = new FMPreferences(ticket).get_language().equals("ro") ? "dd.MM.yyyy" : "MM/dd/yyyy";
        Calendar issued = Calendar.getInstance();
        issued.add(Calendar.DAY_OF_MONTH, -10);
        // The edited ticket is expected to have been issued ten days ago and to keep its
        // description and category after the early save.
        assertEquals(format(issued.getTime(), pattern), text(ticket, R.id.ticIssueDate));
        assertEquals("Parcare neregulamentara", text(ticket, R.id.ticDescription));
        assertEquals("Sofer", text(ticket, R.id.ticCategory));
        // No TicketsActivity was started, so the save made before the lookups did not leave the
        // form.
        assertNull(MessengerActivityTest.started(ticket, TicketsActivity.class));
    }

    @Test
    public void aRangeWithoutTicketsEmptiesTheList() {
        MenuActivity menu = menu();
        menu.findViewById(R.id.txt_1).performClick();
        TicketsActivity tickets = open(MessengerActivityTest.started(menu, TicketsActivity.class));
        ListView list = tickets.findViewById(R.id.listTickets);
        rowOf(tickets, "Parcare neregulamentara");
        // To back to 40 days ago: no ticket is that old
        for (int i = 0; i < 40; i++)
            tickets.onCalendarLeft2(null);
        tickets.onTicketsRefresh(null);
        // Polling until the count drops to zero also checks that an empty reply clears the rows
        // shown earlier, not only that no rows get added.
        StubServer.idleUntil(() -> list.getAdapter().getCount() == 0);
    }
}
