/*
 * Opens the front camera at a small preview size, converts throttled NV21 frames to mirrored
 * bitmaps with RenderScript, and runs two face models on them in turn. The constructor opens and
 * configures the camera, the load methods register the "has_no" and "far_close" models, and
 * startIdentify starts the preview. stopIdentify releases camera, RenderScript and texture, so an
 * instance is not restarted after stopping. One preview buffer is handed back to the camera after
 * each callback while identifying is true. Only the far-close identification reaches
 * FrameListener.onResult; the has-no result is just logged.
 */
package com.tencent.abcmouse.eyeprotector;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import com.media_lab.ai_edu_sdk_android.FaceIdentifyInterface;
import com.tencent.abcmouse.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;

public class FaceCameraHelper implements Camera.PreviewCallback{
    /**
     * Stay -1 until openCamera picks a size; the negative value is what triggers that choice.
     */
    private int previewWidth = -1, previewHeight = -1;
    //预览图像的宽，高设置
    private Camera camera;
    //相机提供
    private Context context;
    private RenderScript renderScript;
    private ScriptIntrinsicYuvToRGB yuvToRgbScript;
    /**
     * Null inputTypeBuilder marks that the allocations still have to be built on the next
     * processed frame.
     */
    private Type.Builder inputTypeBuilder, outputTypeBuilder;
    private Allocation inputAllocation, outputAllocation;
    /**
     * The only buffer given to the camera; with setPreviewCallbackWithBuffer no frame arrives
     * unless it has been queued again.
     */
    private byte[] previewBuffer;
    private FaceIdentifyInterface faceIdentifier;
    /**
     * While true, each preview callback queues the buffer again; stopIdentify clears it first so
     * callbacks stop feeding the camera.
     */
    private boolean identifying = false;
    // 远近识别模型标识符
    private String farCloseModelName = "far_close";
    // 有无人识别模型标识符
    private String hasNoModelName = "has_no";
    // 预览
    private SurfaceTexture previewTexture = new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

    /**
     * At 500 ms no more than two frames a second are processed, and since the models alternate,
     * each runs at most about once a second.
     */
    private long minFrameIntervalMs = 500; //最小的帧率间隔时间点，单位ms
    private long lastFrameTime = 0;
    /**
     * -1 until the loader calls back; only 0 counts as loaded, and no frame is sent to a model
     * before that.
     */
    private int hasNoLoadResult = -1;
    private int farCloseLoadResult = -1;
    private FrameListener listener;
    /**
     * Toggles between 1 and 0 on each processed frame to choose the model.
     */
    private int frameCounter = 0;

    /**
     * Without both permissions it returns early, leaving context, camera, identifier and
     * RenderScript null; the load methods then do nothing and startIdentify logs an error.
     */
    public FaceCameraHelper(Context context){
        if (!hasPermission(context)) {
            Logger.debug("FaceCameraHelper", "[FaceCameraHelper] hasPermission error");
            return;
        }
        this.context = context;
        faceIdentifier = new FaceIdentifyInterface(context);//初试化模型加载器
        openCamera();
        renderScript = RenderScript.create(context);
        yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(
                renderScript, Element.U8_4(renderScript));
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    public void loadHasNoModel(){
        if(faceIdentifier!=null) {
            faceIdentifier.loadModel(hasNoModelName, new FaceIdentifyInterface.ModelLoadResultCallback() {
                @Override
                public void onModelLoaded(int results) {
                    hasNoLoadResult = results;
                    if (hasNoLoadResult != 0) {
                        Logger.info("FaceCameraHelper", "有无模型加载失败！");
                    } else {
                        Logger.info("FaceCameraHelper", "有无模型加载成功！");
                    }
                }
            });
        }
    }
    public void loadFarCloseModel(){
        if(faceIdentifier!=null){
            faceIdentifier.loadModel(farCloseModelName, new FaceIdentifyInterface.ModelLoadResultCallback() {
                @Override
                public void onModelLoaded(int results) {
                    farCloseLoadResult = results;
                    if (farCloseLoadResult != 0) {
                        Logger.info("FaceCameraHelper", "远近模型加载失败！");
                    } else {
                        Logger.info("FaceCameraHelper", "远近模型加载成功！");
                    }
                }
            });
        }
    }
    /**
     * Exceptions are only logged; if opening fails camera stays null and startIdentify skips the
     * preview.
     */
    private void openCamera() {
        //打开前置摄像头
        try {
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            Camera.Parameters params = camera.getParameters();
            //1, 设置预览格式
            params.setPreviewFormat(ImageFormat.NV21);

            //根据相机接口的调用传递相应的宽和高，以调用最相似的分辨率
            if(previewHeight < 0) {
                //获得最匹配的分辨率
                Camera.Size cs = chooseNearestPreviewSize(params);
                //设置预览大小
                previewHeight = cs == null? 144 : cs.height;
                // If the camera lists no sizes, 176x144 is used.
                previewWidth = cs == null? 176 : cs.width;
            }

            params.setPreviewSize(previewWidth, previewHeight);

            //2, 应用参数设置
            camera.setParameters(params);

            // NV21 takes 12 bits per pixel, so 176x144 needs 176*144*3/2 = 38016 bytes.
            int bufferSize = previewHeight*previewWidth*3/2;
            previewBuffer = new byte[bufferSize];
            camera.addCallbackBuffer(previewBuffer);
            camera.setPreviewCallbackWithBuffer(this);

            camera.setPreviewTexture(previewTexture);//设置预览Texture
        } catch (Exception e) {
            Logger.warn("FaceCameraHelper", "start preview failed", e);
        }
    }

    /**
     * 根据Camera提供的分辨率，找到与设置的最接近的分辨率
     */
    private Camera.Size chooseNearestPreviewSize(Camera.Parameters params) {
        Camera.Size nearest = null;
        List<Camera.Size> list = params.getSupportedPreviewSizes();
        if(list != null && list.size() != 0) {
            for (Camera.Size cs : list) {
                Logger.info("FaceCameraHelper", "support size:width:"+cs.width+",height:"+cs.height);
            }

            // Only width is compared with 176; height is whatever the chosen entry has. Ties keep
            // the earlier entry because an equal distance is skipped, e.g. widths 320, 160, 192
            // give distances 144, 16, 16 and pick 160.
            int goalWidth = 176;
            int diff = -1;
            int size = list.size();
            int position = 0;

            for (int n = 0; n < size; ++n) {
                Camera.Size s = list.get(n);
                int distance = Math.abs(s.width - goalWidth) ;
                if(diff >= 0) {
                    if(diff <= distance) {
                        continue;
                    }
                }
                diff = distance;
                position = n;
            }
            Logger.info("FaceCameraHelper", "nearest size width:"+ list.get(position).width+",height:"+list.get(position).height);
            nearest = list.get(position);
        }

        return nearest;
    }

    /**
     * Stops the preview and releases the camera, so that the next detection can open it.
     */
    public void stopIdentify(){
        // Cleared first so a callback still running does not queue the buffer on a camera being
        // released.
        identifying = false;
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (inputAllocation != null) {
            inputAllocation.destroy();
            // processFrame builds both allocations together, so one null check covers them;
            // clearing inputTypeBuilder lets a later frame rebuild them.
            outputAllocation.destroy();
            inputAllocation = null;
            outputAllocation = null;
            inputTypeBuilder = null;
        }
        if (renderScript != null) {
            yuvToRgbScript.destroy();
            renderScript.destroy();
            yuvToRgbScript = null;
            renderScript = null;
        }
        if (previewTexture != null) {
            // The texture is released for good; openCamera is not called again on this instance.
            previewTexture.release();
            previewTexture = null;
        }
    }
    public void startIdentify(){
        // Set even when the permission check fails, though nothing is previewed then.
        identifying =true;
        if (!hasPermission(context)) {
            Logger.error("FaceCameraHelper", "[startIdentify] hasPermission error");
            return;
        }
        if(camera!=null) {
            camera.startPreview();
            // The camera only fills queued buffers, so the buffer is queued again here.
            camera.addCallbackBuffer(previewBuffer);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        long curTime = System.currentTimeMillis() ;
        // Frames within 500 ms of the last processed one are dropped, but the buffer still goes
        // back so the next frame is delivered. lastFrameTime starts at 0, so the first frame
        // always passes.
        if(curTime - lastFrameTime < minFrameIntervalMs){
            if (identifying) {
                camera.addCallbackBuffer(previewBuffer);
            }
            return;
        }
        lastFrameTime = curTime;
        processFrame(data,camera);
        if (identifying) {
            camera.addCallbackBuffer(previewBuffer);
        }
    }

    private void processFrame(byte[] data, Camera camera) {
        //情况1，获得data的大小； 2，获得预览的尺寸；
        Camera.Parameters params = camera.getParameters();
        Camera.Size previewSize = params.getPreviewSize();
        // 交替执行识别模型
        frameCounter = (frameCounter+1) % 2;
        //再回调线程中进行图像处理
        try {
            // Allocations are sized from the first frame only, so later frames must keep the same
            // data length and preview size.
            if (inputTypeBuilder == null) {
                inputTypeBuilder = new Type.Builder(renderScript, Element.U8(renderScript)).setX(data.length);
                inputAllocation = Allocation.createTyped(renderScript, inputTypeBuilder.create(), Allocation.USAGE_SCRIPT);
                outputTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(previewSize.width).setY(previewSize.height);
                outputAllocation = Allocation
                        .createTyped(renderScript, outputTypeBuilder.create(), Allocation.USAGE_SCRIPT);
            }
            inputAllocation.copyFrom(data);
            yuvToRgbScript.setInput(inputAllocation);
            yuvToRgbScript.forEach(outputAllocation);
            Bitmap bitmap = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888);
            outputAllocation.copyTo(bitmap);

            Matrix matrix = new Matrix();
            // Scaling x by -1 mirrors the front-camera image horizontally; createBitmap keeps
            // width and height unchanged.
            matrix.postScale(-1,1);   //镜像水平翻转
            Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, previewSize.width, previewSize.height, matrix, true);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The mirrored bitmap goes through JPEG at quality 100, and the decoded copy is what
            // the listener and models receive.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            Bitmap resultBitmap = decodeStreamToBitmap(stream);
            if(resultBitmap == null)
                return;
            if(listener != null){
                listener.onFrame(resultBitmap);
            }
            // Each identification needs its model loaded (result 0) and the matching counter
            // parity; otherwise that frame runs no model.
            if(farCloseLoadResult == 0 && frameCounter %2 == 1){
                Logger.debug("FaceCameraHelper", "进行人像远近识别");
                faceIdentifier.identifyFace(resultBitmap, farCloseModelName, new FaceIdentifyInterface.PreResultCallback() {
                    @Override
                    public void onPreResult(String result, String result2, long id) {
                        Logger.debug("FaceCameraHelper", "识别结果: " +result+"  "+result2);
                        if(listener != null){
                            // Unless result contains "has" and result2 contains "close", the
                            // second value becomes "far", which the controller reads as not too
                            // close.
                            if (result.contains("has") && result2.contains("close")) {
                                listener.onResult(result, result2, id);
                            } else {
                                listener.onResult(result, "far", id);
                            }
                        }
                    }
                });
            }
            if(hasNoLoadResult == 0&& frameCounter %2 == 0){
                Logger.debug("FaceCameraHelper", "进行人像有无识别");

                // The has-no result is only logged; the listener is never called from here.
                faceIdentifier.identifyFace(resultBitmap, hasNoModelName, new FaceIdentifyInterface.PreResultCallback() {
                    @Override
                    public void onPreResult(String result, String result2, long id) {
                        Logger.debug("FaceCameraHelper", "识别结果: " +result+"  "+result2);
                    }
                });
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the JPEG bytes at full size and returns null if decoding fails or throws. The soft
     * reference is read at once, so the caller gets an ordinary strong reference.
     */
    private static Bitmap decodeStreamToBitmap(ByteArrayOutputStream outstr) {
        Bitmap tmp = null;
        byte[] data = null;
        InputStream is = null;
        try {
            data = outstr.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            is = new ByteArrayInputStream(data);
            SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(BitmapFactory.decodeStream(
                    is, null, options));
            tmp = softRef.get();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return tmp;
    }

    /**
     * onFrame receives every processed bitmap; onResult receives only far-close identifications,
     * with the id passed through from the identifier.
     */
    public interface FrameListener{
        public void onFrame(Bitmap bitmap);
        public void onResult(String resultHasNo, String resultFarClose, long id);
    }

    // 权限相关
    private boolean hasPermission(Context context) {
        // A null context fails the check. From API 23 both CAMERA and WRITE_EXTERNAL_STORAGE must
        // be granted at runtime; earlier versions grant them at install time, so true is returned.
        if(context == null) {
            return false;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED &&
                    context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }
}
