/*
 * Drives CaptureActivity under Robolectric by pushing synthetic NV21 frames into the preview
 * callback the screen registered on its camera, then checks the result view, its buttons and the
 * result handed back. Before each test, camera permission is granted and the static LAST_RESULT is
 * reset to empty, so each final check sees only that test's value. The tests cover three flows: a
 * tap-only odometer read accepted with OK, a reading below the old odometer corrected by manual
 * entry, and an immediate barcode read followed by try-again and cancel.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /** Robolectric's camera gives 640x480 NV21 preview frames. */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    @Before
    public void grantCamera() {
        // The callers ask for the permission before they start the screen.
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity.LAST_RESULT = "";
    }

    /** The extras MenuActivity.startScannerActivity passes (the old odometer boxed, as it is there). */
    private static Intent odometerIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
        intent.putExtra("OnlyOnTap", true);
        intent.putExtra("OnDutyStatus", false);
        intent.putExtra("OdometerMandatory", true);
        intent.putExtra("OldOdometerValue", Double.valueOf(12000.0));
        intent.putExtra("DeclaredOdometerValue", 0.0);
        intent.putExtra("VehiclePlate", "B-101-FMM");
        intent.putExtra("Language", "en");
        return intent;
    }

    /** A camera preview frame (NV21) showing the barcode in its middle. */
    private static byte[] frame(String contents, BarcodeFormat format, int width, int height) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height);
        // NV21 holds a full-size luma plane of WIDTH*HEIGHT bytes, followed by chroma at a quarter
        // of the resolution in two channels, so 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        // The luma is filled light grey, and 128 in the chroma half means no colour.
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 0xF0);
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        // Centres the code in the frame: a 300-wide QR code gives left = (640 - 300) / 2 = 170.
        // The encoded matrix must fit within 640x480, or the indexes below fall outside the frame.
        int left = (WIDTH - matrix.getWidth()) / 2;
        int top = (HEIGHT - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    // Each set module becomes dark luma; only the luma plane is written, so the
                    // picture stays grey.
                    frame[(top + y) * WIDTH + left + x] = 0x10;
                }
            }
        }
        return frame;
    }

    /** The device hands a preview frame to the callback the screen set on the camera. */
    private static void showToCamera(CaptureActivity activity, byte[] frame) {
        // Reads the screen's private _camera field by name, so renaming that field breaks every
        // test here.
        Camera camera = ReflectionHelpers.getField(activity, "_camera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /**
     * Finds a result button by its visible text in the current language rather than by id. It
     * returns null when no button shows that text, which is how the tests prove that a button is
     * absent.
     */
    private static Button resultButton(CaptureActivity activity, int textId) {
        LinearLayout buttons = activity.findViewById(R.id.result_button_view);
        String text = activity.getString(textId);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            if (text.contentEquals(button.getText())) {
                return button;
            }
        }
        return null;
    }

    @Test
    public void odometerReadOnTapIsReturnedByOk() throws Exception {
        // setup() runs create, start and resume, so the camera and its preview callback exist
        // before any frame is sent.
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, odometerIntent()).setup().get();
        View resultView = activity.findViewById(R.id.result_view);

        showToCamera(activity, frame("12345", BarcodeFormat.QR_CODE, 300, 300));
        assertEquals("only a tap reads the frame", View.GONE, resultView.getVisibility());

        // No new frame is sent after the tap, so the tap is what decodes the frame that was
        // already delivered.
        activity.findViewById(R.id.preview_view).performClick();
        assertEquals(View.VISIBLE, resultView.getVisibility());
        assertEquals("12345", ((TextView) activity.findViewById(R.id.result_contents)).getText().toString());

        resultButton(activity, R.string.button_ok_capture).performClick();

        assertTrue(activity.isFinishing());
        // A result code of 0 equals Activity.RESULT_CANCELED, yet the scanned text still comes
        // back in the "last result" extra and in the static LAST_RESULT.
        assertEquals(0, shadowOf(activity).getResultCode());
        assertEquals("12345", shadowOf(activity).getResultIntent().getStringExtra("last result"));
        assertEquals("12345", CaptureActivity.LAST_RESULT);
    }

    @Test
    public void readingBelowOldOdometerIsCorrectedByManualEntry() throws Exception {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, odometerIntent()).setup().get();

        // 11500 is below the 12000 passed as OldOdometerValue, so OK is withheld and only manual
        // entry can finish.
        showToCamera(activity, frame("11500", BarcodeFormat.QR_CODE, 300, 300));
        activity.findViewById(R.id.preview_view).performClick();
        assertNull("no OK below the old odometer", resultButton(activity, R.string.button_ok_capture));

        resultButton(activity, R.string.button_set_manual).performClick();
        EditText edit = activity.findViewById(R.id.manual_edit);
        assertEquals("11500", edit.getText().toString());

        // 11900 is still below 12000, so the field shows an error and the screen stays open.
        edit.setText("11900");
        activity.findViewById(R.id.manual_ok_button).performClick();
        assertNotNull(edit.getError());
        assertFalse(activity.isFinishing());

        // 12050 exceeds 12000, so it is accepted and returned just like a scan.
        edit.setText("12050");
        activity.findViewById(R.id.manual_ok_button).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getResultCode());
        assertEquals("12050", shadowOf(activity).getResultIntent().getStringExtra("last result"));
        assertEquals("12050", CaptureActivity.LAST_RESULT);
    }

    @Test
    public void barcodeIsReadAtOnceAndCancelReturnsNothing() throws Exception {
        // The extras RouteBaseActivity.startScannerActivity passes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
        intent.putExtra("VehiclePlate", "B-101-FMM");
        intent.putExtra("Language", "ro");
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();

        // A CODE_128 of 400x120 fits in the frame; without OnlyOnTap, the first frame is decoded
        // at once with no tap.
        showToCamera(activity, frame("AWB778899", BarcodeFormat.CODE_128, 400, 120));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_view).getVisibility());
        assertEquals("Renunță", resultButton(activity, R.string.button_cancel_capture).getText().toString());

        // Try again hides the result view; a new frame is then sent before cancelling.
        resultButton(activity, R.string.button_try_again_capture).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.result_view).getVisibility());
        showToCamera(activity, frame("AWB778899", BarcodeFormat.CODE_128, 400, 120));

        resultButton(activity, R.string.button_cancel_capture).performClick();
        assertTrue(activity.isFinishing());
        // Cancel sets no result intent and leaves LAST_RESULT as grantCamera reset it.
        assertNull(shadowOf(activity).getResultIntent());
        assertEquals("", CaptureActivity.LAST_RESULT);
    }
}
