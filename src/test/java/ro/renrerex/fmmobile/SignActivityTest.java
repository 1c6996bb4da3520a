/*
 * Exercises SignActivity on a screen reached the way a user reaches it: route list, then the
 * stop's status button, then StatsActivity, then its sign button. setUp logs in and grants
 * location and camera. It makes all stops visible, deletes earlier signatures of order 7201, and
 * builds the sign screen into _sign. Tests draw on the pad with synthetic touch events, feed a
 * camera result and press Save. They then wait for the screen to finish and inspect the newest
 * signature record of that order. The fixed screen size sets the pad's size, from which both the
 * stroke coordinates and the expected image size are taken.
 */
package ro.renrerex.fmmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fleetserver.Store;
import ro.renrerex.fmmobile.models.Sarcina;
import ro.renrerex.fmmobile.ui.paint.DrawView;

/**
 * SignActivity as StatsActivity opens it for the stop of B-02-XYZ (order 7201): a drawn signature
 * and/or a photo, uploaded to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SignActivityTest {
    /**
     * Both row() and newest() filter on this order id.
     */
    private static final long ORDER = 7201;
    private SignActivity _sign;

    @Before
    public void setUp() {
        StubServer.logIn("ion.pop", "sofer123", "B-02-XYZ");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        StatsActivityTest.showAllStops(RuntimeEnvironment.getApplication());
        // With earlier signatures gone, newest() sees only records made during the current test,
        // and newestId() starts from 0.
        synchronized (Store.LOCK) {   // the order is not signed yet
            Store.list("semnaturi").asList().removeIf(s -> Store.is(s.getAsJsonObject(), "comandaId", ORDER));
        }
        _sign = Robolectric.buildActivity(SignActivity.class, signIntent()).setup().get();
    }

    // On the sign screen: a signature in red (after an undo) and a photo, both kept by the server.
    @Test
    public void uploadsTheSignatureAndThePhoto() throws Exception {
        // Both labels come from the stop's order data.
        assertEquals("Aviz AV 2201", text(R.id.docSignText));
        assertEquals("Brutaria Pipera", text(R.id.docClientText));
        DrawView pad = _sign.findViewById(R.id.draw_view);
        // Undo removes the single stroke, so the pad has nothing drawn.
        draw(_sign);
        _sign.findViewById(R.id.btn_undo).performClick();
        assertFalse(pad.hasDrawing());

        // The colour button opens a dialog of swatches; the swatch is found among all its views by
        // content description.
        _sign.findViewById(R.id.btn_color).performClick();
        View red = StatsActivityTest.all(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).stream()
                .filter(v -> "#F44336".contentEquals(String.valueOf(v.getContentDescription()))).findFirst().get();
        red.performClick();
        draw(_sign);
        takePhoto();
        assertEquals(View.VISIBLE, _sign.findViewById(R.id.image_view).getVisibility());
        ((TextView) _sign.findViewById(R.id.editName)).setText("Maria Dobre");

        // The id before saving lets the new record be told apart by a larger id.
        long before = newestId();
        save();
        StubServer.idleUntil(_sign::isFinishing);
        JsonObject s = newest();
        // With both a drawing and a photo given, both file paths are filled.
        assertTrue(s.get("id").getAsLong() > before);
        assertEquals("Maria Dobre", Store.str(s, "semnatar"));
        assertEquals("AV 2201", Store.str(s, "serieDocument"));
        assertNotNull(Store.str(s, "caleFisier"));
        assertNotNull(Store.str(s, "caleCaptura"));
        // The drawing is stored as base64; decoded with ImageIO, it must have the pad's own width
        // and height.
        BufferedImage signature = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(Store.str(s, "imagineSemnatura"))));
        assertEquals("the pad's picture", pad.getWidth(), signature.getWidth());
        assertEquals(pad.getHeight(), signature.getHeight());
    }

    // A photo alone goes to the signature upload as capt.png.
    @Test
    public void aPhotoAloneIsTheSignature() {
        // With only a photo, just the capture path is set and the drawing path stays null.
        takePhoto();
        save();
        StubServer.idleUntil(_sign::isFinishing);
        JsonObject s = newest();
        assertNotNull(Store.str(s, "caleCaptura"));
        assertNull(Store.str(s, "caleFisier"));
    }

    // The address is optional: without it the signature still uploads.
    @Test
    public void uploadsWithoutAnAddress() {
        // A copy of the intent without the address extra builds a fresh screen in place of _sign.
        Intent intent = new Intent(_sign.getIntent());
        intent.removeExtra(SignActivity.EXTRA_ADRESA);
        _sign = Robolectric.buildActivity(SignActivity.class, intent).setup().get();
        long before = newestId();
        draw(_sign);
        save();
        StubServer.idleUntil(_sign::isFinishing);
        assertTrue(newestId() > before);
    }

    // Nothing to save: a message, no upload.
    @Test
    public void savingNothingAsksForASignatureOrAPhoto() {
        // With neither a drawing nor a photo, Save shows a toast, the screen stays open and no
        // record is added.
        long before = newestId();
        save();
        assertEquals(Language.getString(_sign, R.string.SignOrCaptureRequired), ShadowToast.getTextOfLatestToast());
        assertFalse(_sign.isFinishing());
        assertEquals(before, newestId());
    }

    // Back with an unsaved signature asks first; "No" keeps the screen and the drawing.
    @Test
    public void backWithAnUnsavedSignatureAsksFirst() {
        draw(_sign);
        _sign.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        assertEquals(Language.getString(_sign, R.string.areYouSureWithoutSaving), shadowOf(confirm).getMessage().toString());
        assertFalse(_sign.isFinishing());
        // The negative answer keeps both the screen and the stroke.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(_sign.isFinishing());
        assertTrue(((DrawView) _sign.findViewById(R.id.draw_view)).hasDrawing());
    }

    // --- the user's part ---

    /** The intent StatsActivity sends when the stop's "sign" button is tapped. */
    private static Intent signIntent() {
        // RouteActivity is built without extras; the wait lasts until the list holds the order's
        // row.
        RouteActivity route = Robolectric.buildActivity(RouteActivity.class).setup().get();
        ListView list = route.findViewById(R.id.list_routes);
        StubServer.idleUntil(() -> row(list) >= 0);
        list.getAdapter().getView(row(list), null, list).findViewById(R.id.btnStatus).performClick();
        Intent statsIntent = shadowOf(route).getNextStartedActivity();
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class, statsIntent).setup().get();
        // settle lets the stats screen finish loading before its sign button is tapped.
        StatsActivityTest.settle();
        stats.findViewById(R.id.btnDocumentSign).performClick();
        Intent intent = shadowOf(stats).getNextStartedActivity();
        assertEquals(SignActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * comandaId is boxed, so it is checked for null first; comparing a null with the long would
     * throw. Returns -1 when there is no adapter or no match.
     */
    private static int row(ListView list) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (((Sarcina) list.getAdapter().getItem(i)).comandaId != null && ((Sarcina) list.getAdapter().getItem(i)).comandaId == ORDER)
                return i;
        return -1;
    }

    /** A stroke across the pad. */
    static void draw(Activity sign) {
        // The looper is idled so layout has run and the pad has a size. The stroke goes down at
        // 20%,50%, moves to 50%,30% and lifts at 80%,60%, 20 ms apart; on a 400x300 pad that is
        // (80,150), (200,90), (320,180).
        View pad = sign.findViewById(R.id.draw_view);
        shadowOf(Looper.getMainLooper()).idle();
        float w = pad.getWidth(), h = pad.getHeight();
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.5f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, w * 0.5f, h * 0.3f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, w * 0.8f, h * 0.6f, 0));
    }

    /** The camera app answers with its thumbnail. */
    private void takePhoto() {
        // The camera button must ask for ACTION_IMAGE_CAPTURE for a result. The answer is a solid
        // 40x30 bitmap in the "data" extra, the way a thumbnail comes back.
        _sign.findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult request = shadowOf(_sign).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        shadowOf(_sign).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The looper is idled so the screen has handled the result before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void save() {
        // Save is found by its text in the current language, then the looper is idled so the click
        // is handled.
        View save = StatsActivityTest.findText(_sign.getWindow().getDecorView(), _sign.getString(R.string.Save));
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) _sign.findViewById(id)).getText().toString();
    }

    private static JsonObject newest() {
        JsonObject last = null;
        // Keeps the signature with the highest id for the order; null when there is none.
        synchronized (Store.LOCK) {
            for (JsonObject s : Store.where("semnaturi", s -> Store.is(s, "comandaId", ORDER)))
                if (last == null || s.get("id").getAsLong() > last.get("id").getAsLong())
                    last = s;
        }
        return last;
    }

    private static long newestId() {
        JsonObject s = newest();
        // A missing record counts as id 0.
        return s == null ? 0 : s.get("id").getAsLong();
    }
}
