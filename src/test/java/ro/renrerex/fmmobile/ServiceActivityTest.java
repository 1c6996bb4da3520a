/*
 * Drives the service screen the way a driver reaches it, through the menu's Service tile, against
 * StubServer, using the login, dialog and typing helpers of SettingsActivityTest. Each test first
 * reads the vehicle's current value back from the server through locations and waits until the
 * screen's label shows that same value. It then types or scans a new index and walks the Confirm
 * and Reconfirm dialogs. The outcome is checked in the server's store and in the final toast.
 * Which layout shows, work hours or odometer, follows from the plate the helper logs in with.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.renrerex.fmmobile.SettingsActivityTest.dialog;
import static ro.renrerex.fmmobile.SettingsActivityTest.index;
import static ro.renrerex.fmmobile.SettingsActivityTest.locations;
import static ro.renrerex.fmmobile.SettingsActivityTest.menu;
import static ro.renrerex.fmmobile.SettingsActivityTest.nextDialog;
import static ro.renrerex.fmmobile.SettingsActivityTest.open;
import static ro.renrerex.fmmobile.SettingsActivityTest.started;
import static ro.renrerex.fmmobile.SettingsActivityTest.text;
import static ro.renrerex.fmmobile.SettingsActivityTest.type;
import static ro.renrerex.fmmobile.SettingsActivityTest.yes;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.google.zxing.client.android.CaptureActivity;

import java.time.LocalDate;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import fleetserver.Store;

/** ServiceActivity as the menu's Service tile opens it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceActivityTest {

    /**
     * The server has to run before each test, because every helper used below logs in or waits
     * through it.
     */
    @Before
    public void setUp() {
        StubServer.start();
    }

    // A vehicle counted in work hours; an index typed by hand at a picked date and time,
    // below the last one: refused, then sent anyway.
    @Test
    public void addsAWorkHoursIndexAtAPickedTimeAndSendsARefusedOneAnyway() {
        // B-02-XYZ is a work-hours vehicle, so only the work-time block shows; the odometer button
        // and the camera icon stay hidden.
        MenuActivity menu = menu("ion.pop", "sofer123", "B-02-XYZ");
        ServiceActivity service = service(menu);
        assertEquals(View.VISIBLE, service.findViewById(R.id.lay_service_work_time).getVisibility());
        assertEquals(View.GONE, service.findViewById(R.id.lay_service_odometer).getVisibility());
        assertEquals(View.GONE, service.findViewById(R.id.btnAddIndexOdometru).getVisibility());
        assertEquals(View.GONE, service.findViewById(R.id.imgOpenCamera).getVisibility());
        // The expected label comes from the server's own first result, and the screen fills the
        // label after its request returns, so the test waits for it rather than reading it at
        // once.
        double hours = locations(service).results.get(0).timpFunctionare;
        StubServer.idleUntil(() -> text(service, R.id.lblWorkTime).equals(String.format(Locale.US, "%.1f", hours)));

        // The picked moment is yesterday at 16:05; DatePicker months count from zero, hence
        // getMonthValue() - 1.
        LocalDate day = LocalDate.now().minusDays(1);
        ((DatePicker) service.findViewById(R.id.dpOdometruService)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        ((TimePicker) service.findViewById(R.id.tpOdometruService)).setHour(16);
        ((TimePicker) service.findViewById(R.id.tpOdometruService)).setMinute(5);
        // The new index is 100 hours below the current one, rounded to one decimal: 1234.56 gives
        // round(11345.6) = 11346, so 1134.6. It is typed with a decimal comma, yet the Confirm
        // message is expected to show a point, so the screen must parse the comma.
        double lower = Math.round((hours - 100) * 10) / 10.0;
        type(service, R.id.txtIndexOdometru, String.format(Locale.US, "%.1f", lower).replace('.', ','));
        service.findViewById(R.id.btnAddIndexTimpFunctionare).performClick();
        AlertDialog confirm = dialog();
        assertEquals("Confirm", shadowOf(confirm).getTitle().toString());
        assertEquals(String.format(Locale.US, "Are you sure the new index is %.1f?", lower), shadowOf(confirm).getMessage().toString());
        yes(confirm);

        // Only a value under the last declared one brings this second dialog; just its opening is
        // compared, since the rest carries the last index.
        AlertDialog reconfirm = nextDialog(confirm);
        assertEquals("Reconfirm", shadowOf(reconfirm).getTitle().toString());
        assertTrue(shadowOf(reconfirm).getMessage().toString().startsWith(
                String.format(Locale.US, "The index %.1f is below the last declared index (", lower)));
        yes(reconfirm);
        // 346 is the vehicle id this plate gets, and operation 1 is the kind written here for work
        // hours, against 0 for the odometer in the next test.
        StubServer.idleUntil(() -> index(346, 1, lower) != null);
        // The record keeps the picked day and time in ISO local form, with zero seconds.
        assertEquals(day + "T16:05:00", Store.str(index(346, 1, lower), "data"));
        StubServer.idleUntil(() -> ShadowToast.showedToast("Index updated."));
    }

    // An odometer index read by the scanner, with the screens in Romanian.
    @Test
    public void addsAScannedOdometerIndex() {
        // Romanian is chosen in settings first, so every later title, message and toast of the
        // service screen is expected in Romanian.
        MenuActivity menu = menu("ion.pop", "sofer123", "B-01-ABC");
        open(menu, R.id.actionSettings, SettingsActivity.class).onclickRomanian(null);
        ServiceActivity service = service(menu);
        assertEquals(View.VISIBLE, service.findViewById(R.id.lay_service_odometer).getVisibility());
        assertEquals(View.GONE, service.findViewById(R.id.lay_service_work_time).getVisibility());
        double odometer = locations(service).getOdometru();
        // The label is formatted with the Romanian locale, so it shows a decimal comma.
        StubServer.idleUntil(() -> text(service, R.id.lblOdometer).equals(String.format(new Locale("ro"), "%1$.1f", odometer)));

        // The camera permission is granted beforehand, so tapping the icon starts the scanner
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        service.findViewById(R.id.imgOpenCamera).performClick();
        // The scanner receives the last odometer value, so it can compare the new reading with it.
        Intent scan = started(service, CaptureActivity.class);
        assertEquals(odometer, scan.getDoubleExtra("OldOdometerValue", 0), 0.001);
        // The reading is half a unit above the current value, e.g. 1000.0 gives 1000.5, so no
        // Reconfirm follows. The first dialog echoes the scanner's string exactly as it was
        // returned.
        double reading = Math.round((odometer + 0.5) * 10) / 10.0;
        String read = String.format(Locale.US, "%.1f", reading);
        shadowOf(service).receiveResult(scan, 0, new Intent().putExtra("last result", read));
        AlertDialog scanned = dialog();
        assertEquals("Confirmați noul kilometraj", shadowOf(scanned).getTitle().toString());
        assertEquals(read, shadowOf(scanned).getMessage().toString());
        yes(scanned);

        // Accepting the scanned value leads into the ordinary confirmation, here worded in
        // Romanian.
        AlertDialog confirm = nextDialog(scanned);
        assertEquals(String.format(new Locale("ro"), "Sigur noul index este %1$.1f?", reading), shadowOf(confirm).getMessage().toString());
        yes(confirm);
        StubServer.idleUntil(() -> index(345, 0, reading) != null);
        StubServer.idleUntil(() -> ShadowToast.showedToast("Index actualizat."));
    }

    // A refused index whose reconfirmation is closed with Back: the next index is validated again.
    @Test
    public void aReconfirmationClosedWithBackIsNotCarriedToTheNextIndex() {
        ServiceActivity service = service(menu("ion.pop", "sofer123", "B-02-XYZ"));
        double hours = locations(service).results.get(0).timpFunctionare;
        String lower = String.format(Locale.US, "%.1f", Math.round((hours - 100) * 10) / 10.0);
        type(service, R.id.txtIndexOdometru, lower);
        service.findViewById(R.id.btnAddIndexTimpFunctionare).performClick();
        AlertDialog confirm = dialog();
        yes(confirm);
        AlertDialog reconfirm = nextDialog(confirm);
        assertEquals("Reconfirm", shadowOf(reconfirm).getTitle().toString());
        // cancel() is what Back does to a dialog; the next tap is made only once this one is gone.
        reconfirm.cancel();
        StubServer.idleUntil(() -> !reconfirm.isShowing());

        // A second tap with the same text must start again at Confirm and reach Reconfirm. An
        // earlier answer that was cancelled must not let the low index through unasked.
        service.findViewById(R.id.btnAddIndexTimpFunctionare).performClick();
        AlertDialog again = nextDialog(reconfirm);
        assertEquals("Confirm", shadowOf(again).getTitle().toString());
        yes(again);
        assertEquals("Reconfirm", shadowOf(nextDialog(again)).getTitle().toString());
    }

    /** Taps the menu's Service tile and opens the screen with the intent it sends. */
    private static ServiceActivity service(MenuActivity menu) {
        // The tile's click is taken from the menu's queue of started intents, skipping any others,
        // and setup() runs the screen through create, start and resume.
        menu.findViewById(R.id.txt_6).performClick();
        return Robolectric.buildActivity(ServiceActivity.class, started(menu, ServiceActivity.class)).setup().get();
    }
}
