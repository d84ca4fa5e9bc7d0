/*
 * Wraps a SurfaceView that fills the parent as the camera preview output. The holder callback
 * copies each new surface size into the base preview through setDimensions and announces readiness
 * with dispatchReady. A destroyed surface drops the size to 0 x 0, and isReady reads that stored
 * size, so the preview counts as ready from the first surfaceChanged until surfaceDestroyed.
 */
package com.tencent.abcmouse.bobblehead.camera;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

/**
 * Presents a live camera preview in a {@link SurfaceView}.
 */
class SurfaceViewPreview extends CameraPreview {

    final SurfaceView surfaceView;

    SurfaceViewPreview(Context context, ViewGroup parent) {
        surfaceView = new SurfaceView(context);
        parent.addView(surfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        final SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // deprecated setting
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Do nothing
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                setDimensions(width, height);
                // Ready is dispatched only while the view is not in a layout pass.
                if (!ViewCompat.isInLayout(surfaceView)) {
                    dispatchReady();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Zero dimensions make isReady return false, so the holder is no longer reported
                // as usable once its surface is gone.
                setDimensions(0, 0);
            }
        });
    }

    @Override
    Surface getSurface() {
        return getSurfaceHolder().getSurface();
    }

    @Override
    SurfaceHolder getSurfaceHolder() {
        return surfaceView.getHolder();
    }

    @Override
    View getView() {
        return surfaceView;
    }

    /**
     * Reports SurfaceHolder as the output type, matching getSurfaceHolder; the TextureView preview
     * reports SurfaceTexture instead.
     */
    @Override
    Class getOutputClass() {
        return SurfaceHolder.class;
    }

    @Override
    void setOrientation(int orientation) {
        // Nothing to do here
    }

    @Override
    boolean isReady() {
        return getWidth() != 0 && getHeight() != 0;
    }

}
