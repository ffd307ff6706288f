/*
 * Robolectric tests for two scanner activities. BarcodeCaptureActivity is fed camera preview
 * frames straight into its CameraSource, and QrCodeScannerActivity is handed an already decoded
 * ZXing Result. The camera permission is granted before each test. The helpers build an NV21 frame
 * holding a QR code and a Camera whose preview size matches that frame. The tests cover the result
 * code and the returned text, back cancelling, a tap before the camera starts being ignored, and
 * the camera wrapper being dropped on pause and restored on resume.
 */
package za.co.tornerix.juicer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.tornerix.juicer.TestSupport.*;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Both scanners hand the scanned text back as SCAN_RESULT. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * Serves as both the QR image's width and height and the camera preview size. The two must
     * agree, because the frame is laid out as SIZE rows of SIZE luminance bytes.
     */
    private static final int SIZE = 240;

    @Before
    public void grant() {
        // Runs before each test, so every activity built afterwards sees the camera permission as
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** A preview frame (NV21: luminance, then chroma) showing a QR code of the text. */
    private static byte[] frame(String text) throws Exception {
        // The matrix is SIZE by SIZE, and true marks a dark module.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        // NV21 uses a full-resolution luminance plane followed by interleaved chroma at a quarter
        // of the resolution, which is 1.5 bytes per pixel. For 240 that gives 57600 + 28800 =
        // 86400 bytes.
        byte[] data = new byte[SIZE * SIZE * 3 / 2];
        // A value of 128 is neutral chroma, so the colour half stays grey. The luminance half is
        // overwritten below.
        Arrays.fill(data, (byte) 128);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Dark modules get luminance 0 and light ones 255, stored row-major. Note that
                // matrix.get takes the column first.
                data[y * SIZE + x] = matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        return data;
    }

    private static Camera camera() {
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // Makes the camera's preview size match the SIZE by SIZE frames passed along with it.
        parameters.setPreviewSize(SIZE, SIZE);
        camera.setParameters(parameters);
        return camera;
    }

    @Test
    public void visionScannerReturnsTheCodeInAPreviewFrame() throws Exception {
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        // The private source is reached by reflection so the test can push frames in directly
        // instead of relying on a real camera.
        CameraSource source = ReflectionHelpers.getField(scanner, "mCameraSource");
        Camera camera = camera();
        // A blank frame holds no code, so the activity must still be open afterwards. Only a
        // readable code should finish it.
        source.onPreviewFrame(new byte[SIZE * SIZE * 3 / 2], camera);
        idle();
        assertTrue(!scanner.isFinishing());
        source.onPreviewFrame(frame("6001234567890"), camera);
        idle();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("6001234567890", shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    @Test
    public void visionScannerBackCancels() {
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        scanner.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }

    @Test
    public void tapBeforeTheCameraStartsIsIgnored() {
        // Uses create() alone rather than setup(), so the activity is never started or resumed and
        // its camera has not started.
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class).create().get();
        ((android.view.ViewGroup) scanner.findViewById(R.id.preview)).getChildAt(0).performClick();
        assertTrue(!scanner.isFinishing());
    }

    @Test
    public void zxingScannerFreesTheCameraWhileCovered() throws Exception {
        // The controller is kept so the test can drive pause and resume itself.
        org.robolectric.android.controller.ActivityController<QrCodeScannerActivity> controller =
                Robolectric.buildActivity(QrCodeScannerActivity.class).setup();
        Object view = ReflectionHelpers.getField(controller.get(), "mScannerView");
        // Polls for the wrapper, since it is not yet present at the moment setup returns.
        waitFor(() -> ReflectionHelpers.getField(view, "mCameraWrapper") != null);
        controller.pause();
        // After pause the view must hold no camera wrapper.
        assertTrue(ReflectionHelpers.getField(view, "mCameraWrapper") == null);
        controller.resume();
        waitFor(() -> ReflectionHelpers.getField(view, "mCameraWrapper") != null);
    }

    @Test
    public void zxingScannerReturnsTheCode() {
        QrCodeScannerActivity scanner = Robolectric.buildActivity(QrCodeScannerActivity.class).setup().get();
        // Calls handleResult directly with a hand-built Result whose raw bytes and result points
        // are null, which skips camera decoding entirely.
        scanner.handleResult(new Result("sync>c0de>", null, null, BarcodeFormat.QR_CODE));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("sync>c0de>", shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT"));
    }
}
