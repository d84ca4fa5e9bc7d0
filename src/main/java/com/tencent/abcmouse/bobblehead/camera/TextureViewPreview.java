/*
 * Wraps a TextureView that fills the parent as the camera preview output. The texture listener
 * keeps the base preview's size in step through setDimensions, and on both creation and resize it
 * recomputes the display matrix and dispatches ready; destruction zeroes the size. setOrientation
 * stores the rotation and reapplies updateTransform, which rotates the image inside the view's own
 * rectangle by mapping its corners. Readiness depends only on whether the view currently has a
 * SurfaceTexture.
 */
package com.tencent.abcmouse.bobblehead.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Presents a camera preview in a {@link TextureView}.
 */
@TargetApi(14)
class TextureViewPreview extends CameraPreview {

    private final TextureView textureView;

    private int orientation;

    @Override
    Object getSurfaceTexture() {
        return getTexture();
    }

    TextureViewPreview(Context context, ViewGroup parent) {
        textureView = new TextureView(context);
        parent.addView(textureView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                setDimensions(width, height);
                updateTransform();
                dispatchReady();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                setDimensions(width, height);
                updateTransform();
                dispatchReady();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true leaves releasing the SurfaceTexture to the TextureView;
                // afterwards getSurfaceTexture yields null and isReady turns false.
                setDimensions(0, 0);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Do nothing
            }
        });
    }

    /**
     * @param width  The new width.
     * @param height The new height.
     */
    @TargetApi(15)
    @Override
    void setBufferSize(int width, int height) {
        // Needs the texture to exist, i.e. a call after onSurfaceTextureAvailable and before
        // destruction.
        textureView.getSurfaceTexture().setDefaultBufferSize(width, height);
    }

    @Override
    Surface getSurface() {
        // Builds a new Surface over the current texture on every call, so each caller gets its own
        // Surface object.
        return new Surface(textureView.getSurfaceTexture());
    }

    SurfaceTexture getTexture() {
        return textureView.getSurfaceTexture();
    }

    @Override
    View getView() {
        return textureView;
    }

    @Override
    Class getOutputClass() {
        return SurfaceTexture.class;
    }

    @Override
    void setOrientation(int orientation) {
        this.orientation = orientation;
        updateTransform();
    }

    @Override
    boolean isReady() {
        return textureView.getSurfaceTexture() != null;
    }

    void updateTransform() {
        final Matrix matrix = new Matrix();
        // True for 90 and 270. Example for 90 in a 1080 x 1920 view: corner (0,0) goes to (0,1920)
        // and (1080,0) goes to (0,0), so the top edge becomes the left edge while the image stays
        // inside the same 1080 x 1920 box.
        if (orientation % 180 == 90) {
            final int width = getWidth();
            final int height = getHeight();
            // 将预览矩形的四个角点映射到旋转后的位置
            final float[] srcCorners = {
                    0.f, 0.f,
                    width, 0.f,
                    0.f, height,
                    width, height
            };
            final float[] dstCorners = (orientation == 90  ?
                    new float[]{
                            0.f, height,
                            0.f, 0.f,
                            width, height,
                            width, 0.f
                    } :
                    new float[]{
                            width, 0.f,
                            width, height,
                            0.f, 0.f,
                            0.f, height
                    }
            );
            matrix.setPolyToPoly(srcCorners, 0, dstCorners, 0, 4);
        } else if (orientation == 180) {
            matrix.postRotate(180.f, getWidth() / 2, getHeight() / 2);
        }
        // For 0 or any other value the matrix stays the identity, which clears an earlier
        // rotation.
        textureView.setTransform(matrix);
    }

}
