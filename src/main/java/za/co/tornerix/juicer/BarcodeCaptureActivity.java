/*
 * Opens the back camera, shows its preview through CameraSourcePreview with a GraphicOverlay, and
 * waits for CameraSource to report the first decoded code. Focus is continuous-picture unless the
 * caller passes AutoFocus as false, which selects auto focus. The preview starts on every resume,
 * but only when the camera permission is held or the device runs a version older than M. It stops
 * on pause and is released on destroy. A decoded text ends the activity with RESULT_OK, and back
 * ends it with RESULT_CANCELED.
 */
package za.co.tornerix.juicer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.IOException;

/**
 * Scans one code with the camera preview and returns its text to the caller under "SCAN_RESULT"
 * with RESULT_OK, as QrCodeScannerActivity does.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements CameraSource.OnCodeListener {

    private static final String mLogs = "myLogsJuicer";
    private CameraSourcePreview mPreview;
    private GraphicOverlay mGraphicOverlay;
    private CameraSource mCameraSource;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_barcode_capture);
        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
        mGraphicOverlay = (GraphicOverlay) findViewById(R.id.graphic_overlay);
        // The focus mode is fixed once, at creation; AutoFocus defaults to true, so a caller that
        // omits the extra gets continuous-picture focus.
        mCameraSource = new CameraSource(Camera.CameraInfo.CAMERA_FACING_BACK, this, getIntent().getBooleanExtra("AutoFocus", true)
                ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO);

        // This only asks for the permission. onResume checks it again, so the preview can start on
        // any later resume once the permission has been granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(mLogs, "BarcodeCaptureActivity:onCreate: REQUEST CAMERA_PERMISSION");
            StaticMethods.requestPermission(this, Manifest.permission.CAMERA, StaticMethods.REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException | RuntimeException e) {
                Log.e(mLogs, "BarcodeCaptureActivity:onResume: Unable to start camera source", e);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPreview.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPreview.release();
    }

    /**
     * CameraSource posts this call to the main looper, so setResult and finish run on the UI
     * thread.
     */
    @Override
    public void onCode(String text) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("SCAN_RESULT", text);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
