/*
 * Wraps CosUploader for bobble-head uploads and adds the follow-up request each kind needs. The
 * three upload methods forward progress and failure to the caller's callback when one is given.
 * They differ in what follows once the file is stored: uploadVideo hands the URL straight back,
 * uploadWithStatus reports it to the backend with the current BobbleHeadCommon.cid, and
 * uploadVideoPreviewImage reports it together with workId. requestAvatar sends one or two WNS
 * requests, depending on BobbleHeadCommon.useOptimizedWav.
 */
package com.tencent.abcmouse.bobblehead;

import com.tencent.abcmouse.bobblehead.camera.BaseCameraActivity;
import com.tencent.abcmouse.cosupload.CosUploader;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wns.CommonWnsUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class BobbleHeadUploader {

    /**
     * Passes a null ext, so no MD5 is sent. On success, the caller's onSuccess comes from
     * updateUploadStatus, only after the status request returns; cid is read at that moment, not
     * when the upload started.
     */
    public static void uploadWithStatus(final String cmd,final String module, File file, final CosUploader.UploadCallback callback){

        CosUploader.uploadFile(cmd, module, file,null, new CosUploader.UploadCallback() {
            @Override
            public void onProgress(long currentSize, long totalSize) {
                if (callback!=null){
                    callback.onProgress(currentSize,totalSize);
                }
            }

            @Override
            public void onSuccess(String url, String json) {
                CosUploader.updateUploadStatus("abcmouse.extra.setUploadStatus", module, url, BobbleHeadCommon.cid, callback);
            }

            @Override
            public void onFail(String errMsg) {
                if (callback!=null){
                    callback.onFail(errMsg);
                }
            }
        });
    }

    /**
     * 上传生成的视频
     *
     * @param callback 上传的回调
     */
    public static void uploadVideo(final String cmd, final String module,File file, final CosUploader.UploadCallback callback) {
        // A plain pass-through: the caller receives the storage URL and a null json from the
        // upload itself, and no status is reported.
        Logger.info("BobbleHeadUpLoader", "upLoadVideo");
        //向后台请求
        CosUploader.uploadFile(cmd,module, file,null, new CosUploader.UploadCallback() {
            @Override
            public void onProgress(long currentSize, long totalSize) {
                if (callback!=null){
                    callback.onProgress(currentSize,totalSize);
                }
            }

            @Override
            public void onSuccess(String url, String json) {
                if (callback!=null){
                    callback.onSuccess(url,json);
                }
            }

            @Override
            public void onFail(String errMsg) {
                if (callback!=null){
                    callback.onFail(errMsg);
                }
            }
        });
    }

    /**
     * 上传生成的视频预览图
     *
     * @param callback 上传的回调
     */
    public static void uploadVideoPreviewImage(final String workId,final String uploadCmd,final String uploadModule, final String updateModule,File file, final CosUploader.UploadCallback callback) {
        Logger.info("BobbleHeadUpLoader", "upLoadVideoPreviewImage");
        //向后台请求
        CosUploader.uploadFile(uploadCmd, uploadModule,file,null, new CosUploader.UploadCallback() {
            @Override
            public void onProgress(long currentSize, long totalSize) {
                if (callback!=null){
                    callback.onProgress(currentSize,totalSize);
                }
            }

            @Override
            public void onSuccess(String url, String json) {
                // The arguments reach updateUploadStatusUrls in order, so workId fills its first
                // parameter and becomes the first entry of the reported urls array, with the
                // uploaded preview URL second. The caller's onSuccess receives the preview URL.
                CosUploader.updateUploadStatusUrls(workId,"abcmouse.extra.setUploadStatus", updateModule, url, BobbleHeadCommon.cid, callback);
            }

            @Override
            public void onFail(String errMsg) {
                if (callback!=null){
                    callback.onFail(errMsg);
                }
            }
        });
    }

    /**
     * With useOptimizedWav set, the image first goes to the avatar command, and the reply's
     * dst_img_base64 object (null if absent) is passed to activity.updateFaceModels; a parse
     * failure is printed and skipped. Without it, only the Get request is sent.
     */
    public static void requestAvatar(final String imagePath, final ABCWnsTransferCallback callback, final BaseCameraActivity activity) {
        JSONObject params = new JSONObject();
        try {
            params.put("src_img_base64", imagePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (BobbleHeadCommon.useOptimizedWav) {
            Logger.debug("BobbleHeadUpLoader", "使用新版本");
            ABCWnsTransferCallback avatarCallback = new ABCWnsTransferCallback() {
                @Override
                public void onTransferData(String tag, String json, boolean isSuccess) {
                    JSONObject jsonObject;
                    if (isSuccess) {
                        try {
                            jsonObject = new JSONObject(json);
                            JSONObject dst_img_base64 = jsonObject.optJSONObject("dst_img_base64");
                            activity.updateFaceModels(dst_img_base64);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Logger.error("BobbleHeadUpLoader", "error json:" + json);
                    }
                    // The Get request goes out whether the first request succeeded or failed, and
                    // only its result reaches the caller's callback.
                    CommonWnsUtils.sendWnsRequest("abcmouse.game.bobbleHeadAvatorGet", params.toString(), "abcmouse.game.bobbleHeadAvatorGet", callback);
                }
            };
            CommonWnsUtils.sendWnsRequest("abcmouse.game.bobble_head_avator", params.toString(), "abcmouse.game.bobble_head_avator", avatarCallback);
        } else {
            CommonWnsUtils.sendWnsRequest("abcmouse.game.bobbleHeadAvatorGet", params.toString(), "abcmouse.game.bobbleHeadAvatorGet", callback);
        }
    }
}
