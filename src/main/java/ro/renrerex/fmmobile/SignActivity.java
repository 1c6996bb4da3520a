/*
 * Lets a user sign for a task by drawing on a canvas, taking a camera photo, or both, and uploads
 * the result as multipart/form-data. onCreate reads the task, coordinates, address and signing
 * time from the launching intent and fills the read-only details. onSaveSignature starts
 * SignUploadAsyncTask, whose onPostExecute hands the response body to processFinish. When both a
 * drawing and a photo exist, processFinish starts a second upload for the photo, carrying the id
 * returned by the first; otherwise it finishes the activity. The fields _paint, _capture and
 * _cameraView are shared by the buttons, the back handling and both uploads.
 */
package ro.renrerex.fmmobile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import petrov.kristiyan.colorpicker.ColorPicker;

import ro.renrerex.fmmobile.models.Sarcina;
import ro.renrerex.fmmobile.models.Semnatura;
import ro.renrerex.fmmobile.models.SemnaturiRS;
import ro.renrerex.fmmobile.ui.paint.DrawView;

public class SignActivity extends RouteBaseActivity implements AsyncResponse {
    /**
     * Intent extra keys read in onCreate. The task is expected as a Serializable Sarcina, and the
     * signing time as a string in the yyyy-MM-dd'T'HH:mm:ss pattern.
     */
    public static final String EXTRA_SARCINA = "sarcina";
    public static final String EXTRA_LATITUDINE = "latitudine";
    public static final String EXTRA_LONGITUDINE = "longitudine";
    public static final String EXTRA_ADRESA = "adresa";
    public static final String EXTRA_SEMNATURA = "semnatura";
    public static final String EXTRA_DATA_SEMNAT = "data semnatura";
    /**
     * Key under which the camera app returns its small thumbnail Bitmap when no output file is
     * requested, as in startScannerActivity.
     */
    public static final String EXTRA_CAMERA_DATA = "data";

    private DrawView _paint;
    private ImageView _image;
    private Button _camera;
    private Button _stroke;
    private EditText _editName;

    private Sarcina _sarcina;
    private double _latitudine;
    private double _longitudine;
    private String _adresa;
    /**
     * Parsed signing time. onCreate shows it, and both uploads send it back, re-formatted, as the
     * data query parameter.
     */
    private Date _dataSemnat;
    /**
     * Only one upload task is referenced at a time, because runAsyncTaskSignUpload cancels the
     * previous one before starting a new one.
     */
    private SignUploadAsyncTask _asyncTaskSignUpload = null;

    private static final int REQUEST_CAMERA_CAPTURE = 122;
    /**
     * Last camera thumbnail, or null until a photo is taken. Together with hasDrawing it decides
     * what onSaveSignature uploads and whether onBack asks for confirmation.
     */
    private Bitmap _capture = null;
    /**
     * True while the photo view is shown instead of the canvas. The camera button uses it to
     * switch to an existing photo first and to retake only when the photo is already showing.
     */
    private boolean _cameraView = false;

    /**
     * The call index chooses the endpoint in getApiUri and whether processFinish chains a second
     * upload.
     */
    private static final int CALL_INDEX_UPLOAD_SIGN = 0;
    private static final int CALL_INDEX_UPLOAD_CAPT = 1;
    /**
     * The file name chooses the bytes in doInBackground: the drawing for sign.png, the rotated
     * photo for any other name.
     */
    private static final String FILE_NAME_SIGN = "sign.png";
    private static final String FILE_NAME_CAPT = "capt.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);

        try {

            //region INIT WIDGETS

            _paint = findViewById(R.id.draw_view);
            _image = findViewById(R.id.image_view);
            Button undo = findViewById(R.id.btn_undo);
            Button color = findViewById(R.id.btn_color);
            _stroke = findViewById(R.id.btn_stroke);
            _camera = findViewById(R.id.btn_camera);
            undo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _paint.clean();
                }
            });

            color.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final ColorPicker colorPicker = new ColorPicker(SignActivity.this);

                    colorPicker.setOnFastChooseColorListener(new ColorPicker.OnFastChooseColorListener() {
                        @Override
                        public void setOnFastChooseColorListener(int position, int color) {

                            // Only the fast-choose callback changes the pen color; cancelling just
                            // closes the picker.
                            _paint.setColor(color);
                        }

                        @Override
                        public void onCancel() {
                            colorPicker.dismissDialog();
                        }
                    })
                            .setColumns(5)
                            .setDefaultColorButton(Color.parseColor("#000000"))
                            .setTitle(Language.getString(SignActivity.this, R.string.AlegetiCuloarea))
                            .show();
                }
            });
            // The canvas size is unknown until layout. This listener removes itself on the first
            // pass, so init runs once with the measured size, height first, then width.
            _paint.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    _paint.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int w = _paint.getMeasuredWidth();
                    int h = _paint.getMeasuredHeight();
                    _paint.init(h, w);
                }
            });

            _camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a photo already taken but hidden, the first press only switches to it.
                    // A press while the photo is shown, or with no photo yet, takes a new picture,
                    // asking for the camera permission when it is not granted.
                    if (_capture != null && !_cameraView) {
                        _cameraView = true;
                        _paint.setVisibility(View.GONE);
                        _image.setVisibility(View.VISIBLE);
                        _stroke.setTextColor(getResources().getColor(R.color.colorTextMenu));
                        _camera.setTextColor(getResources().getColor(R.color.colorTextButtonOn));
                    } else if (ActivityCompat.checkSelfPermission(SignActivity.this, Manifest.permission.CAMERA) ==
                            PackageManager.PERMISSION_GRANTED) {
                        startScannerActivity();
                    } else {
                        requestCameraPermission();
                    }
                }
            });

            _stroke.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches back to the canvas and swaps the highlight colors of the two
                    // buttons; the photo is kept for saving.
                    _cameraView = false;
                    _paint.setVisibility(View.VISIBLE);
                    _image.setVisibility(View.GONE);
                    _stroke.setTextColor(getResources().getColor(R.color.colorTextButtonOn));
                    _camera.setTextColor(getResources().getColor(R.color.colorTextMenu));

                }
            });

            if (getIntent().hasExtra(EXTRA_SARCINA)) {
                _sarcina = (Sarcina) getIntent().getSerializableExtra(EXTRA_SARCINA);
            } else {
                // Without a task there is nothing to sign, so the back path runs; with nothing
                // drawn or captured yet it simply finishes.
                onBack(null); //nothing to do
            }

            // Stays empty when either coordinate is missing, and the two coordinate fields then
            // keep their default 0.
            String location = "";
            if (getIntent().hasExtra(EXTRA_LATITUDINE) && getIntent().hasExtra(EXTRA_LONGITUDINE)) {
                _latitudine = getIntent().getDoubleExtra(EXTRA_LATITUDINE, 0);
                _longitudine = getIntent().getDoubleExtra(EXTRA_LONGITUDINE, 0);

                // %1s and %2s are minimum widths, not argument positions, so the two strings
                // appear in order separated by a space. Commas are turned into dots, so a value
                // rendered as 44,426800 is shown as 44.426800.
                location = String.format("%1s %2s",
                        Utils.doubleToString(_latitudine, "0.000000").replace(",", "."),
                        Utils.doubleToString(_longitudine, "0.000000").replace(",", "."));
            }

            if (getIntent().hasExtra(EXTRA_ADRESA)) {
                _adresa = getIntent().getStringExtra(EXTRA_ADRESA);
            }

            if (getIntent().hasExtra(EXTRA_DATA_SEMNAT)) {
                String dateStr = getIntent().getStringExtra(EXTRA_DATA_SEMNAT);
                // Left null when the extra is missing; it is shown below in the dd-MMM-yy HH:mm
                // pattern.
                _dataSemnat = Utils.stringToDate(dateStr, "yyyy-MM-dd'T'HH:mm:ss");
            }

            // init text views
            TextView docSign = findViewById(R.id.docSignText);
            TextView docClient = findViewById(R.id.docClientText);
            TextView docAWB = findViewById(R.id.docAWBText);
            TextView docSignData = findViewById(R.id.docSignDataText);
            TextView docModelMobile = findViewById(R.id.docModelMobileText);
            TextView docIPMobile = findViewById(R.id.docIPMobileText);
            TextView docLocation = findViewById(R.id.docLocationText);
            TextView docAddress = findViewById(R.id.docAddressText);
            _editName = findViewById(R.id.editName);

            // set values
            docSign.setText(_sarcina.getDocumentTitle());
            docClient.setText(_sarcina.denumirePOI);
            docAWB.setText(_sarcina.codAWB);
            docSignData.setText(Utils.dateToString(_dataSemnat, "dd-MMM-yy HH:mm"));
            docModelMobile.setText(Utils.getDeviceModel());
            docIPMobile.setText(Utils.getMobileIPAddress());
            docLocation.setText(location);
            docAddress.setText(_adresa);
            //endregion
        } catch (Exception ex) {
            // Any failure while setting up the screen is handed to Utils.handleException instead
            // of propagating out of onCreate.
            Utils.handleException(ex, getApplicationContext());
        }
    }

    //region BACK

    @Override
    public void onBackPressed() {
        onBack(null);
    }

    public void onBack(View view) {
        try {
            // With nothing drawn and no photo, nothing would be lost, so the activity closes at
            // once. Otherwise a yes/no dialog confirms leaving without saving.
            if (!_paint.hasDrawing() && _capture == null) {
                finish();
            } else {
                // dialog: sunteti sigur (renuntati?)
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SignActivity.this);
                alertDialog.setTitle(Language.getString(SignActivity.this, R.string.confirm));

                alertDialog.setMessage(Language.getString(SignActivity.this, R.string.areYouSureWithoutSaving));

                alertDialog.setPositiveButton(Language.getString(SignActivity.this, R.string.Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        dialog.dismiss();
                    }
                });

                alertDialog.setNegativeButton(Language.getString(SignActivity.this, R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.create().show();
            }
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }
    //endregion

    public void onBackWithSign(Semnatura semnatura, Sarcina sarcina) {
        try {
            // Reached from processFinish once the last upload in the chain returned a positive id;
            // the activity just closes.
            finish();
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    //region CAMERA
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            if (requestCode == REQUEST_CAMERA_CAPTURE) {
                // A cancelled capture returns no thumbnail extra, so the previous photo and view
                // stay unchanged. A new thumbnail replaces _capture and switches to the photo
                // view.
                if (data != null && data.hasExtra(EXTRA_CAMERA_DATA)) {
                    Bitmap bmp = (Bitmap) data.getExtras().get(EXTRA_CAMERA_DATA);
                    _capture = bmp;

                    _image.setImageBitmap(bmp);
                    _cameraView = true;
                    _paint.setVisibility(View.GONE);
                    _image.setVisibility(View.VISIBLE);
                    _stroke.setTextColor(getResources().getColor(R.color.colorTextMenu));
                    _camera.setTextColor(getResources().getColor(R.color.colorTextButtonOn));
                }
            } else {
                // Results for other request codes go to the base activity.
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    @Override
    protected void startScannerActivity() {
        try {
            // No output file is given, so the camera returns only a thumbnail in the data extra,
            // which onActivityResult reads back.
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, REQUEST_CAMERA_CAPTURE);
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }
    //endregion

    //region TASK

    private void runAsyncTaskSignUpload(int callIndex, String fileName, long semnaturaId) {
        // Uploads are skipped entirely when hasNumber reports false.
        if (!hasNumber())
            return;

        if (_asyncTaskSignUpload != null) {
            _asyncTaskSignUpload.cancel(true);
            _asyncTaskSignUpload = null;
        }

        // The only task creation here passes silent as false, so a wait dialog is always shown.
        // The parameters are the file name and the signature id as a string; a first upload passes
        // 0.
        _asyncTaskSignUpload = new SignUploadAsyncTask(callIndex, false);
        _asyncTaskSignUpload.delegate = SignActivity.this;
        _asyncTaskSignUpload.execute(fileName, "" + semnaturaId);
    }

    /**
     * Asynchronous Task for POST Signature Image
     */
    private class SignUploadAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Set by runAsyncTaskSignUpload to this activity, which receives the response in
         * processFinish.
         */
        public AsyncResponse delegate = null;
        private final int _callIndex;
        private final boolean _silent;
        private ProgressDialog _waitDialog = null;
        /**
         * The error flag and message are reset in onPreExecute, set by any caught failure, and
         * shown as a toast in onPostExecute.
         */
        private boolean _errInTask = false;
        private String _errMessage = "";

        public SignUploadAsyncTask(int callIndex, boolean silent) {
            _callIndex = callIndex;
            _silent = silent;
        }

        @Override
        protected void onPreExecute() {
            _errInTask = false;
            _errMessage = "";

            if (!_silent) {
                _waitDialog = new ProgressDialog(SignActivity.this);
                _waitDialog.setTitle(Language.getString(SignActivity.this, R.string.loading));
                _waitDialog.setMessage(Language.getString(SignActivity.this, R.string.pleasewaitt));
                _waitDialog.setCancelable(true);
                _waitDialog.setIndeterminate(true);
                _waitDialog.show();
            }
        }

        /**
         * Builds the query string from the activity's state at the time the background work runs,
         * including the signer name typed in _editName. On failure it returns an empty string,
         * which makes new URL in doInBackground throw MalformedURLException, so the message ends
         * up as the invalid-URL one.
         */
        private String getApiUri(String semnaturaId) {
            String uri = "";
            try {

                String companyId = "" + _preferences.get_comp_id();
                String comandaId = "" + _sarcina.comandaId;
                // Values that may hold spaces, colons or other reserved characters are
                // URL-encoded; for example, the colons of the date become %3A.
                String dataSemnat = URLEncoder.encode(Utils.dateToString(_dataSemnat, "yyyy-MM-dd'T'HH:mm:ss"), "UTF-8");
                String semnatar = URLEncoder.encode(_editName.getText().toString().trim(), "UTF-8");
                String model = URLEncoder.encode(Utils.getDeviceModel(), "UTF-8");
                String ip = URLEncoder.encode(Utils.getMobileIPAddress(), "UTF-8");
                // Coordinates are not encoded. The comma-to-dot replacement keeps them plain
                // decimal values that need no escaping.
                String lat = Utils.doubleToString(_latitudine, "0.000000").replace(",", ".");
                String lng = Utils.doubleToString(_longitudine, "0.000000").replace(",", ".");
                String adresa = _adresa == null ? "" : URLEncoder.encode(_adresa, "UTF-8");
                String userId = _preferences.get_user_id("");
                String lang = _preferences.get_language("ro");

                // uri
                if (_callIndex == CALL_INDEX_UPLOAD_SIGN) {
                    // Signature endpoint: company, order, date, coordinates, user and language are
                    // always sent. Signer, model, IP and address are appended only when non-empty.
                    uri =
                            Utils.getURL("comenzi/semnaturaupload")
                                    + "?companieId=" + companyId
                                    + "&comandaId=" + comandaId
                                    + "&data=" + dataSemnat
                                    + "&latitudine=" + lat
                                    + "&longitudine=" + lng
                                    + "&userId=" + userId
                                    + "&lang=" + lang;

                    if (!Utils.isNullOrEmpty(semnatar))
                        uri = uri + "&semnatar=" + semnatar;

                    if (!Utils.isNullOrEmpty(model))
                        uri = uri + "&model=" + model;

                    if (!Utils.isNullOrEmpty(ip))
                        uri = uri + "&ip=" + ip;

                    // adresa
                    if (!Utils.isNullOrEmpty(adresa))
                        uri = uri + "&adresa=" + adresa;

                } else {
                    // Photo endpoint: links the photo to an earlier signature through semnaturaId,
                    // which is the id returned by the signature upload.
                    uri = Utils.getURL("comenzi/capturaupload")
                            + "?companieId=" + companyId
                            + "&comandaId=" + comandaId
                            + "&data=" + dataSemnat
                            + "&semnaturaId=" + semnaturaId
                            + "&userId=" + userId
                            + "&lang=" + lang;
                }
            }//try
            catch (Exception ex) {
                _errInTask = true;
                _errMessage = Language.getString(SignActivity.this, R.string.ErrUnexpected);
                Utils.handleException(ex);
            }
            return uri;
        }

        /**
         * Post - download json from URI
         */
        @Override
        protected String doInBackground(String... params) {

            // line doubles as the return value. It stays empty unless the server answers 201
            // Created, so every error path returns an empty string.
            int result = 0;
            HttpURLConnection connection = null;
            String line = "";
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            // Multipart delimiter: the single part starts with --*****, the body ends with
            // --*****--, and every line ends with CRLF.
            String boundary = "*****";

            String fileName = "";

            try {
                String bearerToken = "Bearer" + " " + _preferences.get_access_token("");
                fileName = params[0];
                String apiUri = getApiUri(params[1]);
                URL url = new URL(apiUri);
                // The full URI, including its query values, is written to the log at error level.
                Log.e("uri", apiUri);

                // data/signature
                byte[] fileData = null;
                if (fileName.equalsIgnoreCase(FILE_NAME_SIGN)) {

                    // save produces the bitmap of the drawing, which is PNG-compressed at quality
                    // 100 and recycled once its bytes are copied.
                    Bitmap sign = _paint.save();
                    ByteArrayOutputStream signBA = new ByteArrayOutputStream();
                    sign.compress(Bitmap.CompressFormat.PNG, 100, signBA);
                    fileData = signBA.toByteArray();
                    sign.recycle();

                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Matrix matrix = new Matrix();
                    // The thumbnail is rotated 90 degrees before upload, which swaps its sides, so
                    // a 320x240 thumbnail is sent as 240x320.
                    matrix.postRotate(90);

                    //Create a new Bitmap from the old rotated 90
                    Bitmap rotatedBitmap = Bitmap.createBitmap(_capture, 0, 0, _capture.getWidth(), _capture.getHeight(), matrix, true);
                    rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    fileData = baos.toByteArray();
                    rotatedBitmap.recycle();
                }

                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                // Redirects are not followed, so a 3xx answer is not 201 and yields an empty
                // result.
                connection.setInstanceFollowRedirects(false);

                connection.setRequestMethod("POST");

                connection.setRequestProperty("Authorization", bearerToken);

                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                connection.setRequestProperty("Content-Type", "multipart/form-data"
                        + ";" + "boundary=" + boundary);
                // The file name travels both as a request header and in the part's
                // Content-Disposition.
                connection.setRequestProperty("uploaded_file", fileName);
                // A write failure is recorded, but the code still goes on to read the response
                // code. If that read also fails, the outer IOException handler replaces the
                // message.
                try (DataOutputStream writer = new DataOutputStream(connection.getOutputStream())) {
                    writer.writeBytes(twoHyphens + boundary + lineEnd);
                    writer.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\""
                            + fileName + "\"" + lineEnd);
                    writer.writeBytes(lineEnd);

                    writer.write(fileData);

                    writer.writeBytes(lineEnd);
                    writer.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    writer.flush();
                } catch (IOException wex) {
                    _errInTask = true;
                    _errMessage = wex.getMessage();
                    Utils.handleException(wex);
                }
                // Responses from the server (code and message)

                result = connection.getResponseCode();

                StringBuilder results = new StringBuilder();
                // For error statuses getInputStream throws, so the body is not read and the
                // failure is recorded here; the status code read above still decides the result
                // below.
                try (BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    while ((line = rd.readLine()) != null) {
                        results.append(line);
                    }
                } catch (IOException rex) {

                    _errInTask = true;
                    _errMessage = rex.getMessage();
                    Utils.handleException(rex);
                }
                // Only 201 Created counts as success, so even a 200 with a body returns an empty
                // string.
                line = result == HttpURLConnection.HTTP_CREATED ? results.toString() : "";
            } catch (MalformedURLException mue) {
                _errInTask = true;
                _errMessage = Language.getString(SignActivity.this, R.string.ErrInvalidURL);
                Utils.handleException(mue);
            } catch (IOException ioe) {
                _errInTask = true;
                _errMessage = Language.getString(SignActivity.this, R.string.ErrInvalidRequest);

                Utils.handleException(ioe);
            } catch (Exception ex) {
                _errInTask = true;
                _errMessage = Language.getString(SignActivity.this, R.string.ErrUnexpected);
                Utils.handleException(ex);
            } finally {
                // The connection is disconnected on every path, including after an exception.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return line;
        }

        /**
         * Upon completion it will invoke the processFinish method of the delegate
         */
        @Override
        protected void onPostExecute(String result) {

            try {
                if (_waitDialog != null) {
                    if (_waitDialog.isShowing())
                        _waitDialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The error toast is shown, yet processFinish is still called. With an empty result,
            // processFinish throws and reports through Utils.handleException.
            if (_errInTask) {
                Toast.makeText(SignActivity.this, _errMessage, Toast.LENGTH_SHORT).show();
            }
            delegate.processFinish(result, _callIndex);
        }
    }

    @Override
    public void processFinish(String result, int callIndex) {
        SemnaturiRS output;
        try {
            // An empty body covers both failed requests and non-201 answers from doInBackground.
            if (Utils.isNullOrEmpty(result)) {
                throw new Exception("Null or empty response!");
            }
            if (callIndex == CALL_INDEX_UPLOAD_SIGN || callIndex == CALL_INDEX_UPLOAD_CAPT) {

                output = SemnaturiRS.deserialize(result);

                if (output == null) {
                    throw new Exception("Error on deserialize response!");
                }

                // A response marked unsuccessful becomes an exception whose message joins the
                // generic error text with the server's errors and warnings.
                if (!output.succes) {
                    String err = Language.getString(SignActivity.this, R.string.ErrUnexpected)
                            + output.getErrors()
                            + output.getWarnings();

                    throw new Exception(err);
                }

                // Unless the first result carries a positive id, this method neither chains a
                // second upload nor finishes the activity.
                if (output.results != null && output.results.size() > 0 && output.results.get(0).id > 0L) {

                    // After the signature upload, a photo that is still present is sent next,
                    // linked by the returned id. Otherwise, including after the photo upload
                    // itself, the activity finishes.
                    if (callIndex == CALL_INDEX_UPLOAD_SIGN && _paint.hasDrawing() && _capture != null) {
                        // call task for upload image
                        runAsyncTaskSignUpload(CALL_INDEX_UPLOAD_CAPT, FILE_NAME_CAPT, output.results.get(0).id);
                    } else {
                        // back with sign
                        this.onBackWithSign(output.results.get(0), _sarcina);
                    }
                }
            }
        } catch (JsonSyntaxException jex) {
            Utils.handleException(jex, getApplicationContext());
        } catch (Exception ex) {
            Utils.handleException(ex, getApplicationContext());
        }
    }

    public void onSaveSignature(View view) {
        // upload signatura + captura
        if (_paint.hasDrawing() && _capture != null) {

            runAsyncTaskSignUpload(CALL_INDEX_UPLOAD_SIGN, FILE_NAME_SIGN, 0);

        } // upload semnatura
        else if (_paint.hasDrawing()) {

            runAsyncTaskSignUpload(CALL_INDEX_UPLOAD_SIGN, FILE_NAME_SIGN, 0);
        } // upload captura
        else if (_capture != null) {
            // With only a photo, it is sent under the signature call index, so it goes to the
            // signature endpoint with its full query, while doInBackground picks the photo bytes
            // from the file name. processFinish then finishes, since there is no drawing.
            runAsyncTaskSignUpload(CALL_INDEX_UPLOAD_SIGN, FILE_NAME_CAPT, 0);
        } else {
            Toast.makeText(SignActivity.this, Language.getString(SignActivity.this, R.string.SignOrCaptureRequired), Toast.LENGTH_SHORT).show();
        }
    }

    //endregion

}
