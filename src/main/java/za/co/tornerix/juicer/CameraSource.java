/*
 * Opens a camera, registers itself as the preview callback and decodes each frame's luminance
 * plane with a ZXing MultiFormatReader. The first successful decode sets a flag that makes every
 * later frame return at once, and it posts the text to the listener on the main looper. stop
 * detaches the callback and halts the preview but keeps the camera open. release also frees the
 * camera, so a later start opens it again.
 */
package za.co.tornerix.juicer;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Runs the camera preview and decodes its frames with ZXing; reports the first code found.
 */
public class CameraSource implements Camera.PreviewCallback {

    public interface OnCodeListener {
        void onCode(String text);
    }

    private Camera mCamera;
    private final int mFacing;
    private final OnCodeListener mListener;
    private final MultiFormatReader mReader = new MultiFormatReader();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mFocusMode;
    /**
     * Nothing ever resets this flag, so one instance reports at most one code in its lifetime,
     * even across stop and start.
     */
    private boolean mFound = false;

    public CameraSource(int facing, OnCodeListener listener, String focusMode) {
        mFacing = facing;
        mListener = listener;
        mFocusMode = focusMode;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (mCamera == null) {
            // The no-argument Camera.open picks the first back-facing camera; a camera kept from
            // an earlier start is reused instead.
            mCamera = Camera.open();
        }
        mCamera.setPreviewDisplay(holder);
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
        return this;
    }

    public void stop() {
        if (mCamera != null) {
            // The callback is cleared before the preview stops, so no further frames reach
            // onPreviewFrame.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
    }

    public void release() {
        stop();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    public Size getPreviewSize() {
        if (mCamera == null) {
            return null;
        }
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        return new Size(size.width, size.height);
    }

    public int getCameraFacing() {
        return mFacing;
    }

    /** The focus mode the preview sets when the camera starts. */
    public String getRequestedFocusMode() {
        return mFocusMode;
    }

    public String getFocusMode() {
        return mCamera == null ? "" : mCamera.getParameters().getFocusMode();
    }

    /**
     * Decodes the frame's luminance plane; the first code read goes to the listener once.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mFound || data == null) {
            return;
        }
        // Frame dimensions are read from the camera on each frame. The luminance source covers the
        // whole frame, with no crop and no horizontal flip.
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // No hints are ever set on this reader, so decodeWithState tries ZXing's default set
            // of formats.
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
            mFound = true;
            final String text = result.getText();
            // Posting to the main looper makes the listener run on the UI thread, whichever thread
            // delivers the frames.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onCode(text);
                }
            });
        } catch (ReaderException | IllegalArgumentException e) {
            Log.d("myLogsJuicer", "CameraSource:onPreviewFrame: no code: " + e);
        } finally {
            // The reader is reset after every frame, whether or not the decode succeeded.
            mReader.reset();
        }
    }
}
