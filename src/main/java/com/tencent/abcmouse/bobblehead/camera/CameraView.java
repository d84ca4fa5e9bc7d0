/*
 * Opening the camera, picking preview and picture sizes and rotating the display all happen in
 * start, while stop tears down whichever backend is running. The preview surface and the camera
 * can become ready in either order, and startPreview runs from whichever comes second. Changing
 * facing or aspect ratio restarts the camera through stop then start. Callbacks hear of opening,
 * closing, pictures and errors. onMeasure sizes the preview view from the current aspect ratio.
 */
package com.tencent.abcmouse.bobblehead.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.camera.core.CameraX;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;
import androidx.lifecycle.LifecycleOwner;

import com.tencent.abcmouse.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import app.camera.preview.ViewFinderTransform;

/**
 * The bobble head camera: a preview of the aspect ratio set (its long side along the view's long
 * side, from the view's top) and still pictures as JPEG in the sensor's orientation. It runs the
 * camera through android.hardware.Camera, or through CameraX's viewfinder once setUseCameraX is
 * called. Facing 0 is the back camera, 1 the front one. start throws when no camera opens.
 */
public class CameraView extends FrameLayout {
    private static final String TAG = "CameraView";

    public interface CameraCallback {
        void onCameraOpened(CameraView cameraView);

        void onCameraClosed(CameraView cameraView);

        void onPictureTaken(CameraView cameraView, byte[] data);

        void onCameraDisconnected();

        void onCameraError();
    }

    /**
     * Every dispatch walks a copy of this list, so a callback may add or remove callbacks while
     * being notified.
     */
    private final List<CameraCallback> callbacks = new ArrayList<>();
    private final CameraPreview preview;
    /**
     * Starts at 4:3. start can replace it with the camera's nearest supported ratio.
     */
    private AspectRatio aspectRatio = AspectRatioPresets.SMALL;
    private int facing = 1;
    private Camera camera;
    /**
     * This is true only after startPreview succeeded, so stop calls stopPreview only on a running
     * preview.
     */
    private boolean showingPreview;
    private LifecycleOwner cameraXOwner;
    private Preview cameraXPreview;
    /**
     * Ensures at most one attach listener is waiting. stop clears the flag so a later attach does
     * not start CameraX.
     */
    private boolean cameraXPending;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // TextureView needs API 14, and older systems get a SurfaceView.
        preview = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new TextureViewPreview(context, this) : new SurfaceViewPreview(context, this);
        preview.setCallback(new CameraPreview.Callback() {
            @Override
            public void onSurfaceChanged() {
                // This covers the surface becoming ready after the camera opened. start's isReady
                // check covers the opposite order.
                if (camera != null) {
                    startPreview();
                }
            }
        });
    }

    /**
     * From now on the preview comes from CameraX, bound to owner's lifecycle.
     */
    public void setUseCameraX(LifecycleOwner owner) {
        cameraXOwner = owner;
    }

    public void addCallback(CameraCallback callback) {
        callbacks.add(callback);
    }

    public void start() {
        if (cameraXOwner != null) {
            startCameraX();
            return;
        }
        // Calling start again while the camera is open does nothing.
        if (camera != null) {
            return;
        }
        camera = Camera.open(cameraId());
        camera.setErrorCallback(new Camera.ErrorCallback() {
            @Override
            public void onError(int error, Camera c) {
                for (CameraCallback callback : new ArrayList<>(callbacks)) {
                    // CAMERA_ERROR_SERVER_DIED is reported as a disconnect, and every other code
                    // as a general error.
                    if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                        callback.onCameraDisconnected();
                    } else {
                        callback.onCameraError();
                    }
                }
            }
        });
        Camera.Parameters parameters = camera.getParameters();
        SizeMap previewSizes = new SizeMap();
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            previewSizes.add(new Size2(size.width, size.height));
        }
        // Swaps an unsupported ratio for the closest one by getRatio distance. For example, if the
        // asked ratio gives 1.33 and the camera offers 1.78 and 1.67, the distances are 0.44 and
        // 0.33, so 1.67 wins. With no preview sizes the asked ratio is kept.
        if (!previewSizes.getRatios().contains(aspectRatio) && !previewSizes.isEmpty()) {
            // the camera's ratio nearest the one asked for
            AspectRatio nearest = null;
            for (AspectRatio ratio : previewSizes.getRatios()) {
                if (nearest == null || Math.abs(ratio.getRatio() - aspectRatio.getRatio()) < Math.abs(nearest.getRatio() - aspectRatio.getRatio())) {
                    nearest = ratio;
                }
            }
            aspectRatio = nearest;
        }
        SortedSet<Size2> sizes = previewSizes.getSizes(aspectRatio);
        // This is null when no preview size has the ratio, and the camera then keeps its default
        // preview size. Otherwise the last size in the set's order is used.
        if (sizes != null) {
            parameters.setPreviewSize(sizes.last().getWidth(), sizes.last().getHeight());
        }
        Size2 pictureSize = null;
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            Size2 candidate = new Size2(size.width, size.height);
            // Keeps the greatest matching picture size under Size2's ordering. If none match, the
            // picture size stays at the camera's default.
            if (aspectRatio.matches(candidate) && (pictureSize == null || candidate.compareTo(pictureSize) > 0)) {
                pictureSize = candidate;
            }
        }
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());
        }
        camera.setParameters(parameters);
        camera.setDisplayOrientation(displayOrientation());
        // aspectRatio may have changed above, and onMeasure sizes the preview from it.
        requestLayout();
        if (preview.isReady()) {
            startPreview();
        }
        // This fires even when the preview is still waiting for its surface.
        for (CameraCallback callback : new ArrayList<>(callbacks)) {
            callback.onCameraOpened(this);
        }
    }

    private void startPreview() {
        try {
            // The preview's output class decides whether the camera draws to a SurfaceHolder or a
            // SurfaceTexture.
            if (preview.getOutputClass() == SurfaceHolder.class) {
                camera.setPreviewDisplay(preview.getSurfaceHolder());
            } else {
                camera.setPreviewTexture((SurfaceTexture) preview.getSurfaceTexture());
            }
            camera.startPreview();
            showingPreview = true;
        } catch (IOException e) {
            // On failure the camera stays open and showingPreview stays false.
            Logger.warn(TAG, "preview failed", e);
        }
    }

    private void startCameraX() {
        TextureView view = (TextureView) preview.getView();
        // A detached view has no display. Starting is retried from the attach listener below.
        if (view.getDisplay() == null) {
            Logger.warn(TAG, "viewfinder not attached yet");
            if (!cameraXPending) {
                cameraXPending = true;
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        // The listener removes itself, so it runs only once.
                        v.removeOnAttachStateChangeListener(this);
                        // stop may have cleared the flag before the view got attached.
                        if (cameraXPending) {
                            cameraXPending = false;
                            startCameraX();
                        }
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                    }
                });
            }
            return;
        }
        // Builds a CameraX Preview for the chosen lens from ViewFinderTransform, passing it the
        // viewfinder view.
        cameraXPreview = ViewFinderTransform.Companion.createPreview$abcmouse(new PreviewConfig.Builder()
                .setLensFacing(facing == 1 ? CameraX.LensFacing.FRONT : CameraX.LensFacing.BACK).build(), view);
        // CameraX runs the preview while the owner's lifecycle is active.
        CameraX.bindToLifecycle(cameraXOwner, cameraXPreview);
        for (CameraCallback callback : new ArrayList<>(callbacks)) {
            callback.onCameraOpened(this);
        }
    }

    public void stop() {
        // Cancels a CameraX start that is still waiting for attachment.
        cameraXPending = false;
        if (cameraXPreview != null) {
            CameraX.unbind(cameraXPreview);
            cameraXPreview = null;
            for (CameraCallback callback : new ArrayList<>(callbacks)) {
                callback.onCameraClosed(this);
            }
        }
        if (camera != null) {
            if (showingPreview) {
                // stopPreview runs only when a preview actually started.
                camera.stopPreview();
                showingPreview = false;
            }
            // Releasing frees the camera for other users. Until start runs again, camera is null.
            camera.release();
            camera = null;
            for (CameraCallback callback : new ArrayList<>(callbacks)) {
                callback.onCameraClosed(this);
            }
        }
    }

    /**
     * The JPEG goes to the callbacks; the preview then runs on.
     */
    public void takePicture() {
        if (cameraXOwner != null) {
            takeViewfinderPicture();
            return;
        }
        if (camera == null) {
            throw new IllegalStateException("camera is not open");
        }
        // Only the JPEG callback is passed, and the shutter and raw callbacks are null.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                for (CameraCallback callback : new ArrayList<>(callbacks)) {
                    callback.onPictureTaken(CameraView.this, data);
                }
                // Camera stops its preview after a picture. It restarts only if stop has not
                // released the camera in the meantime.
                if (camera != null) {
                    camera.startPreview();
                }
            }
        });
    }

    /**
     * CameraX: the viewfinder's picture, turned back to the sensor's orientation (the inverse of
     * what a picture's receiver turns it by).
     */
    private void takeViewfinderPicture() {
        // getBitmap returns null when the texture has no frame yet, and then callbacks receive
        // null data.
        Bitmap shown = ((TextureView) preview.getView()).getBitmap();
        byte[] data = null;
        if (shown != null) {
            Matrix matrix = new Matrix();
            // The matrix steps run in order: first a horizontal mirror, then a rotation of 90° for
            // the front lens or 270° for the back.
            matrix.postScale(-1, 1);
            matrix.postRotate(facing == 1 ? 90 : 270);
            Bitmap sensor = Bitmap.createBitmap(shown, 0, 0, shown.getWidth(), shown.getHeight(), matrix, true);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            sensor.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
            data = jpeg.toByteArray();
        }
        for (CameraCallback callback : new ArrayList<>(callbacks)) {
            callback.onPictureTaken(this, data);
        }
    }

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        if (this.facing == facing) {
            return;
        }
        this.facing = facing;
        // Restarts only when something is running. Otherwise the new facing is used on the next
        // start.
        if (camera != null || cameraXPreview != null) {
            stop();
            start();
        }
    }

    public void setAspectRatio(AspectRatio ratio) {
        if (ratio != null && !ratio.equals(aspectRatio)) {
            aspectRatio = ratio;
            // With CameraX, camera is null, so only the layout is redone here.
            if (camera != null) {
                stop();
                start();
            }
            requestLayout();
        }
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    /**
     * The preview's size on screen.
     */
    public Size2 getPreviewViewSize() {
        View view = preview.getView();
        return new Size2(view.getWidth(), view.getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Worked example: a 1080×1920 portrait view with a 4:3 ratio gives previewHeight =
        // min(1920, round(1080 × 1.333)) = 1440. The long side follows the view's long side,
        // capped at the view's size.
        float ratio = aspectRatio.getRatio();
        int previewWidth = width;
        int previewHeight = height;
        if (height >= width) {
            previewHeight = Math.min(height, Math.round(width * ratio));
        } else {
            previewWidth = Math.min(width, Math.round(height * ratio));
        }
        // The preview is re-measured exactly after super.onMeasure, so it takes the ratio's size
        // instead of filling the frame.
        preview.getView().measure(MeasureSpec.makeMeasureSpec(previewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(previewHeight, MeasureSpec.EXACTLY));
    }

    private int cameraId() {
        // Returns the first camera with the wanted facing. It falls back to id 0 when there is
        // none.
        int wanted = facing == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                return i;
            }
        }
        return 0;
    }

    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId(), info);
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Converts the display's rotation constant to degrees.
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera is mirrored, so its angle is negated. For example, sensor
            // orientation 270 with rotation 0 gives (360 − 270) % 360 = 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: for example, sensor orientation 90 with display rotation 90 gives (90 − 90
        // + 360) % 360 = 0.
        return (info.orientation - degrees + 360) % 360;
    }
}
