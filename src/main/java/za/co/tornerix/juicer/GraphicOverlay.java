package za.co.tornerix.juicer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view drawn over the camera preview; it keeps the preview size and facing for what it shows.
 */
public class GraphicOverlay extends View {
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mFacing;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;
        mFacing = facing;
        postInvalidate();
    }

    public void clear() {
        postInvalidate();
    }
}
