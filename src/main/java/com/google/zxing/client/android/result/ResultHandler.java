package com.google.zxing.client.android.result;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.result.ParsedResult;

/**
 * What the capture screen shows for a decoded value: a title, and buttons whose presses the
 * subclass handles.
 */
public abstract class ResultHandler {

    private final ParsedResult result;
    private final Result rawResult;

    ResultHandler(CaptureActivity activity, ParsedResult result, Result rawResult) {
        this.result = result;
        this.rawResult = rawResult;
    }

    public final ParsedResult getResult() {
        return result;
    }

    public final Result getRawResult() {
        return rawResult;
    }

    public abstract int getButtonCount();

    /** A string resource id. */
    public abstract int getButtonText(int index);

    public abstract void handleButtonPress(int index);

    /** A string resource id. */
    public abstract int getDisplayTitle();
}
