/*
 * Robolectric tests of the statistics screen, reached from the menu tile. One test checks the day
 * summary for three days: today, the previous day and a day with no trips picked in the date
 * picker. It covers the distance, hours, fuel figures, the moving/standing split and the driving
 * score. The other test starts the stub server with no vehicle; both the statistics and trip-sheet
 * screens then show a toast, no dialog and no data. openStatistics builds the menu, empties its
 * queue of started activities, then opens the screen from the intent the tile click produced.
 * await and the other static helpers run the looper and read the views by id or text.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {

    /** The menu as the login leaves it; its Statistics tile; the screen that tile starts. */
    static StatisticsActivity openStatistics() {
        // The menu is built with a "noSplash" extra of "1" and taken through setup, so it is
        // created, started and resumed before its tile is clicked.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent().putExtra("noSplash", "1")).setup().get();
        while (shadowOf(menu).getNextStartedActivity() != null) ;
        menu.findViewById(R.id.txt_4).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // Fails at once if the tile started some other screen; the same intent, extras included,
        // then builds the statistics screen.
        assertEquals(StatisticsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(StatisticsActivity.class, intent).setup().get();
    }

    static String text(Activity a, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // activity has no such view.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the app until the view shows the text (then the reply it waited for has been shown). */
    static void await(Activity a, int id, String expected) {
        try {
            // idleUntil runs the app until the condition holds; if it gives up with an
            // AssertionError, assertEquals repeats the check so the failure names the expected and
            // the shown text.
            StubServer.idleUntil(() -> expected.equals(text(a, id)));
        } catch (AssertionError e) {
            assertEquals(expected, text(a, id));
        }
    }

    /** The view whose text is this, e.g. a button wired only in the layout. */
    static View withText(View root, String text) {
        // contentEquals compares by characters, so styled or spanned text matches as well as a
        // plain String.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        // Depth first in child order: the first match wins, and null comes back only when no view
        // under root shows exactly this text.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        return null;
    }

    /** Picks the day (days from today) in the date picker the view opens. */
    static void pickDay(Activity a, int viewId, int daysFromToday) {
        a.findViewById(viewId).performClick();
        // The click must show a DatePickerDialog; if the latest dialog is anything else the cast
        // fails.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysFromToday);
        // Calendar and DatePicker both count months from 0, so the month passes through unchanged;
        // Calendar.add has already rolled across month and year ends.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the date listener's work posted by the click run before the caller reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String day(int daysFromToday, String pattern) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysFromToday);
        // Uses the default locale and the same Calendar arithmetic as pickDay, so a day picked
        // there and formatted here name the same date.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(c.getTime());
    }

    private static float weight(Activity a, int id) {
        // Only a view inside a LinearLayout carries LinearLayout.LayoutParams; any other parent
        // makes the cast fail.
        return ((LinearLayout.LayoutParams) a.findViewById(id).getLayoutParams()).weight;
    }

    @Test
    public void showsTheDaySummaryAndScoreForTodayAndOtherDays() {
        StubServer.logInDriver();
        StatisticsActivity s = openStatistics();

        // today: one trip of 7.9 km, 19 min (4 of them standing), on duty, 0.9 l; one speeding,
        // one harsh acceleration, one harsh braking
        await(s, R.id.DistantaParcursa, "7.90 km");
        // Each view is awaited on its own, so a value filled in later than the distance is still
        // in place before the plain asserts below.
        await(s, R.id.txt_bar_scoring_left, "Unsafe");
        assertEquals(day(0, "MM/dd/yyyy"), text(s, R.id.txt_calendar));
        // 19 minutes is 19 / 60 = 0.3167 h, shown with two decimals as 0.32 h.
        assertEquals("0.32 h", text(s, R.id.OreFunctionare));
        assertEquals("0.90", text(s, R.id.ConsumL));
        // 0.90 l over 7.90 km: 0.9 / 7.9 * 100 = 11.39 l/100 km.
        assertEquals("11.39", text(s, R.id.ConsumMediuL100Km));
        // 0.90 l over 0.3167 h gives 2.84 l/h.
        assertEquals("2.84", text(s, R.id.ConsumMediuLh));
        assertEquals("100%", text(s, R.id.txt_bar_left));
        // The 4 standing minutes of 19 are 21%, the 15 others 79%.
        assertEquals("21%", text(s, R.id.txt_bar_left_time));
        assertEquals("79%", text(s, R.id.txt_bar_right_time));
        assertEquals(0.4f, weight(s, R.id.lay_bar_scoring_left), 0.001f);
        assertEquals("Speeding: 1, accelerations: 1, braking: 1", text(s, R.id.depasiriAccFr));
        assertEquals(View.VISIBLE, s.findViewById(R.id.lay_scoring).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.stat_fuel).getVisibility());

        // the previous day: 9.2 km in 35 min, always moving, a calm drive
        s.findViewById(R.id.txt_yesterday).performClick();
        // The date label changes as soon as the tap lands, before the day's data arrives, so it is
        // checked before awaiting.
        assertEquals(day(-1, "MM/dd/yyyy"), text(s, R.id.txt_calendar));
        await(s, R.id.DistantaParcursa, "9.20 km");
        await(s, R.id.txt_bar_scoring_left, "Exceptional");
        // 35 minutes is 0.583 h, shown as 0.58 h.
        assertEquals("0.58 h", text(s, R.id.OreFunctionare));
        // 11.96 l/100 km over 9.2 km means about 1.1 l used that day.
        assertEquals("11.96", text(s, R.id.ConsumMediuL100Km));
        // With no standing time that percentage label is GONE rather than reading 0%, and the
        // other reads 100%.
        assertEquals(View.GONE, s.findViewById(R.id.txt_bar_left_time).getVisibility());
        assertEquals("100%", text(s, R.id.txt_bar_right_time));
        assertEquals(1f, weight(s, R.id.lay_bar_scoring_left), 0.001f);
        assertEquals("Speeding: 0, accelerations: 0, braking: 0", text(s, R.id.depasiriAccFr));

        // back to today, then a day without trips from the date picker: zeros and no score
        s.findViewById(R.id.txt_tomorrow).performClick();
        // txt_tomorrow steps one day forward, back to today, whose 7.90 km must be shown again
        // before the picker is used.
        await(s, R.id.DistantaParcursa, "7.90 km");
        // Five days back has no trips, so every figure drops to zero.
        pickDay(s, R.id.txt_calendar, -5);
        assertEquals(day(-5, "MM/dd/yyyy"), text(s, R.id.txt_calendar));
        await(s, R.id.DistantaParcursa, "0.00 km");
        // The score block becomes INVISIBLE, not GONE, so it keeps its space; it is waited for
        // separately from the distance.
        StubServer.idleUntil(() -> s.findViewById(R.id.lay_scoring).getVisibility() == View.INVISIBLE);
        assertEquals("0.00", text(s, R.id.ConsumL));
    }

    @Test
    public void withoutAVehicleNeitherScreenAsksTheServerAndBothSaySo() {
        // start() rather than logInDriver(): no driver is logged in, so no vehicle number is set.
        StubServer.start();
        StatisticsActivity s = openStatistics();
        // The screen's setup alone has shown the vehicle toast.
        assertEquals("Enter the vehicle number in Settings.", ShadowToast.getTextOfLatestToast());
        // Counts from here so the toasts of the two clicks below are measured on their own.
        int toasts = ShadowToast.shownToastCount();
        s.findViewById(R.id.txt_refresh).performClick();
        s.findViewById(R.id.txt_yesterday).performClick();
        // Refresh and previous day each add exactly one toast.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        // No dialog of any kind, progress dialogs included, has been shown.
        assertNull(ShadowDialog.getLatestDialog());
        // The distance view was never filled.
        assertEquals("", text(s, R.id.DistantaParcursa));

        // The trip-sheet button is looked up by its string through the whole window, not by id.
        withText(s.getWindow().getDecorView(), s.getString(R.string.TripSheets)).performClick();
        // Builds the trip-sheet screen from the intent the click started.
        RoadmapActivity roadmap = Robolectric.buildActivity(RoadmapActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        assertEquals(toasts + 4, ShadowToast.shownToastCount()); // onCreate and onResume
        assertEquals("Enter the vehicle number in Settings.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // The trip-sheet list still holds exactly one entry.
        assertEquals(1, ((ListView) roadmap.findViewById(R.id.listRoadMaps)).getCount());
    }
}
