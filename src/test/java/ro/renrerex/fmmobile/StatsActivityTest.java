/*
 * Robolectric tests of the stop screen reached three ways: a route row's status button, a route
 * map marker's info window, and a geocoding search row. They drive its status change, its order
 * lines, its signature and PDF, and a client's coordinates. setUp logs a driver into the stub
 * server, grants location and camera, and clears the status filter. Each test builds its intent
 * through the real screen that starts StatsActivity, then opens it with open(), which keeps the
 * controller for later pause and resume. The test then drives views through clickText, swipeMenu,
 * scan and fix, and calls settle() to wait out progress dialogs. Finally it reads the shared Store
 * under Store.LOCK; tests that change seeded records put them back.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.zxing.client.android.CaptureActivity;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fleetserver.Store;
import ro.renrerex.fmmobile.models.Articol;
import ro.renrerex.fmmobile.models.Sarcina;
import ro.renrerex.fmmobile.models.TipArticol;

/**
 * StatsActivity as the route row, the route map and the geocoding screen open it: a stop's status,
 * its order lines and its signed PDF, and a client's coordinates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")   // a phone's screen: room for the order lines under the map
public class StatsActivityTest {
    /**
     * The Robolectric application, used for permissions, system services, intents and colours.
     */
    private Application _app;
    /**
     * Set by open(); kept so a test can pause and resume the same screen, as after returning from
     * SignActivity.
     */
    private ActivityController<StatsActivity> _controller;

    @Before
    public void setUp() {
        // Login comes first: showAllStops reads the status filter the login sets.
        StubServer.logInDriver();
        _app = RuntimeEnvironment.getApplication();
        // Granted up front so the screen's location updates and the scanner can start without a
        // permission prompt.
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        showAllStops(_app);
    }

    // A stop's status from its route row, with the position and its address.
    @Test
    public void changesAStopsStatusFromTheRouteRow() {
        StatsActivity stats = open(fromRouteRow(9006, null));
        // A GPS position near the stop; the address view fills only after it arrives, hence the
        // wait below.
        fix(44.42625, 26.01505);
        TextView address = stats.findViewById(R.id.addressLocation);
        StubServer.idleUntil(() -> address.getText().length() > 0);
        assertEquals("Bd. Timisoara 26, Bucuresti", address.getText().toString());

        // statusButton builds the status list's rows and returns the one showing "Livrat".
        statusButton(stats, "Livrat").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirm dialog's title is the ConfirmChangeStatus format with the chosen status put
        // in.
        assertEquals(String.format(Language.getString(stats, R.string.ConfirmChangeStatus), "Livrat"),
                ((TextView) dialog.findViewById(R.id.txtComplianceTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.txtComplianceObs)).setText(" Predat la rampa ");
        // The observation typed with spaces on both sides is stored trimmed, as checked below.
        dialog.findViewById(R.id.complianceOK).performClick();

        // nextStarted waits for the screen to start the route again, so the save has been sent by
        // then.
        Intent back = nextStarted(stats);
        assertEquals(RouteActivity.class.getName(), back.getComponent().getClassName());
        // The route is reopened at this stop and, below, on today's date, since no dateCrt was
        // passed in.
        assertEquals(9006L, back.getLongExtra("punctDeAtinsIdSelectat", 0));
        assertEquals(LocalDate.now().toString(), back.getStringExtra("dateCrt"));
        assertTrue(stats.isFinishing());
        // The stop's stored status becomes 4.
        assertEquals(4, Store.find("sarcini", "punctDeAtinsID", 9006).get("statusPunctDeAtinsID").getAsInt());
        // The newest history record for the stop carries the typed note, the shown address and the
        // GPS coordinates.
        JsonObject sent = lastStatusChange(9006);
        assertEquals("Predat la rampa", Store.str(sent, "observatii"));
        assertEquals("Bd. Timisoara 26, Bucuresti", Store.str(sent, "adresa"));
        assertEquals(44.42625, sent.get("latitudine").getAsDouble(), 1e-6);
        assertEquals(26.01505, sent.get("longitudine").getAsDouble(), 1e-6);

        // Builds the route from the same intent the screen sent back, to see the change there.
        RouteActivity route = Robolectric.buildActivity(RouteActivity.class, back).setup().get();
        ListView list = route.findViewById(R.id.list_routes);
        StubServer.idleUntil(() -> position(list, 9006) >= 0);
        View row = list.getAdapter().getView(position(list, 9006), null, list);
        // The row's status button text begins with the new status name.
        assertTrue(((Button) row.findViewById(R.id.btnStatus)).getText().toString().startsWith("Livrat"));
    }

    // From the route map: back on the map.
    @Test
    public void aStatusChangedFromTheRouteMapGoesBackToTheMap() {
        // The map path sets "fromActivity" to 1, which is what sends the screen back to the map
        // below.
        StatsActivity stats = open(fromRouteMap(9005));
        statusButton(stats, "Sosit").performClick();
        // Confirmed with no note typed.
        ShadowDialog.getLatestDialog().findViewById(R.id.complianceOK).performClick();

        Intent back = nextStarted(stats);
        assertEquals(RouteMapActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(9005L, back.getLongExtra("punctDeAtinsIdSelectat", 0));
        // "Sosit" stores 3 as the stop's status.
        assertEquals(3, Store.find("sarcini", "punctDeAtinsID", 9005).get("statusPunctDeAtinsID").getAsInt());
    }

    // The order lines of a stop with a document: add, edit, delete, scan, save all.
    @Test
    public void editsTheOrderLinesOfAStop() {
        StatsActivity stats = open(fromRouteRow(9005, null));
        ListView list = stats.findViewById(R.id.listArticles);
        // The stop has a document, shown on the title button.
        assertEquals("Factura FDM 1004", ((Button) stats.findViewById(R.id.btnDocumentTitle)).getText().toString());
        // lines() unwraps any header adapter, so this counts order lines only.
        int before = lines(list).getCount();
        assertTrue(rowOf(list, "6420000000021") >= 0);

        // add a line of "Palet EUR"
        clickText(stats, R.string.Add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner types = dialog.findViewById(R.id.spinArticleTypes);
        // typePosition finds the type by name in the spinner.
        types.setSelection(typePosition(types, "Palet EUR"));
        // Lets the spinner's selection callback run before the fields are filled in.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.txtArtEAN)).setText("PAL0009");
        ((EditText) dialog.findViewById(R.id.txtArtLiv)).setText("2");
        ((EditText) dialog.findViewById(R.id.txtArtRid)).setText("1");
        dialog.findViewById(R.id.dialogOK).performClick();
        // Waits until the save's progress dialog has closed, so the Store is up to date.
        settle();
        assertEquals(Language.getString(stats, R.string.MsgDocumentSaved), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, lines(list).getCount());
        JsonObject added = storedLine(7004, "PAL0009");
        assertEquals("Palet EUR", Store.str(added, "denumireArticol"));
        assertEquals(1, added.get("tipLinie").getAsInt());
        // A new line is numbered after the existing ones: with before lines it gets order before +
        // 1.
        assertEquals(before + 1, added.get("ordin").getAsInt());
        assertEquals(2.0, added.get("cantitateLivrata").getAsDouble(), 0);

        // edit it: 5 delivered
        swipeMenu(list, rowOf(list, "PAL0009")).getChildAt(0).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("PAL0009", ((EditText) dialog.findViewById(R.id.txtArtEAN)).getText().toString());
        ((EditText) dialog.findViewById(R.id.txtArtLiv)).setText("5");
        dialog.findViewById(R.id.dialogOK).performClick();
        settle();
        // The edit replaces the delivered quantity, 2 becoming 5, rather than adding to it.
        assertEquals(5.0, storedLine(7004, "PAL0009").get("cantitateLivrata").getAsDouble(), 0);
        assertEquals("5", ((TextView) rowView(list, rowOf(list, "PAL0009")).findViewById(R.id.lblArtLiv)).getText().toString());

        // delete it
        swipeMenu(list, rowOf(list, "PAL0009")).getChildAt(1).performClick();
        // Deleting asks first; only the positive button removes the line.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(storedLine(7004, "PAL0009"));
        assertEquals(before, lines(list).getCount());

        // scan: the bread's EAN adds one delivered to its line, a new water EAN adds a line with one delivered
        double bread = storedLine(7004, "6420000000021").get("cantitateLivrata").getAsDouble();
        scan(stats, "6420000000021");
        scan(stats, "5941000000999");
        assertEquals(before + 1, lines(list).getCount());
        // Formatted with 0 decimals, as the row shows quantities.
        assertEquals(Utils.doubleToString(bread + 1, 0),
                ((TextView) rowView(list, rowOf(list, "6420000000021")).findViewById(R.id.lblArtLiv)).getText().toString());
        // The unknown EAN took its name from the article type whose mask it matches.
        assertEquals("Apa plata 2L", ((TextView) rowView(list, rowOf(list, "5941000000999")).findViewById(R.id.lblArtDes)).getText().toString());
        assertNull("a scan stays on the phone until saved", storedLine(7004, "5941000000999"));

        // save all
        clickText(stats, R.string.Save);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(bread + 1, storedLine(7004, "6420000000021").get("cantitateLivrata").getAsDouble(), 0);
        assertEquals(1.0, storedLine(7004, "5941000000999").get("cantitateLivrata").getAsDouble(), 0);
        // A line made by scanning stores delivered 1 and picked up 0.
        assertEquals(0.0, storedLine(7004, "5941000000999").get("cantitateRidicata").getAsDouble(), 0);
        assertEquals(before + 1, lines(list).getCount());
    }

    // Sign the document (SignActivity), the stop shows it signed, open the PDF, delete the signature.
    @Test
    public void signsTheDocumentOpensThePdfAndDeletesTheSignature() throws Exception {
        StatsActivity stats = open(fromRouteRow(9003, null));
        Button sign = stats.findViewById(R.id.btnDocumentSign);
        // An unsigned document's sign button uses colorTextMenu.
        assertEquals(color(R.color.colorTextMenu), sign.getCurrentTextColor());

        sign.performClick();
        Intent signIntent = nextStarted(stats);
        assertEquals(SignActivity.class.getName(), signIntent.getComponent().getClassName());
        SignActivity signActivity = Robolectric.buildActivity(SignActivity.class, signIntent).setup().get();
        // Draws a signature on the pad so Save has something to store.
        SignActivityTest.draw(signActivity);
        ((EditText) signActivity.findViewById(R.id.editName)).setText("Dan Ionescu");
        clickText(signActivity, R.string.Save);
        // SignActivity finishes only after its save has gone through.
        StubServer.idleUntil(signActivity::isFinishing);
        // The signature is stored under the stop's order id.
        JsonObject stored = Store.find("semnaturi", "comandaId", 7002);
        assertEquals("Dan Ionescu", Store.str(stored, "semnatar"));

        // Pausing and resuming makes the screen read the signature state again, as it would when
        // SignActivity closes.
        _controller.pause().resume();   // back from SignActivity
        settle();
        // A signed document's sign button turns colorTextButtonOn.
        assertEquals(color(R.color.colorTextButtonOn), sign.getCurrentTextColor());

        stats.findViewById(R.id.btnDocumentTitle).performClick();
        Intent view = nextStarted(stats);
        // The title now opens the PDF through a content URI with read permission granted to the
        // viewer.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("ro.renrerex.fmmobile.provider", view.getData().getAuthority());
        // The file name holds the order id followed by digits.
        assertTrue(view.getData().getLastPathSegment().matches("sign7002_\\d+\\.pdf"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // ISO-8859-1 maps every byte to one char, so the binary PDF can be searched as text
        // without decoding errors.
        String pdf = new String(java.nio.file.Files.readAllBytes(new java.io.File(stats.getExternalFilesDir("Semnaturi"),
                view.getData().getLastPathSegment()).toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.contains("Dan Ionescu"));
        assertTrue("names the stored picture", pdf.contains("semnaturi/7002/"));
        assertTrue(pdf.trim().endsWith("%%EOF"));

        // delete: "No" deletes without signing again
        sign.performClick();
        // On a signed document the sign button asks about signing again; the negative button
        // deletes only.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertNull(Store.find("semnaturi", "comandaId", 7002));
        assertEquals(color(R.color.colorTextMenu), sign.getCurrentTextColor());
        // No sign screen was started after that delete.
        assertNull(shadowOf(stats).getNextStartedActivity());
    }

    // A client's coordinates from the geocoding screen, saved from the current position, then refreshed.
    @Test
    public void savesAClientsCoordinatesFromTheCurrentPosition() {
        StatsActivity stats = open(fromGeocoding("Popesti"));
        Button save = stats.findViewById(R.id.btnClientSave);
        // Opened for a client, the screen shows its save button and hides the status list.
        assertEquals(View.VISIBLE, save.getVisibility());
        assertEquals(View.INVISIBLE, stats.findViewById(R.id.listStats).getVisibility());
        GoogleMap map = map(stats);
        // Before any GPS position arrives, no marker carries the client's title.
        assertEquals("no position yet: only my location", 0, markersTitled(map, "Magazin Mixt Popesti").size());

        // The current position that the save below stores as the client's coordinates.
        fix(44.38002, 26.16598);
        TextView found = stats.findViewById(R.id.addressLocation);
        // Waits until the address view has filled before saving.
        StubServer.idleUntil(() -> found.getText().length() > 0);
        save.performClick();
        settle();
        assertEquals(Language.getString(stats, R.string.MsgCoordinatesSaved), ShadowToast.getTextOfLatestToast());
        JsonObject client = Store.find("clienti", "clientId", 504);
        assertEquals(44.38002, client.get("latitudine").getAsDouble(), 1e-6);
        assertEquals(26.16598, client.get("longitudine").getAsDouble(), 1e-6);
        // Saving puts exactly one marker for the client on the map.
        assertEquals(1, markersTitled(map, "Magazin Mixt Popesti").size());

        // The seeded address is kept so the record can be restored once the refresh has read the
        // changed one.
        String address = Store.str(client, "adresaLivrare");
        client.addProperty("adresaLivrare", "Str. Libertatii 5A, Popesti-Leordeni");   // changed on the server
        clickText(stats, R.string.refresh);
        settle();
        // Restored before the asserts, so a failing check still leaves the Store as seeded.
        client.addProperty("adresaLivrare", address);
        assertEquals("Str. Libertatii 5A, Popesti-Leordeni",
                ((TextView) stats.findViewById(R.id.addressClient)).getText().toString());
        // After the refresh the marker still sits at the saved latitude.
        assertEquals(44.38002, markersTitled(map, "Magazin Mixt Popesti").get(0).getPosition().latitude, 1e-6);
    }

    // An edited line takes the chosen type's id and unit, as a new line does.
    @Test
    public void anEditedLineTakesTheChosenType() {
        // A copy of the seeded line, taken before the screen edits it, so it can be put back
        // afterwards.
        JsonObject was = storedLine(7001, "PAL0001").deepCopy();
        StatsActivity stats = open(fromRouteRow(9002, null));
        ListView list = stats.findViewById(R.id.listArticles);
        // Opens the edit dialog of the seeded "PAL0001" line.
        swipeMenu(list, rowOf(list, "PAL0001")).getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner types = dialog.findViewById(R.id.spinArticleTypes);
        types.setSelection(typePosition(types, "Apa plata 2L"));
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.dialogOK).performClick();
        settle();
        // stored is the live Store record; line is a copy taken before the restore below
        // overwrites it.
        JsonObject stored = storedLine(7001, "PAL0001"), line = stored.deepCopy();
        synchronized (Store.LOCK) {   // put back
            // Writes each original field back into the live record, under the lock as Store
            // requires.
            was.entrySet().forEach(e -> stored.add(e.getKey(), e.getValue()));
        }
        assertEquals("Apa plata 2L", Store.str(line, "denumireArticol"));
        // Id 1 and unit "bax" come from the chosen type, replacing the line's old ones.
        assertEquals(1, line.get("tipArticolId").getAsInt());
        assertEquals("bax", Store.str(line, "um"));
    }

    // Scanning a new code twice counts both in the delivered quantity of its one line.
    @Test
    public void aNewCodeScannedTwiceCountsTwoDelivered() {
        StatsActivity stats = open(fromRouteRow(9002, null));
        ListView list = stats.findViewById(R.id.listArticles);
        int before = lines(list).getCount();
        scan(stats, "6420000000099");
        scan(stats, "6420000000099");
        // The second scan finds the line the first one made and adds to it, so only one line is
        // added.
        assertEquals(before + 1, lines(list).getCount());
        View row = rowView(list, rowOf(list, "6420000000099"));
        // Two scans, two delivered and none picked up.
        assertEquals("2", ((TextView) row.findViewById(R.id.lblArtLiv)).getText().toString());
        assertEquals("0", ((TextView) row.findViewById(R.id.lblArtRid)).getText().toString());
    }

    // A signed document's lines can't be changed: add, edit, delete and scan are refused.
    @Test
    public void aSignedDocumentRefusesChanges() {
        // Yesterday's route, whose stop 8901 already has a signed document.
        StatsActivity stats = open(fromRouteRow(8901, LocalDate.now().minusDays(1).toString()));
        ListView list = stats.findViewById(R.id.listArticles);
        String signed = Language.getString(stats, R.string.MsgDocumentSemnat);
        // The sign button shows the signed colour from the start.
        assertEquals(color(R.color.colorTextButtonOn), ((Button) stats.findViewById(R.id.btnDocumentSign)).getCurrentTextColor());

        clickText(stats, R.string.Add);
        assertEquals(signed, ShadowToast.getTextOfLatestToast());
        // Cleared between actions, so each refusal must show its own toast.
        ShadowToast.reset();
        swipeMenu(list, 0).getChildAt(0).performClick();
        assertEquals(signed, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        swipeMenu(list, 0).getChildAt(1).performClick();
        assertEquals(signed, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        clickText(stats, R.string.Scan);
        assertEquals(signed, ShadowToast.getTextOfLatestToast());
        // Scan was refused before starting the capture screen.
        assertNull(shadowOf(stats).getNextStartedActivityForResult());
        // The stored quantity is still 6.
        assertEquals(6.0, storedLine(6901, "5941000000017").get("cantitateLivrata").getAsDouble(), 0);
    }

    // A line needs a type; a scanned code that matches no type's mask is ignored.
    @Test
    public void aLineNeedsATypeAndAnUnknownCodeIsIgnored() {
        StatsActivity stats = open(fromRouteRow(9002, null));
        ListView list = stats.findViewById(R.id.listArticles);
        int before = lines(list).getCount();

        // The add dialog is confirmed with a quantity but no type chosen.
        clickText(stats, R.string.Add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtArtLiv)).setText("3");
        dialog.findViewById(R.id.dialogOK).performClick();
        assertEquals(Language.getString(stats, R.string.select), ShadowToast.getTextOfLatestToast());
        // The dialog stays open after the refusal, so it is cancelled by hand.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialogCancel).performClick();

        // A code that matches no type's mask.
        scan(stats, "4000000000006");
        assertEquals(before, lines(list).getCount());
        // Neither the list nor the Store gained a line for order 7001.
        assertEquals(before, Store.where("articole", a -> Store.is(a, "comandaId", 7001)).size());
    }

    // Re-signing: "Yes" deletes the signature and opens SignActivity again.
    @Test
    public void resigningDeletesTheSignatureAndOpensTheSignScreen() {
        // An existing signature for order 7101, inserted under the lock before the screen opens.
        JsonObject old = new JsonObject();
        old.addProperty("comandaId", 7101);
        old.addProperty("semnatar", "Vechi");
        synchronized (Store.LOCK) {
            Store.insert("semnaturi", "id", old);
        }
        // Tomorrow's route, which holds stop 9101.
        StatsActivity stats = open(fromRouteRow(9101, LocalDate.now().plusDays(1).toString()));
        stats.findViewById(R.id.btnDocumentSign).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Language.getString(stats, R.string.ConfirmResemnare), shadowOf(confirm).getMessage().toString());
        // The positive answer deletes the signature and starts SignActivity.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent signIntent = nextStarted(stats);
        assertEquals(SignActivity.class.getName(), signIntent.getComponent().getClassName());
        // The stop travels to the sign screen as a serialized Sarcina extra.
        assertEquals(9101L, ((Sarcina) signIntent.getSerializableExtra("sarcina")).punctDeAtinsID);
        assertNull(Store.find("semnaturi", "comandaId", 7101));
    }

    // --- the user's part ---

    /** The driver has turned the route's status filter off (login turns it on for "Neatins"). */
    static void showAllStops(Application app) {
        FMPreferences preferences = new FMPreferences(app);
        // Toggles only the statuses whose filter is on, so every status ends up off.
        for (ro.renrerex.fmmobile.models.Status s : preferences.get_StatusRS().results)
            if (preferences.get_filter_status(s.id))
                preferences.change_filter_status(s.id);
        // Empties the queue of activities the login started, so later getNextStartedActivity calls
        // see only the test's starts.
        while (shadowOf(app).getNextStartedActivity() != null)
            ;   // the menu the login opened
    }

    /** Opens the day's route (dateCrt null: today) and taps the stop's status button. */
    private Intent fromRouteRow(long stopId, String dateCrt) {
        Intent i = new Intent(_app, RouteActivity.class);
        // Without the extra the route shows today.
        if (dateCrt != null)
            i.putExtra("dateCrt", dateCrt);
        RouteActivity route = Robolectric.buildActivity(RouteActivity.class, i).setup().get();
        ListView list = route.findViewById(R.id.list_routes);
        // The adapter fills after the server replies; position returns -1 until the stop is
        // listed.
        StubServer.idleUntil(() -> position(list, stopId) >= 0);
        // Builds the row off-screen from the adapter; its status button works without the row
        // being scrolled into view.
        View row = list.getAdapter().getView(position(list, stopId), null, list);
        row.findViewById(R.id.btnStatus).performClick();
        Intent stats = shadowOf(route).getNextStartedActivity();
        assertEquals(StatsActivity.class.getName(), stats.getComponent().getClassName());
        return stats;
    }

    /** Opens the route map and taps the stop's marker info window. */
    private Intent fromRouteMap(long stopId) {
        RouteMapActivity routeMap = Robolectric.buildActivity(RouteMapActivity.class, new Intent(_app, RouteMapActivity.class)).setup().get();
        GoogleMap map = map(routeMap);
        StubServer.idleUntil(() -> marker(map, stopId) != null);
        // Calls the map's info window listener directly with the stop's marker, as a tap on it
        // would.
        map.getOnInfoWindowClickListener().onInfoWindowClick(marker(map, stopId));
        Intent stats = shadowOf(routeMap).getNextStartedActivity();
        assertEquals(StatsActivity.class.getName(), stats.getComponent().getClassName());
        assertEquals(1, stats.getIntExtra("fromActivity", 0));
        return stats;
    }

    /** Searches the geocoding screen for the client and swipes its row to "save coordinates". */
    private Intent fromGeocoding(String search) {
        GeocodingActivity geo = Robolectric.buildActivity(GeocodingActivity.class, new Intent(_app, GeocodingActivity.class)).setup().get();
        // The search action is found by its content description, not its text.
        clickDescribed(geo, R.string.Search);
        ((android.widget.SearchView) geo.findViewById(R.id.searchViewClients)).setQuery(search, true);
        ListView list = geo.findViewById(R.id.listClients);
        StubServer.idleUntil(() -> lines(list).getCount() > 0);
        // Swipes the first result row and taps its first menu button.
        swipeMenu(list, 0).getChildAt(0).performClick();
        Intent stats = shadowOf(geo).getNextStartedActivity();
        assertEquals(StatsActivity.class.getName(), stats.getComponent().getClassName());
        return stats;
    }

    private StatsActivity open(Intent intent) {
        _controller = Robolectric.buildActivity(StatsActivity.class, intent).setup();
        // Waits for the screen's first loads before any test reads it.
        settle();
        // Empties the queue of activities started for a result, so scan() reads only its own
        // request.
        while (shadowOf(_controller.get()).getNextStartedActivityForResult() != null)
            ;   // the route's start of this screen
        return _controller.get();
    }

    /** A GPS fix on the device, a few seconds after the previous one. */
    private void fix(double lat, double lon) {
        // Advances the looper clock 3 s first, so each simulated position is later than the
        // previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // A 5 m accuracy; time and elapsed time are read after the clock advance above.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) _app.getSystemService(LocationManager.class)).simulateLocation(l);
        // Lets the location listeners run before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void scan(StatsActivity stats, String code) {
        clickText(stats, R.string.Scan);
        ShadowActivity.IntentForResult request = shadowOf(stats).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        // The capture screen is asked for with request code 9003.
        assertEquals(9003, request.requestCode);
        // Returns the scanned code in the "last result" extra, with result code 0.
        shadowOf(stats).receiveResult(request.intent, 0, new Intent().putExtra("last result", code));
        // Lets the result handling run before the caller reads the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Swipes the list's row (adapter position, headers not counted) to the left; the menu's buttons. */
    static ViewGroup swipeMenu(ListView list, int position) {
        // Header rows come before adapter rows in the ListView, so their count is added to reach
        // the wanted row.
        list.setSelection(position + list.getHeaderViewsCount());   // scrolled into view
        shadowOf(Looper.getMainLooper()).idle();
        // A ListView only has children for the rows on screen, so the first visible position is
        // subtracted to find the child.
        View row = list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " is not shown", row);
        // Starts 10 px inside the right edge at the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 150, y, 0));
        // Down, move 150 px left, up 300 px left, within 100 ms: the gesture that opens the row's
        // swipe menu.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 300, y, 0));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        // The popup's content view, whose children are the menu buttons in order.
        return (ViewGroup) menu.getContentView();
    }

    private static void clickText(android.app.Activity activity, int textId) {
        String text = activity.getString(textId);
        // Searches the whole window, so a button inside the action bar or a dialog's own window is
        // found only if it is in this decor view.
        View button = findText(activity.getWindow().getDecorView(), text);
        assertNotNull(text, button);
        button.performClick();
        // Lets the click's posted work run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickDescribed(android.app.Activity activity, int descriptionId) {
        String description = activity.getString(descriptionId);
        for (View v : all(activity.getWindow().getDecorView()))
            if (v.getContentDescription() != null && description.contentEquals(v.getContentDescription())) {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        // No view in the window carries that description.
        throw new AssertionError("no view described " + description);
    }

    /** Waits until the app's tasks are done (their progress dialogs closed). */
    static void settle() {
        // Runs the clicks' posted work first, so a task a click starts has shown its progress
        // dialog before the wait below checks.
        shadowOf(Looper.getMainLooper()).idle();   // clicks on dialog buttons arrive through the looper
        StubServer.idleUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof ProgressDialog && d.isShowing())
                    return false;
            return true;
        });
    }

    private static Intent nextStarted(android.app.Activity activity) {
        // Peeks so the wait does not take the intent off the queue; getNextStartedActivity below
        // takes it.
        StubServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private Button statusButton(StatsActivity stats, String text) {
        ListView list = stats.findViewById(R.id.listStats);
        // The status rows arrive from the server; the wait ends once the adapter has any.
        StubServer.idleUntil(() -> list.getAdapter().getCount() > 0);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            // Each row is built fresh from the adapter, and findText only matches visible views in
            // it.
            View found = findText(list.getAdapter().getView(row, null, list), text);
            if (found != null)
                return (Button) found;
        }
        // No row shows that status.
        throw new AssertionError("no status " + text);
    }

    private static ListAdapter lines(ListView list) {
        ListAdapter a = list.getAdapter();
        // A ListView with headers or footers wraps its adapter; unwrapping it makes positions and
        // counts cover the order lines only.
        return a instanceof android.widget.HeaderViewListAdapter ? ((android.widget.HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static int rowOf(ListView list, String ean) {
        for (int i = 0; i < lines(list).getCount(); i++)
            if (ean.equals(((Articol) lines(list).getItem(i)).codEAN))
                return i;
        // -1 when no line has this EAN.
        return -1;
    }

    private static View rowView(ListView list, int position) {
        return lines(list).getView(position, null, list);
    }

    private static int typePosition(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (name.equals(((TipArticol) spinner.getItemAtPosition(i)).denumire))
                return i;
        // The spinner lists no type by that name.
        throw new AssertionError("no type " + name);
    }

    private static JsonObject storedLine(long comandaId, String ean) {
        synchronized (Store.LOCK) {
            List<JsonObject> l = Store.where("articole", a -> Store.is(a, "comandaId", comandaId) && Store.is(a, "codEAN", ean));
            // The first stored line of the order with this EAN, or null when there is none.
            return l.isEmpty() ? null : l.get(0);
        }
    }

    private static JsonObject lastStatusChange(long stopId) {
        synchronized (Store.LOCK) {
            List<JsonObject> l = Store.where("istoricStatusuri", h -> Store.is(h, "punctDeAtinsID", stopId));
            // The newest record for the stop is last; with no record at all, get(-1) throws.
            return l.get(l.size() - 1);
        }
    }

    private static int position(ListView list, long stopId) {
        ListAdapter a = list.getAdapter();
        // Tolerates a null adapter and skips items that are not Sarcina, so it can be polled
        // before the list has loaded.
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (a.getItem(i) instanceof Sarcina && ((Sarcina) a.getItem(i)).punctDeAtinsID == stopId)
                return i;
        return -1;
    }

    static GoogleMap map(FragmentActivity activity) {
        // An array so the map callback's lambda can set the result.
        GoogleMap[] map = new GoogleMap[1];
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof SupportMapFragment)
                ((SupportMapFragment) f).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers its callback through the looper, so it is idled before the map is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails if the activity holds no SupportMapFragment.
        assertNotNull(map[0]);
        return map[0];
    }

    private static Marker marker(GoogleMap map, long stopId) {
        for (Marker m : map.getMarkers())
            if (m.getTag() instanceof Sarcina && ((Sarcina) m.getTag()).punctDeAtinsID == stopId)
                return m;
        return null;
    }

    private static List<Marker> markersTitled(GoogleMap map, String title) {
        List<Marker> out = new java.util.ArrayList<>();
        for (Marker m : map.getMarkers())
            if (title.equals(m.getTitle()))
                out.add(m);
        return out;
    }

    private int color(int id) {
        // Resolves the colour from the app's resources, for comparison with a button's current
        // text colour.
        return _app.getResources().getColor(id);
    }

    /** The first visible view showing this text. */
    static View findText(View root, String text) {
        for (View v : all(root))
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE && text.equals(((TextView) v).getText().toString()))
                return v;
        return null;
    }

    /** The view and its visible descendants, breadth first. */
    static List<View> all(View root) {
        List<View> out = new java.util.ArrayList<>();
        out.add(root);
        // Walks the list while appending to it, which gives breadth-first order without a separate
        // queue.
        for (int i = 0; i < out.size(); i++)
            if (out.get(i) instanceof ViewGroup && out.get(i).getVisibility() == View.VISIBLE)
                for (int c = 0; c < ((ViewGroup) out.get(i)).getChildCount(); c++)
                    out.add(((ViewGroup) out.get(i)).getChildAt(c));
        return out;
    }
}
