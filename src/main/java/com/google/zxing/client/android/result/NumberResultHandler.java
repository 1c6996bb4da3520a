/*
 * Presents a decoded number with up to four buttons and sends each press to the capturing
 * activity; the last button is hidden when the raw result does not validate against that activity.
 */
package com.google.zxing.client.android.result;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.R;
import com.google.zxing.client.result.ParsedResult;

public class NumberResultHandler extends ResultHandler {

    /**
     * The position in this array is the index that handleButtonPress switches on, and the last
     * entry is the one dropped for an invalid result.
     */
    private static final int[] buttons = {
            R.string.button_cancel_capture,
            R.string.button_set_manual,
            R.string.button_try_again_capture,
            R.string.button_ok_capture
    };

    private final CaptureActivity parent;

    public NumberResultHandler(CaptureActivity activity, ParsedResult result, Result rawResult) {
        super(activity, result, rawResult);
        this.parent = activity;
    }

    @Override
    public int getButtonCount() {
        // With four entries, a valid result shows 4 buttons and an invalid one shows 3, leaving
        // out the save button.
        return getRawResult().isValidResult(parent) ? buttons.length : buttons.length - 1;
    }

    @Override
    public int getButtonText(int index) {
        return buttons[index];
    }

    @Override
    public void handleButtonPress(int index) {
        // Indices outside 0–3 are ignored.
        switch (index) {
            case 0:
                parent.cancelCapture();
                break;
            case 1:
                parent.manualCapture(getRawResult().proposedResult);
                break;
            case 2:
                parent.tryAgainCapture();
                break;
            case 3:
                parent.saveCapture();
                break;
        }
    }

    @Override
    public int getDisplayTitle() {
        return R.string.result_text;
    }
}
