package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.result.NumberResultHandler;
import com.google.zxing.client.android.result.ResultHandler;
import com.google.zxing.client.result.NumberParsedResult;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Locale;

/**
 * Reads a value with the camera: the preview frames are decoded with zxing core, either each
 * frame as it comes or, with OnlyOnTap, the latest frame when the user taps the preview. A
 * decoded value is shown with its handler's title and buttons; the value can also be typed in.
 * OK returns the value with result code 0 (CommonStatusCodes.SUCCESS, the same as
 * RESULT_CANCELED) under the extra "last result" and in LAST_RESULT; Cancel returns no intent.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CaptureActivity";

    /** The value returned last; the callers clear it before starting the screen. */
    public static String LAST_RESULT = "";

    private DecodeOptions _options;
    private final MultiFormatReader _reader = new MultiFormatReader();

    private Camera _camera;
    private SurfaceHolder _holder;
    private boolean _hasSurface;

    /** False while a value is shown or typed in: frames and taps are then ignored. */
    private boolean _scanning = true;
    /** With OnlyOnTap, the latest frame, decoded when the user taps. */
    private byte[] _lastFrame;
    private ResultHandler _resultHandler;

    private View _manualButton;
    private View _resultView;
    private TextView _resultTitle;
    private TextView _resultContents;
    private LinearLayout _resultButtons;
    private View _manualView;
    private EditText _manualEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The callers pass the app's language ("ro" or "en"), so the screen's texts follow it.
        String language = intent.getStringExtra("Language");
        if (language != null && !language.isEmpty()) {
            Configuration config = new Configuration(getResources().getConfiguration());
            config.setLocale(new Locale(language));
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        _options = new DecodeOptions(
                intent.getBooleanExtra("OnlyOnTap", false),
                intent.getBooleanExtra("OnDutyStatus", false),
                intent.getBooleanExtra("OdometerMandatory", false),
                intent.getDoubleExtra("OldOdometerValue", 0),
                intent.getDoubleExtra("DeclaredOdometerValue", 0),
                intent.getStringExtra("VehiclePlate"));

        // The camera's frames are landscape; so is the preview.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.capture);

        _manualButton = findViewById(R.id.manual_button);
        _resultView = findViewById(R.id.result_view);
        _resultTitle = findViewById(R.id.result_title);
        _resultContents = findViewById(R.id.result_contents);
        _resultButtons = findViewById(R.id.result_button_view);
        _manualView = findViewById(R.id.manual_view);
        _manualEdit = findViewById(R.id.manual_edit);

        StringBuilder status = new StringBuilder();
        if (_options.getVehicle() != null && !_options.getVehicle().isEmpty()) {
            status.append(getString(R.string.Vehicle, _options.getVehicle()));
        }
        if (_options.getOnlyOnTap()) {
            _manualEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            if (_options.getOldOdometerValue() > 0) {
                status.append('\n').append(getString(R.string.OldOdometer, _options.getOldOdometerText()));
            }
            status.append('\n').append(getString(R.string.TapToScan));
        }
        ((TextView) findViewById(R.id.status_view)).setText(status.toString().trim());

        SurfaceView preview = findViewById(R.id.preview_view);
        _holder = preview.getHolder();
        _holder.addCallback(this);
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decodeLastFrame();
            }
        });

        _manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualCapture("");
            }
        });
        findViewById(R.id.manual_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCapture();
            }
        });
        findViewById(R.id.manual_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = _manualEdit.getText().toString().trim();
                if (new Result(text, null, null, null).isValidResult(CaptureActivity.this)) {
                    returnValue(text);
                } else {
                    _manualEdit.setError(getString(R.string.ValueNotValid));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callers ask for the camera permission before starting this screen. Without a back
        // camera open gives null, and only manual entry is left.
        _camera = Camera.open();
        if (_camera != null) {
            _camera.setPreviewCallback(this);
            if (_hasSurface) {
                startPreview();
            }
        }
    }

    @Override
    protected void onPause() {
        if (_camera != null) {
            _camera.setPreviewCallback(null);
            _camera.stopPreview();
            _camera.release();
            _camera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        _hasSurface = true;
        if (_camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        _hasSurface = false;
    }

    private void startPreview() {
        try {
            _camera.setPreviewDisplay(_holder);
        } catch (IOException e) {
            Log.e(TAG, "setPreviewDisplay", e);
        }
        _camera.startPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!_scanning) {
            return;
        }
        if (_options.getOnlyOnTap()) {
            _lastFrame = data;
            return;
        }
        Result result = decode(data);
        if (result != null) {
            showResult(result);
        }
    }

    /** A tap on the preview, with OnlyOnTap: decodes the latest frame. */
    private void decodeLastFrame() {
        if (!_scanning || _lastFrame == null || _camera == null) {
            return;
        }
        Result result = decode(_lastFrame);
        if (result != null) {
            showResult(result);
        } else {
            Toast.makeText(this, R.string.NothingFound, Toast.LENGTH_SHORT).show();
        }
    }

    /** The frame is the camera's NV21 preview: its first width x height bytes are the luminance. */
    private Result decode(byte[] frame) {
        Camera.Size size = _camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                frame, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            return _reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        }
    }

    private void showResult(Result rawResult) {
        _scanning = false;
        _lastFrame = null;
        _resultHandler = new NumberResultHandler(this, new NumberParsedResult(rawResult.getText()), rawResult);

        _resultTitle.setText(_resultHandler.getDisplayTitle());
        _resultContents.setText(_resultHandler.getResult().getDisplayResult());
        _resultButtons.removeAllViews();
        for (int i = 0; i < _resultHandler.getButtonCount(); i++) {
            final int index = i;
            Button button = new Button(this);
            button.setText(_resultHandler.getButtonText(index));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _resultHandler.handleButtonPress(index);
                }
            });
            _resultButtons.addView(button, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        _manualButton.setVisibility(View.GONE);
        _resultView.setVisibility(View.VISIBLE);
    }

    /** Used by Result.isValidResult. */
    public DecodeOptions getDecodeOptions() {
        return _options;
    }

    /** Leaves with no intent. */
    public void cancelCapture() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /** Shows the entry of the value, prefilled with the proposed one. */
    public void manualCapture(String proposed) {
        _scanning = false;
        _resultView.setVisibility(View.GONE);
        _manualButton.setVisibility(View.GONE);
        _manualEdit.setText(proposed == null ? "" : proposed);
        _manualView.setVisibility(View.VISIBLE);
    }

    public void tryAgainCapture() {
        _resultHandler = null;
        _resultView.setVisibility(View.GONE);
        _manualView.setVisibility(View.GONE);
        _manualButton.setVisibility(View.VISIBLE);
        _scanning = true;
    }

    /** Returns the value shown. */
    public void saveCapture() {
        returnValue(_resultHandler.getResult().getDisplayResult());
    }

    private void returnValue(String text) {
        LAST_RESULT = text;
        Intent data = new Intent();
        data.putExtra("last result", text);
        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
    }
}
