package com.google.zxing;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.DecodeOptions;

import java.util.EnumMap;
import java.util.Map;

/**
 * The project's own decode result. It takes the place of zxing core's final Result class (the
 * main sources come before the core jar on the classpath), so it keeps every member the core
 * jar's readers call with the same signatures, and adds what the capture screen needs:
 * {@link #proposedResult} and {@link #isValidResult(CaptureActivity)}.
 */
public final class Result {

    private final String text;
    private final byte[] rawBytes;
    private final int numBits;
    private ResultPoint[] resultPoints;
    private final BarcodeFormat format;
    private Map<ResultMetadataType, Object> resultMetadata;
    private final long timestamp;

    /** The value proposed to the user when entering it manually; starts as the decoded text. */
    public String proposedResult;

    public Result(String text, byte[] rawBytes, ResultPoint[] resultPoints, BarcodeFormat format) {
        this(text, rawBytes, rawBytes == null ? 0 : rawBytes.length * 8, resultPoints, format,
                System.currentTimeMillis());
    }

    public Result(String text, byte[] rawBytes, int numBits, ResultPoint[] resultPoints,
                  BarcodeFormat format, long timestamp) {
        this.text = text;
        this.rawBytes = rawBytes;
        this.numBits = numBits;
        this.resultPoints = resultPoints;
        this.format = format;
        this.timestamp = timestamp;
        this.proposedResult = text;
    }

    public String getText() {
        return text;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public int getNumBits() {
        return numBits;
    }

    public ResultPoint[] getResultPoints() {
        return resultPoints;
    }

    public BarcodeFormat getBarcodeFormat() {
        return format;
    }

    /** Null until something is put. */
    public Map<ResultMetadataType, Object> getResultMetadata() {
        return resultMetadata;
    }

    public void putMetadata(ResultMetadataType type, Object value) {
        if (resultMetadata == null) {
            resultMetadata = new EnumMap<>(ResultMetadataType.class);
        }
        resultMetadata.put(type, value);
    }

    public void putAllMetadata(Map<ResultMetadataType, Object> metadata) {
        if (metadata == null) {
            return;
        }
        if (resultMetadata == null) {
            resultMetadata = new EnumMap<>(ResultMetadataType.class);
        }
        resultMetadata.putAll(metadata);
    }

    public void addResultPoints(ResultPoint[] newPoints) {
        if (newPoints == null || newPoints.length == 0) {
            return;
        }
        if (resultPoints == null) {
            resultPoints = newPoints;
            return;
        }
        ResultPoint[] all = new ResultPoint[resultPoints.length + newPoints.length];
        System.arraycopy(resultPoints, 0, all, 0, resultPoints.length);
        System.arraycopy(newPoints, 0, all, resultPoints.length, newPoints.length);
        resultPoints = all;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Whether the value may be returned by OK. Empty text never is. An odometer reading (the
     * callers that read the odometer, and only they, ask for OnlyOnTap) must be a number and not
     * below the previous odometer; any other scan (AWB, EAN-13) is taken as read.
     */
    public boolean isValidResult(CaptureActivity activity) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        DecodeOptions options = activity.getDecodeOptions();
        if (!options.getOnlyOnTap()) {
            return true;
        }
        double value;
        try {
            value = Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        return value >= options.getOldOdometerValue();
    }
}
