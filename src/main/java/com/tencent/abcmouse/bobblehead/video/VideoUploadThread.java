/*
 * Runs a two-stage upload on its own thread: first the video file, then the cover image, passing
 * along the URL the video upload returned, with the result sent as a map of strings through
 * BobbleHeadCommon.notifyCocos. The stages are chained through upload callbacks. The video URL is
 * kept in the shared BobbleHeadCommon.uploadedVideoUrl field, and every success message reads it
 * from there.
 */
package com.tencent.abcmouse.bobblehead.video;

import android.text.TextUtils;

import com.tencent.abcmouse.bobblehead.BobbleHeadCommon;
import com.tencent.abcmouse.bobblehead.BobbleHeadUploader;
import com.tencent.abcmouse.cosupload.CosUploader;
import com.tencent.abcmouse.log.Logger;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传视频和视频封面的线程类
 */
public class VideoUploadThread extends  Thread {

    private String videoPath;
    private String coverPath;
    /**
     * Uploads the video, then the cover image, and sends the result through notifyCocos: type 6
     * after the video upload succeeds, type 7 if it fails. Every callback path clears
     * uploadThread.
     */
    public VideoUploadThread(String coverPath,String videoPath){
        this.coverPath = coverPath;
        this.videoPath = videoPath;

    }

    @Override
    public void run() {
        // The thread is created without a Runnable, so this call does nothing.
        super.run();

        // A missing path or a missing video file ends the thread silently. No message is sent and
        // uploadThread is left unchanged.
        if(TextUtils.isEmpty(this.videoPath) || TextUtils.isEmpty(this.coverPath)){
            Logger.warn("VideoUploadThread","upload failed "+videoPath+" "+coverPath);
            return;
        }
        File videoFile = new File(videoPath);
        if(!videoFile.exists()){
            return;
        }

        BobbleHeadUploader.uploadVideo("abcmouse.game.getUploadAuth", "bobble_head_video", videoFile, new CosUploader.UploadCallback() {
            // Progress is ignored; only the final outcome produces a message.
            @Override
            public void onProgress(long current, long total) {

            }

            @Override
            public void onSuccess(String url, String response) {
                // Every type 6 message sends uploadedVideoUrl as videourl. Without a cover file,
                // the type 6 message goes out at once.
                File coverFile = new File(coverPath);
                BobbleHeadCommon.uploadedVideoUrl = url;
                if(coverFile == null || !coverFile.exists()){
                    HashMap<String,String> array = new HashMap<>();
                    array.put("type","6");
                    array.put("videourl",BobbleHeadCommon.uploadedVideoUrl);
                    BobbleHeadCommon.notifyCocos(array);
                    BobbleHeadCommon.uploadThread = null;
                    return;
                }

                BobbleHeadUploader.uploadVideoPreviewImage(url, "abcmouse.game.getUploadAuth", "bobble_head_video_preview_image", "bobble_head_finished",
                        coverFile, new CosUploader.UploadCallback() {
                            @Override
                            public void onProgress(long current, long total) {

                            }

                            @Override
                            public void onSuccess(String url, String response) {
                                HashMap<String,String> array = new HashMap<>();
                                array.put("type","6");
                                array.put("videourl",BobbleHeadCommon.uploadedVideoUrl);
                                if(!TextUtils.isEmpty(response)){
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        String shareUrl = jsonObject.optString("url");
                                        Logger.warn("VideoUploadThread","shareUrl "+shareUrl);
                                        if(!TextUtils.isEmpty(shareUrl)){
                                            array.put("shareUrl",shareUrl);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                BobbleHeadCommon.notifyCocos(array);
                                BobbleHeadCommon.uploadThread = null;
                            }

                            @Override
                            public void onFail(String message) {
                                HashMap<String,String> array = new HashMap<>();
                                array.put("type","6");
                                array.put("videourl",BobbleHeadCommon.uploadedVideoUrl);
                                BobbleHeadCommon.notifyCocos(array);
                                BobbleHeadCommon.uploadThread = null;
                            }
                        });
            }

            @Override
            public void onFail(String message) {
                HashMap<String,String> array = new HashMap<>();
                array.put("type","7");
                BobbleHeadCommon.notifyCocos(array);
                BobbleHeadCommon.uploadThread = null;
            }
        });
    };


}
