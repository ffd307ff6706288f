/*
 * Hosts a SurfaceView on which a CameraSource draws its preview, and starts that source only once
 * a start has been requested and the surface exists. The flags mStartRequested and
 * mSurfaceAvailable hold that shared state. startIfReady checks both flags and is called from
 * start, surfaceCreated and onLayout, so whichever of these comes last does the start. After
 * starting, it applies the requested focus mode by reflection on the source's Camera field and
 * sizes the optional GraphicOverlay. Tapping the preview later picks a random focus mode through
 * the same reflective path.
 */
package za.co.tornerix.juicer;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    /**
     * Kept only so isPortraitMode can read the current configuration.
     */
    private Context mContext;
    private SurfaceView mSurfaceView;
    /**
     * Set by start and cleared once startIfReady has really started the source, so a start asked
     * for before the surface exists is remembered.
     */
    private boolean mStartRequested;
    /**
     * Tracks the surface lifecycle; set in surfaceCreated and cleared in surfaceDestroyed.
     */
    private boolean mSurfaceAvailable;
    /**
     * Null until start is given a source; release sets it back to null.
     */
    private CameraSource mCameraSource;

    /**
     * Optional; when null, startIfReady skips overlay sizing.
     */
    private GraphicOverlay mOverlay;

    public CameraSourcePreview( Context context, AttributeSet attrs ) {
        super( context, attrs );
        Log.d("myLogsJuicer", "CameraSourcePreview:");
        mContext = context;
        mStartRequested = false;
        mSurfaceAvailable = false;

        mSurfaceView = new SurfaceView( context );
        // Without this callback mSurfaceAvailable would never become true and startIfReady would
        // never start the camera.
        mSurfaceView.getHolder().addCallback( new SurfaceCallback() );
        addView( mSurfaceView );


        // Tapping the preview switches to a randomly chosen focus mode
        mSurfaceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("myLogsJuicer", "CameraSourcePreview:onClick:");
                try {
                    Log.d("myLogsJuicer", "CameraSourcePreview:onClick: BEFORE mCameraSource.getFocusMode() = " + mCameraSource.getFocusMode());
                    // Math.random() is in [0,1), so i is 0 to 3 with equal odds; for example 0.6
                    // gives 2, which selects continuous-picture focus. The choice does not depend
                    // on the current mode.
                    int i = (int) (Math.random() * 4);
                    if (i < 1) {
                        Log.d("myLogsJuicer", "CameraSourcePreview:mSurfaceView.onClick: is Video > SET TO > AUTO");
                        cameraFocus(mCameraSource,Camera.Parameters.FOCUS_MODE_AUTO);
                        Log.d("myLogsJuicer", "CameraSourcePreview:mSurfaceView.onClick: Done2:"+mCameraSource.getFocusMode());
                    } else if (i < 2) {
                        Log.d("myLogsJuicer", "CameraSourcePreview:mSurfaceView.onClick: is AUTO > SET TO > MACRO");
                        cameraFocus(mCameraSource,Camera.Parameters.FOCUS_MODE_MACRO);
                        Log.d("myLogsJuicer", "CameraSourcePreview:mSurfaceView.onClick: Done3:"+mCameraSource.getFocusMode());
                    } else if (i < 3) {
                        Log.d("myLogsJuicer", "CameraSourcePreview:mSurfaceView.onClick: is MACRO > SET TO > PICTURE");
                        cameraFocus(mCameraSource,Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        Log.d("myLogsJuicer", "CameraSourcePreview:mSurfaceView.onClick: Done4:"+mCameraSource.getFocusMode());
                    } else {
                        Log.d("myLogsJuicer", "CameraSourcePreview:mSurfaceView.onClick: is OTHER > SET TO > VIDEO");
                        cameraFocus(mCameraSource,Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        Log.d("myLogsJuicer", "CameraSourcePreview:mSurfaceView.onClick: Done5:"+mCameraSource.getFocusMode());
                    }
                } catch (NullPointerException e){
                    Log.d("myLogsJuicer", "CameraSourcePreview:onClick: "+e);
                    try {
                        cameraFocus(mCameraSource, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } catch (NullPointerException e1){
                        Log.d("myLogsJuicer", "CameraSourcePreview:onClick: trying to execute> cameraFocus(FOCUS_MODE_CONTINUOUS_PICTURE)"+e1);
                        cameraFocus(mCameraSource,Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                } catch (RuntimeException e){
                    e.printStackTrace();
                }
                // Null-checked here because this line also runs after the catch path, where
                // mCameraSource may be null.
                Log.d("myLogsJuicer", "CameraSourcePreview:onClick: AFTER mCameraSource.getFocusMode() = " + (mCameraSource == null ? null : mCameraSource.getFocusMode()));
            }
        });

    }

    /**
     * Sets the focus mode on the Camera held privately by the CameraSource, found by reflection.
     * Falls back to a random supported mode when the requested one isn't supported.
     */
    private static boolean cameraFocus(CameraSource mCameraSource, String focusMode) {
        Log.d("myLogsJuicer", "CameraSourcePreview:cameraFocus: SETTING to =>"+focusMode);
        // Searches the source's own declared fields for one of type Camera; the break below stops
        // at the first such field, whether or not the focus change succeeded.
        Field[] declaredFields = CameraSource.class.getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getType() == Camera.class) {
                // Needed so the field can be read even if it is not public.
                field.setAccessible(true);
                try {
                    // With a null mCameraSource, reading an instance field throws
                    // NullPointerException, which the catch below turns into a false return.
                    Camera camera = (Camera) field.get(mCameraSource);
                    if (camera != null) {
                        Camera.Parameters params = camera.getParameters();
                        List<String> supportedFocusModes = params.getSupportedFocusModes();
                        Iterator iter = supportedFocusModes.iterator();
                        while (iter.hasNext())
                            Log.d("myLogsJuicer", "CameraSourcePreview:cameraFocus: Available Mode = "+iter.next());

                        // If the requested mode is unsupported, a random supported one is used
                        // instead. For example, with three modes and random 0.9, index 2 is
                        // chosen.
                        if (supportedFocusModes.contains(focusMode)) {
                            params.setFocusMode(focusMode);
                        } else {
                            int randomInt = (int) (Math.random() * supportedFocusModes.size());
                            params.setFocusMode(supportedFocusModes.get(randomInt));
                        }
                        // Changes made to a Parameters object take effect only when they are
                        // passed back through setParameters.
                        camera.setParameters(params);
                        // Returns true even when the fallback random mode was used instead of the
                        // requested one.
                        return true;
                    } else {
                        Log.d("myLogsJuicer", "CameraSourcePreview:cameraFocus: CAMERA = NULL");
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Log.e("myLogsJuicer", "CameraSourcePreview:cameraFocus: CAMERA = NULL");
                }
                break;
            }
        }
        // Reached when there is no Camera field, the camera is null, or reading the field failed.
        return false;
    }

    //==============================================================================================
    // Public
    //==============================================================================================

    /**
     * Initializes the camera and starts the camera source.
     */
    public void start( CameraSource cameraSource ) throws IOException, SecurityException {
        if( cameraSource == null ) {
            // A null source stops the previous source before the reference is overwritten; that
            // source is not released.
            stop();
        }

        mCameraSource = cameraSource;

        if( mCameraSource != null ) {
            // Only records the request; the real start waits until the surface exists.
            mStartRequested = true;
            startIfReady();
        }
    }

    public void start( CameraSource cameraSource, GraphicOverlay overlay ) throws IOException, SecurityException {
        // Stored before start so that startIfReady sees the overlay if it starts right away.
        mOverlay = overlay;
        start( cameraSource );
    }

    public void stop() {
        // Stops the source but keeps the reference, so release can still free it later.
        if( mCameraSource != null ) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if( mCameraSource != null ) {
            mCameraSource.release();
            // Cleared so later stop and release calls do nothing.
            mCameraSource = null;
        }
    }

    //==============================================================================================
    // Private
    //==============================================================================================

    private void startIfReady() throws IOException, SecurityException {
        if( mStartRequested && mSurfaceAvailable ) {
            mCameraSource.start( mSurfaceView.getHolder() );

            // Runs after start and ignores cameraFocus's result, so an unsupported mode falls back
            // to a random one and a missing camera is only logged.
            cameraFocus(mCameraSource,mCameraSource.getRequestedFocusMode());

            if( mOverlay != null ) {
                Size size = mCameraSource.getPreviewSize();
                // For example, a 1280x720 preview gives min 720 and max 1280, so the overlay gets
                // 720x1280 in portrait and 1280x720 otherwise.
                int min = Math.min( size.getWidth(), size.getHeight() );
                int max = Math.max( size.getWidth(), size.getHeight() );
                if( isPortraitMode() ) {
                    // Swap width and height sizes when in portrait, since it will be rotated by
                    // 90 degrees
                    mOverlay.setCameraInfo( min, max, mCameraSource.getCameraFacing() );
                } else {
                    mOverlay.setCameraInfo( max, min, mCameraSource.getCameraFacing() );
                }
                // Removes graphics drawn for any earlier preview.
                mOverlay.clear();
            }
            // Cleared so the many later onLayout calls do not start the source again.
            mStartRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated( SurfaceHolder surface ) {
            // Must be set before startIfReady, or its check would fail for a start that was
            // already requested.
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch( SecurityException se ) {
                Log.e( TAG,"Do not have permission to start the camera", se );
            } catch( IOException e ) {
                Log.e( TAG, "Could not start camera source.", e );
            }
        }

        @Override
        public void surfaceDestroyed( SurfaceHolder surface ) {
            // Blocks further starts until a new surface is created; the running source is not
            // stopped here.
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
        }
    }

    @Override
    protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {

        // Fallback size used when there is no source or it has no preview size yet.
        int width = 320;
        int height = 240;
        if( mCameraSource != null ) {
            Size size = mCameraSource.getPreviewSize();
            if( size != null ) {
                width = size.getWidth();
                height = size.getHeight();
            }
        }

        // Swap width and height sizes when in portrait, since it will be rotated 90 degrees
        if( isPortraitMode() ) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        final int layoutWidth = right - left;
        final int layoutHeight = bottom - top;

        // Children fill the whole layout
        int childWidth = layoutWidth;
        int childHeight = layoutHeight;

        if( childHeight > layoutHeight ) {
            childWidth = ( int ) ( ( float ) layoutHeight / height * width );
        }

        // Every child, here only the SurfaceView, is placed at the top-left of the layout with the
        // computed size.
        for( int i = 0; i < getChildCount(); ++i ) {
            getChildAt( i ).layout( 0, 0, childWidth, childHeight );
        }

        try {
            // Layout is one more trigger for a pending start, alongside start and surfaceCreated.
            startIfReady();
        } catch( SecurityException se ) {
            Log.e( TAG,"Do not have permission to start the camera", se );
        } catch( IOException e ) {
            Log.e( TAG, "Could not start camera source.", e );
        }
    }

    private boolean isPortraitMode() {
        int orientation = mContext.getResources().getConfiguration().orientation;
        if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            return false;
        }
        if( orientation == Configuration.ORIENTATION_PORTRAIT ) {
            return true;
        }

        // An orientation that is neither landscape nor portrait, such as undefined, is treated as
        // landscape.
        Log.d( TAG, "isPortraitMode returning false by default" );
        return false;
    }
}
