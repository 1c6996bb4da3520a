/*
 * Robolectric tests of the profile screen, opened from the menu's "more" popup. They use
 * SettingsActivityTest's helpers to log in, open screens, type, and answer dialogs. The tests
 * check the fields filled from stored settings, the driver and GPS blocks, and the last reported
 * position. They then cover the odometer declaration: a reading scanned by CaptureActivity or
 * typed by hand is confirmed in a dialog, and a reading below the last index needs a second
 * confirmation. An accepted reading is found with index(...) on the stub server and shown in
 * posMileage. The camera permission is requested before the scanner starts.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.renrerex.fmmobile.SettingsActivityTest.dialog;
import static ro.renrerex.fmmobile.SettingsActivityTest.duty;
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
import android.content.pm.PackageManager;
import android.view.View;

import com.google.zxing.client.android.CaptureActivity;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ro.renrerex.fmmobile.models.Localizare;

/** ProfileActivity as the menu's "more" popup opens it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Before
    public void setUp() {
        // Every test logs in through the stub server, so it is started before each one.
        StubServer.start();
    }

    // The stored settings, the driver and GPS blocks, the last position; a reading by the
    // scanner, with the screens in Romanian.
    @Test
    public void showsTheProfileAndDeclaresAScannedReading() {
        MenuActivity menu = menu("ion.pop", "sofer123", "B-01-ABC");
        // The driver goes on duty here and back off duty at the end of the test.
        duty(menu, true);
        // Switching to Romanian makes yes/no fields read "Da" and numbers use a decimal comma.
        open(menu, R.id.actionSettings, SettingsActivity.class).onclickRomanian(null);
        ProfileActivity profile = open(menu, R.id.actionProfile, ProfileActivity.class);
        // The mileage field is the one the test waits on before reading the position block.
        StubServer.idleUntil(() -> !text(profile, R.id.posMileage).isEmpty());

        assertEquals("ion.pop", text(profile, R.id.proUsername));
        assertEquals("Sofer", text(profile, R.id.proRole));
        assertEquals("B-01-ABC", text(profile, R.id.proVehicle));
        assertEquals("V345", text(profile, R.id.proCode));
        assertEquals("Transport Demo SRL", text(profile, R.id.proCompany));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.lay_driver_profile).getVisibility());
        assertEquals("Pop Ion", text(profile, R.id.proDriver));
        assertEquals("00A1B2C3", text(profile, R.id.proRFIDCode));
        assertEquals("Da", text(profile, R.id.proOnline));
        assertEquals("Da", text(profile, R.id.proOdoMandatory));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.lay_config_gps_profile).getVisibility());
        assertEquals("30000", text(profile, R.id.posInterval));
        assertEquals("medium", text(profile, R.id.posAccuracy));
        assertEquals("Da", text(profile, R.id.posStatusTracking));
        // The first loaded location is the one whose fields the screen shows.
        Localizare last = locations(profile).results.get(0);
        assertEquals(last.status, text(profile, R.id.posStatus));
        assertEquals(last.adresa, text(profile, R.id.posPosition));
        assertEquals(last.viteza + " km/h", text(profile, R.id.posSpeed));
        // One decimal in the Romanian locale, so 1234.56 is shown as "1234,6".
        assertEquals(String.format(new Locale("ro"), "%1$.1f", last.odometru), text(profile, R.id.posMileage));

        profile.onClickCamera(null);
        Intent scan = started(profile, CaptureActivity.class);
        // The last odometer value is passed to the scanner as the OldOdometerValue extra.
        assertEquals(last.odometru, scan.getDoubleExtra("OldOdometerValue", 0), 0.001);
        // Half a unit above the last index, rounded to one decimal: 1234.56 gives round(12350.6) /
        // 10 = 1235.1.
        double reading = Math.round((last.odometru + 0.5) * 10) / 10.0;
        // The scan comes back under the "last result" extra, written with a dot (Locale.US), with
        // result code 0.
        shadowOf(profile).receiveResult(scan, 0, new Intent().putExtra("last result", String.format(Locale.US, "%.1f", reading)));
        AlertDialog confirm = dialog();
        // The confirmation repeats the reading in Romanian format, with a comma.
        assertEquals(String.format(new Locale("ro"), "Sigur noul index este %1$.1f?", reading), shadowOf(confirm).getMessage().toString());
        yes(confirm);
        // index(...) returns non-null once the stub server holds this reading for 345, and the
        // screen must also show it.
        StubServer.idleUntil(() -> index(345, 0, reading) != null
                && text(profile, R.id.posMileage).equals(String.format(new Locale("ro"), "%1$.1f", reading)));
        duty(menu, false);
    }

    // The scanner needs the camera: it is asked for first; a refusal is explained, a grant opens
    // the scanner.
    @Test
    public void asksForTheCameraBeforeScanning() {
        ProfileActivity profile = open(menu("ion.pop", "sofer123", "B-02-XYZ"), R.id.actionProfile, ProfileActivity.class);
        profile.onClickCamera(null);
        ShadowActivity.PermissionsRequest request = shadowOf(profile).getLastRequestedPermission();
        // 219 is the screen's request code for the camera, and the callbacks below are fed the
        // same code.
        assertEquals(219, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        // On a denial the screen shows a dialog explaining why, instead of opening the scanner.
        profile.onRequestPermissionsResult(219, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(profile.getString(R.string.NoCameraPermission), shadowOf(dialog()).getMessage().toString());
        // On a grant, the same callback goes on to start the scanner.
        profile.onRequestPermissionsResult(219, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        started(profile, CaptureActivity.class);
    }

    // A reading typed by hand, below the last one: refused, then sent anyway.
    @Test
    public void declaresAReadingByHandAndSendsARefusedOneAnyway() {
        MenuActivity menu = menu("ion.pop", "sofer123", "B-02-XYZ");
        ProfileActivity profile = open(menu, R.id.actionProfile, ProfileActivity.class);
        StubServer.idleUntil(() -> !text(profile, R.id.posMileage).isEmpty());
        // This vehicle has no driver block, unlike B-01-ABC.
        assertEquals(View.GONE, profile.findViewById(R.id.lay_driver_profile).getVisibility());
        double current = locations(profile).getOdometru();
        // 100 below the current index, rounded to one decimal, so 5000.0 gives 4900.0.
        double lower = Math.round((current - 100) * 10) / 10.0;

        // The first tap turns the field into an editor prefilled with the current index, and the
        // second tap submits it.
        profile.findViewById(R.id.btnMileageEdit).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.txtMileageEdit).getVisibility());
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.posMileage).getVisibility());
        // The prefill uses a dot, because this test keeps the default English screens.
        assertEquals(String.format(Locale.US, "%.1f", current), text(profile, R.id.txtMileageEdit));
        type(profile, R.id.txtMileageEdit, String.format(Locale.US, "%.1f", lower));
        profile.findViewById(R.id.btnMileageEdit).performClick();
        AlertDialog confirm = dialog();
        assertEquals(String.format(Locale.US, "Are you sure the new index is %.1f?", lower), shadowOf(confirm).getMessage().toString());
        yes(confirm);

        // The reading is below the last declared index, so a reconfirmation dialog follows the
        // first one.
        AlertDialog reconfirm = nextDialog(confirm);
        assertEquals("Reconfirm", shadowOf(reconfirm).getTitle().toString());
        assertTrue(shadowOf(reconfirm).getMessage().toString().startsWith(
                String.format(Locale.US, "The index %.1f is below the last declared index (", lower)));
        // Confirming a second time sends the reading anyway, and index(346, 0, lower) then finds
        // it.
        yes(reconfirm);
        StubServer.idleUntil(() -> index(346, 0, lower) != null
                && text(profile, R.id.posMileage).equals(String.format(Locale.US, "%.1f", lower)));
    }

    // A refused reading whose reconfirmation is closed with Back: the next reading is validated again.
    @Test
    public void aReconfirmationClosedWithBackIsNotCarriedToTheNextReading() {
        ProfileActivity profile = open(menu("ion.pop", "sofer123", "B-02-XYZ"), R.id.actionProfile, ProfileActivity.class);
        StubServer.idleUntil(() -> !text(profile, R.id.posMileage).isEmpty());
        double lower = Math.round((locations(profile).getOdometru() - 100) * 10) / 10.0;
        profile.findViewById(R.id.btnMileageEdit).performClick();
        type(profile, R.id.txtMileageEdit, String.format(Locale.US, "%.1f", lower));
        profile.findViewById(R.id.btnMileageEdit).performClick();
        AlertDialog confirm = dialog();
        yes(confirm);
        AlertDialog reconfirm = nextDialog(confirm);
        assertEquals("Reconfirm", shadowOf(reconfirm).getTitle().toString());
        // cancel() closes the dialog as Back does, without answering it.
        reconfirm.cancel();

        // Two taps reopen the editor and submit the same lower reading again.
        profile.findViewById(R.id.btnMileageEdit).performClick();
        profile.findViewById(R.id.btnMileageEdit).performClick();
        AlertDialog again = nextDialog(reconfirm);
        yes(again);
        // The reconfirmation is asked again, so the earlier cancelled one did not carry over.
        assertEquals("Reconfirm", shadowOf(nextDialog(again)).getTitle().toString());
        // Nothing was stored for 346 with that reading.
        assertNull(index(346, 0, lower));
    }
}
