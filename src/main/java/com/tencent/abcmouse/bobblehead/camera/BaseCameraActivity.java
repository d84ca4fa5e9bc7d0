/*
 * Shared base for camera screens that turns face-model images sent as JSON into bitmaps, saves and
 * uploads them, and reports the resulting file paths to the game layer. updateFaceModels must fill
 * modelBitmaps before uploadHeadImages can take its optimized branch. picturePaths must hold at
 * least two entries before uploadHeadImages runs, because both branches read indexes 0 and 1.
 * Upload work runs on TaskPool tasks that read the plain fields modelBitmaps and picturePaths, and
 * the upload callbacks only log.
 */
package com.tencent.abcmouse.bobblehead.camera;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.abcmouse.bobblehead.BobbleHeadCommon;
import com.tencent.abcmouse.bobblehead.BobbleHeadReport;
import com.tencent.abcmouse.bobblehead.BobbleHeadUploader;
import com.tencent.abcmouse.cosupload.CosUploader;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.TaskPool;
import com.tencent.abcmouse.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class BaseCameraActivity extends AppCompatActivity {

    /**
     * Read by uploadHeadImages at indexes 0 and 1, which are sent as avatarpath and
     * avatarMouthPath.
     */
    public String[] picturePaths;
    protected BobbleHeadReport bobbleHeadReport = new BobbleHeadReport();

    /**
     * Insertion-ordered, so after a successful updateFaceModels it holds exactly the six keys
     * ModelA to ModelF, in that order.
     */
    protected LinkedHashMap<String, Bitmap> modelBitmaps = new LinkedHashMap<>();

    public void updateFaceModels(JSONObject dstJson) {
        if (dstJson != null) {
            // optString yields an empty string for a missing key; any key whose decode gives null
            // is filled from another model below.
            String modelAStr = dstJson.optString("ModelA");
            String modelBStr = dstJson.optString("ModelB");
            String modelCStr = dstJson.optString("ModelC");
            String modelDStr = dstJson.optString("ModelD");
            String modelEStr = dstJson.optString("ModelE");
            String modelFStr = dstJson.optString("ModelF");
            Logger.e("BaseCameraActivity", "update dected faces");
            Bitmap modelABmp = Util.base64ToBitmap(modelAStr);
            Bitmap modelBBmp = Util.base64ToBitmap(modelBStr);
            Bitmap modelCBmp = Util.base64ToBitmap(modelCStr);
            Bitmap modelDBmp = Util.base64ToBitmap(modelDStr);
            Bitmap modelEBmp = Util.base64ToBitmap(modelEStr);
            Bitmap modelFBmp = Util.base64ToBitmap(modelFStr);
            Bitmap[] checkBitmaps = new Bitmap[]{modelABmp,modelBBmp,modelCBmp,modelDBmp,modelEBmp,modelFBmp};
            Bitmap validBmp = null;
            // Picks the first decoded bitmap in A-to-F order as the fallback; if only ModelC
            // decodes, all six keys end up sharing that one bitmap.
            for (int i = 0; i < checkBitmaps.length; i++) {
                if (checkBitmaps[i] != null) {
                    validBmp = checkBitmaps[i];
                    break;
                }
            }
            // When nothing decodes, this returns before the map is cleared, so bitmaps from an
            // earlier call stay in place.
            if (validBmp == null) {
                Logger.e("BaseCameraActivity", "all bmp is null");
                return;
            }
            // The map is cleared only once a fallback exists, so the six puts below always leave
            // six entries, which uploadHeadImages checks for.
            modelBitmaps.clear();

            if (modelABmp != null)
                modelBitmaps.put("ModelA", modelABmp);
            else
                modelBitmaps.put("ModelA", validBmp);

            if (modelBBmp != null)
                modelBitmaps.put("ModelB", modelBBmp);
            else
                modelBitmaps.put("ModelB", validBmp);

            if (modelCBmp != null)
                modelBitmaps.put("ModelC", modelCBmp);
            else
                modelBitmaps.put("ModelC", validBmp);

            if (modelDBmp != null)
                modelBitmaps.put("ModelD", modelDBmp);
            else
                modelBitmaps.put("ModelD", validBmp);

            if (modelEBmp != null)
                modelBitmaps.put("ModelE", modelEBmp);
            else
                modelBitmaps.put("ModelE", validBmp);

            if (modelFBmp != null)
                modelBitmaps.put("ModelF", modelFBmp);
            else
                modelBitmaps.put("ModelF", validBmp);
        } else {
            Logger.e("BaseCameraActivity", "dstJson is null");
        }
    }

    protected void uploadPictures(String[] picturePaths) {
        // The null check runs inside the task, so a null array only logs on the worker; the
        // returned task is passed the activity lifecycle through autoDispose.
        TaskPool.execute(() -> {
            if (picturePaths == null ) {
                Logger.d("BaseCameraActivity", "upLoadPicture failed because mPicturePaths is null");
                return;
            }

            for (int i = 0; i < picturePaths.length; i++) {
                // Files missing on disk are skipped without a log.
                File file = new File(picturePaths[i]);
                if (file.exists()) {
                    String biz = "";
                    // Only exact string matches with the three BobbleHeadCommon paths choose an
                    // upload category; any other path leaves biz empty and is not uploaded.
                    if (BobbleHeadCommon.userHeadPath.equals(picturePaths[i])) {
                        biz = "bobble_head_avatar";
                    }
                    else if (BobbleHeadCommon.userMouthHeadPath.equals(picturePaths[i])) {
                        biz = "bobble_head_mouth_avatar";
                    }
                    else if (BobbleHeadCommon.userHeadClipPath.equals(picturePaths[i])) {
                        biz = "bobble_head_avatar_full";
                    }

                    if (!TextUtils.isEmpty(biz)) {
                        BobbleHeadUploader.uploadWithStatus("abcmouse.game.getUploadAuth", biz, file, new CosUploader.UploadCallback() {
                            @Override
                            public void onProgress(long currentSize, long totalSize) {
                            }

                            @Override
                            public void onSuccess(String url, String json) {
                                Logger.info("BaseCameraActivity", "upLoadPicture success" + url);
                            }

                            @Override
                            public void onFail(String errMsg) {
                                Logger.info("BaseCameraActivity", "upLoadPicture failed error = " + errMsg);
                            }
                        });
                    }
                }
            }
        }).autoDispose(getLifecycle());
    }


    // Saves the open-mouth model images, uploads them and notifies the game.
    protected void uploadHeadImages() {
        // The optimized branch needs the flag plus the six bitmaps from updateFaceModels;
        // otherwise only the two picture paths are sent, with no model map, on the calling thread.
        if (BobbleHeadCommon.useOptimizedWav && modelBitmaps.size() >= 6) {
            TaskPool.execute(() -> {
                HashMap<String, String> modelPngMap = new HashMap<>();
                Iterator<String> keys = modelBitmaps.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Builds one PNG path per key, such as headImageOpen_ModelA.png under the base
                    // directory; the path goes into the map before the save is attempted.
                    String modelPath = BobbleHeadCommon.getBaseDir(BaseCameraActivity.this) + "headImageOpen_" + key + ".png";
                    modelPngMap.put(key, modelPath);
                    saveBitmap(modelPath, modelBitmaps.get(key));

                    File file = new File(modelPath);
                    // saveBitmap reports failure only through logs, so existence is checked here;
                    // break skips the remaining keys, but the bitmaps are still recycled and the
                    // game is still notified with the paths gathered so far.
                    if (!file.exists()) {
                        Logger.e("BaseCameraActivity", "file not exist");
                        break;
                    }
                    // 正在上传文件
                    CosUploader.uploadFile("abcmouse.game.getUploadAuth", "bobble_head_mouth_avatar_9", file, key, new CosUploader.UploadCallback() {
                        @Override
                        public void onProgress(long currentSize, long totalSize) {
                        }

                        @Override
                        public void onSuccess(String url, String json) {
                            Logger.info("BaseCameraActivity", "upLoadPicture success：" + url);
                        }

                        @Override
                        public void onFail(String errMsg) {
                            Logger.info("BaseCameraActivity", "upLoadPicture failed error = " + errMsg);
                        }
                    });
                }
                // keys can share one bitmap, so they are recycled once all are written
                for (Bitmap bitmap : modelBitmaps.values()) {
                    bitmap.recycle();
                }
                // Values are typed as Object here because avatarMouthPathDic nests the
                // key-to-PNG-path map.
                HashMap<String, Object> callBackMap = new HashMap<>();
                callBackMap.put("type", "1");
                callBackMap.put("avatarpath", picturePaths[0]);
                callBackMap.put("avatarMouthPath", picturePaths[1]);
                callBackMap.put("avatarMouthPathDic", modelPngMap);
                BobbleHeadCommon.notifyCocosRaw(callBackMap);
            });
        } else {
            HashMap<String, String> callBackMap = new HashMap<>();
            callBackMap.put("type", "1");
            callBackMap.put("avatarpath", picturePaths[0]);
            callBackMap.put("avatarMouthPath", picturePaths[1]);
            BobbleHeadCommon.notifyCocos(callBackMap);
        }
    }


    /**
     * Writes bmp to path as a PNG; a null or recycled bitmap only logs, and a caught failure is
     * logged and the file deleted instead of throwing.
     */
    protected void saveBitmap(String path, Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) {
            File file = new File(path);
            // An existing file is deleted first; FileOutputStream below creates the file again and
            // writes from the start in either case.
            if(!file.exists()){
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            FileOutputStream outStream = null;
            try {
                outStream = new FileOutputStream(file);
                // Quality 80 has no effect on PNG, which is lossless.
                boolean saved = bmp.compress(Bitmap.CompressFormat.PNG, 80, outStream);
                outStream.flush();
                outStream.close();
                // A false result is turned into an IOException so it goes through the same
                // delete-and-log cleanup below; the stream is already closed by then.
                if (!saved) {
                    throw new IOException("compress returned false");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                file.delete();
                Logger.info("BaseCameraActivity", "saveBitmap faild... " + path);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
                Logger.info("BaseCameraActivity", "saveBitmap faild... " + path);
                return;
            }
            Logger.info("BaseCameraActivity", "saveBitmap success ... "+path);
        } else {
            Logger.info("BaseCameraActivity", "saveBitmap faild...");
        }
    }

}
