package com.tencent.abcmouse.bobblehead.camera;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * Where CameraView shows the camera's preview: a view of its own (TextureView or SurfaceView)
 * whose surface size it keeps, telling its callback each time the surface is ready.
 */
abstract class CameraPreview {

    interface Callback {
        void onSurfaceChanged();
    }

    private Callback callback;
    private int width;
    private int height;

    void setCallback(Callback callback) {
        this.callback = callback;
    }

    abstract Surface getSurface();

    abstract View getView();

    /**
     * SurfaceTexture.class or SurfaceHolder.class: what the camera's preview goes to.
     */
    abstract Class getOutputClass();

    abstract void setOrientation(int orientation);

    abstract boolean isReady();

    protected void dispatchReady() {
        if (callback != null) {
            callback.onSurfaceChanged();
        }
    }

    SurfaceHolder getSurfaceHolder() {
        return null;
    }

    Object getSurfaceTexture() {
        return null;
    }

    void setBufferSize(int width, int height) {
    }

    void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
