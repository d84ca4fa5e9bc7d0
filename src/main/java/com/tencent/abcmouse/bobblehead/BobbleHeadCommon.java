/*
 * Holds the bobble-head feature's shared static state and its helpers. The helpers cover storage
 * paths under the bobble-head directory, cleanup of old per-work folders, compositing a head image
 * under a cap image, sending JSON events to the Cocos JavaScript side, grabbing video frames,
 * uploading PCM recordings as WAV, and looking up codecs. The static fields are process-wide and
 * the helpers write them: getHeadImagePaths fills the three user head paths, and getBobbleHeadDir
 * fills cachePath from cid, so cid has to be set before that call. Uploads go through CosUploader,
 * and Cocos notifications are queued onto the GL thread instead of running on the caller's thread.
 */
package com.tencent.abcmouse.bobblehead;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.abcmouse.audio.recorder.PcmToWavConverter;
import com.tencent.abcmouse.bobblehead.video.VideoUploadThread;
import com.tencent.abcmouse.cosupload.CosUploader;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.util.FileUtils;
import com.tencent.abcmouse.util.GlobalContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class BobbleHeadCommon {
    public static final String TAG = "BobbleHeadCommon";
    //模版名称
    public static String folderName = "BobbleHead";
    public static String activityName;
    // 录制素材
    public static String sourceVideoName = "source.mp4";
    public static String capImageName = "cap.png";
    public static String bigHeadImagePath;
    public static String bigMouthHeadImagePath;
    public static Map<String, String> composeResultMap;

    //frameData
    public static String frameDataName = "framedatas.txt";
    public static int scene;
    //作品id
    public static int cid;
    //缓存目录路径
    public static String cachePath;
    //模版 原有的背景 音乐
    public static String bgMusicName = "bgmusic.mp3";
    //录制相关标记符
    public static VideoUploadThread uploadThread;

    public static Map<String, String> avatarMouthPathMap;

    /**
     * Controls both uploadWav and the two-step avatar request in BobbleHeadUploader; when false,
     * no WAV is produced or uploaded and only the avatar Get request is sent.
     */
    public static boolean useOptimizedWav = true;

    //头像本地存储路径
    public static String userHeadPath;

    public static String userHeadClipPath;

    public static String userMouthHeadPath;
    public static HashMap<String, String> wordsAndAudioPathMap;
    public static String composedAudioPath;
    public static String uploadVideoPath;
    public static String lastImagePath;
    public static String uploadedVideoUrl;


    public static String activitySessionTime;

    /**
     * Creates the bobble-head directory if needed, then stores and returns the three fixed
     * head-image paths in the order user_head, user_mouth_head, user_head_clip.
     */
    public static String[] getHeadImagePaths(Context context) {
        File headImage = new File(StoragePaths.getBobbleheadDir(context));
        if (!headImage.exists()) {
            headImage.mkdirs();
        }
        userHeadPath = headImage.getAbsolutePath() + "/user_head.png";
        userMouthHeadPath = headImage.getAbsolutePath() + "/user_mouth_head.png";
        userHeadClipPath = headImage.getAbsolutePath() + "/user_head_clip.png";
        return new String[]{userHeadPath, userMouthHeadPath, userHeadClipPath};
    }

    /**
     * Returns the directory itself with a trailing '/', so callers can append a bare file name.
     */
    public static String getBaseDir(Context context) {
        File fileDir = new File(StoragePaths.getBobbleheadDir(context));
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        return fileDir.getAbsolutePath() + "/";
    }

    //按作品id获取缓存目录，并记录到cachePath
    public static String getBobbleHeadDir(Context context) {
        // The folder is named by the current cid, so cid 42 gives '<bobblehead dir>/42/'; whatever
        // cid holds at call time picks the folder, and cachePath is overwritten on every call.
        File fileDir = new File(StoragePaths.getBobbleheadDir(context) + File.separator + BobbleHeadCommon.cid);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        BobbleHeadCommon.cachePath = fileDir.getAbsolutePath();
        // The separator is added only when missing, so cachePath can always be joined with a bare
        // file name.
        if (!BobbleHeadCommon.cachePath.endsWith(File.separator)) {
            BobbleHeadCommon.cachePath += File.separator;
        }
        return cachePath;
    }

    /**
     * Deletes stale subdirectories of the bobble-head directory and never touches plain files. A
     * directory is kept when its absolute path contains any whiteList entry or is contained in
     * one, so both folder names and full paths work as entries.
     */
    public static void clearOldResources(String[] whiteList) {
        String dirPath = StoragePaths.getBobbleheadDir(GlobalContext.getContext());
        if (!TextUtils.isEmpty(dirPath)) {
            try {
                File file = new File(dirPath);
                if (file.exists()) {
                    File[] files = file.listFiles();
                    if (files == null || files.length == 0) {
                        return;
                    }
                    ArrayList<File> unlisted = new ArrayList<>();
                    for (File f : files) {
                        if (!f.exists() || !f.isDirectory()) {
                            continue;
                        }
                        boolean whitelisted = false;
                        for (String white : whiteList) {
                            if (f.getAbsolutePath().contains(white) || white.contains(f.getAbsolutePath())) {
                                whitelisted = true;
                                break;
                            }
                        }
                        if (!whitelisted) {
                            unlisted.add(f);
                        }
                    }
                    // Deletion runs only when more than two directories are unmatched, and then
                    // all of them go: three stale folders are all removed, while two are all kept.
                    if (unlisted.size() > 2) {
                        for (File f : unlisted) {
                            FileUtils.deleteFile(f);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is logged and swallowed, including a null whiteList once the loop is
                // reached.
                Logger.warn(TAG, "clearRes failed !!" + e.toString());
            }
        }
    }

    //将原图和cap图按目标尺寸合成大头图片
    //originPath是原有的人物图像地址
    //capPath是画在最上层的图像地址。
    public static boolean createTargetBigHead(String originPath, String capPath, String bigHeadPath, int targetWidth, int targetHeight) {
        // Same composite at the base head size, scale 1.0.
        return createTargetBigHead(originPath, capPath, bigHeadPath, targetWidth, targetHeight, 1.0);
    }

    /**
     * Draws the origin image bottom-centred into a transparent targetWidth x targetHeight canvas,
     * then draws the cap image over it top-centred, and writes the result as PNG to bigHeadPath.
     * Returns false without writing when either source path is invalid, a target side is zero or
     * negative, the output file can't be created, or either image fails to decode.
     */
    public static boolean createTargetBigHead(String originPath, String capPath, String bigHeadPath, int targetWidth, int targetHeight, double scaleSize) {
        Bitmap originBitmap = null;
        Bitmap capBitmap;
        if (FileUtils.isPathValid(originPath) && FileUtils.isPathValid(capPath)) {
            if (targetHeight <= 0 || targetWidth <= 0) {
                Logger.info(TAG, "createTargetBigHead targetHeight or targetWidth is invalid");
                return false;
            }
            File file = FileUtils.createNewFile(bigHeadPath);
            if (file == null) {
                Logger.info(TAG, "createTargetBigHead can not create big head file");
                return false;
            }
            //准备一个背景色为透明色的bitmap，之后上面两张图往上画
            Bitmap bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.TRANSPARENT);
            //drawRect只填充不画框
            canvas.drawRect(0, 0, targetWidth, targetHeight, paint);
            //先把原图往上画
            originBitmap = BitmapFactory.decodeFile(originPath);
            if (originBitmap != null) {
                int originWidth = originBitmap.getWidth();
                int originHeight = originBitmap.getHeight();

                // The origin image is fitted inside a 110 x 145 box scaled by scaleSize, keeping
                // its aspect ratio. For a 200 x 200 origin at scale 1, 110*200 is not greater than
                // 145*200, so the width stays 110 and the height becomes 200*(110/200) = 110.
                int tempWidth = (int) (110 * scaleSize);
                int tempHeight = (int) (145 * scaleSize);
                float widthScale = tempWidth * 1.0f / originWidth;
                float heightScale = tempHeight * 1.0f / originHeight;
                // Cross-multiplying compares the box's aspect ratio with the image's without a
                // division; the bound side keeps its box length and the other side shrinks.
                if (tempWidth * originHeight > tempHeight * originWidth) {
                    tempWidth = (int) (originWidth * heightScale);
                } else {
                    tempHeight = (int) (originHeight * widthScale);
                }
                Rect rect = new Rect();
                // The head is centred horizontally and rests on the bottom edge: with a 300 x 300
                // target and the 110 x 110 head above, the rect is (95, 190, 205, 300).
                int left = (targetWidth - tempWidth) / 2;
                int top = targetHeight - tempHeight;
                rect.set(left, top, left + tempWidth, top + tempHeight);
                canvas.drawBitmap(originBitmap, null, rect, null);

                //再把cap图画在最上面
                capBitmap = BitmapFactory.decodeFile(capPath);
                if (capBitmap == null) {
                    Logger.warn(TAG, "capBitmap is null ! capPath=" + capPath);
                    bitmap.recycle();
                    originBitmap.recycle();
                    return false;
                }
                // The cap is fitted to the full target width or height in the same way and pinned
                // to the top. A 600 x 400 cap in a 300 x 300 target is width-bound, giving rect
                // (0, 0, 300, 200); a 300 x 600 cap is height-bound, so drawWidth = 300*0.5 = 150
                // and the rect is (75, 0, 225, 300).
                tempWidth = capBitmap.getWidth();
                tempHeight = capBitmap.getHeight();
                widthScale = targetWidth * 1.0f / tempWidth;
                heightScale = targetHeight * 1.0f / tempHeight;
                int drawWidth;
                if (targetWidth * tempHeight > targetHeight * tempWidth) {
                    drawWidth = (int) (tempWidth * heightScale);
                } else {
                    // targetHeight is reused here as the cap's drawn height; the origin placement
                    // above already used the original value.
                    targetHeight = (int) (tempHeight * widthScale);
                    drawWidth = targetWidth;
                }
                left = (targetWidth - drawWidth) / 2;
                top = 0;
                rect.set(left, top, left + drawWidth, top + targetHeight);
                canvas.drawBitmap(capBitmap, null, rect, null);
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    // The finally block still closes the stream and recycles all three bitmaps
                    // before this return takes effect.
                    return true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    bitmap.recycle();
                    originBitmap.recycle();
                    capBitmap.recycle();
                }
            } else {
                Logger.warn(TAG, "originBitmap is null ! originPath=" + originPath + " capPath=" + capPath + " bigHeadPath=" + bigHeadPath + " targetWidth=" + targetWidth + " targetHeight=" + targetHeight);
                return false;
            }

        } else {
            Logger.info(TAG, "createTargetBigHead path is null originPath = " + originPath + " capPath = " + capPath);
            return false;
        }


    }

    /**
     * Turns the map into a JSON object on the caller's thread, skipping any entry that put
     * rejects, then evaluates window.BobbleHeadNotification.onEventNotify(json) on the Cocos GL
     * thread. The && chain makes the call a no-op when the notifier object is absent.
     */
    public static void notifyCocos(final HashMap<String, String> hashMap) {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : hashMap.entrySet()) {
            try {
                json.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Logger.debug(TAG, "cocosEvalString " + json.toString());
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // 转义反斜杠和单引号，避免破坏JS字符串字面量
                final String escapedJson = json.toString().replace("\\", "\\\\").replace("'", "\\'");
                final String cocosEvalString = "window && window.BobbleHeadNotification && window.BobbleHeadNotification.onEventNotify('" + escapedJson + "')";
                Cocos2dxJavascriptJavaBridge.evalString(cocosEvalString);
            }
        });
    }

    /**
     * Same delivery as notifyCocos, but the raw map goes straight to the JSONObject constructor,
     * so its values need not be strings.
     */
    public static void notifyCocosRaw(final HashMap hashMap) {
        final JSONObject json = new JSONObject(hashMap);
        Logger.debug(TAG, "cocosEvalString " + json.toString());
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // 转义反斜杠和单引号，避免破坏JS字符串字面量
                final String escapedJson = json.toString().replace("\\", "\\\\").replace("'", "\\'");
                final String cocosEvalString = "window && window.BobbleHeadNotification && window.BobbleHeadNotification.onEventNotify('" + escapedJson + "')";
                Cocos2dxJavascriptJavaBridge.evalString(cocosEvalString);
            }
        });
    }

    /**
     * Opens the video, grabs a frame at timeUs microseconds and always releases the retriever.
     * Returns null when no frame is available; an exception from setDataSource reaches the caller
     * after the release.
     */
    public static Bitmap getVideoFrame(String videoPath, long timeUs) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frameBitmap;
        try {
            retriever.setDataSource(videoPath);
            // 获取指定时间的帧图像
            frameBitmap = retriever.getFrameAtTime(timeUs);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (frameBitmap != null) {
            return frameBitmap;
        }
        return null;
    }

    /**
     * Converts a recorded .pcm file to a .wav beside it and uploads the WAV with word as the ext
     * value, so the upload request also carries the file's MD5. Does nothing when useOptimizedWav
     * is false; the outcome is only logged, and callers get no callback.
     */
    public static void uploadWav(String path, String word) {
        if (!BobbleHeadCommon.useOptimizedWav) {
            Logger.debug(TAG, "不使用 优化方案 不上传wav");
            return;
        }
        // Only a trailing '.pcm' is replaced: '/a/rec.pcm' becomes '/a/rec.wav', while a path with
        // any other ending is used unchanged as the destination.
        String dstPath = path.replaceFirst("\\.pcm$", ".wav");
        PcmToWavConverter.INSTANCE.convertToWav(16000, 2048, path, dstPath);
        Logger.debug(TAG, "upload:" + dstPath + " word:" + word);
        File file = new File(dstPath);
        // The WAV file's existence is the only check that the conversion worked.
        if (file.exists()) {
            CosUploader.uploadFile("abcmouse.game.getUploadAuth", "bobble_head_wav", file, word, new CosUploader.UploadCallback() {
                @Override
                public void onProgress(long currentSize, long totalSize) {

                }

                @Override
                public void onSuccess(String url, String json) {
                    Logger.debug(TAG, "upLoadwav success：" + url);
                }

                @Override
                public void onFail(String errMsg) {
                    Logger.debug(TAG, "upLoadwav failed error = " + errMsg);
                }
            });
        } else {
            Logger.debug(TAG, "convert failed");
        }
    }

    /**
     * When regularCodecs is true the lookup uses REGULAR_CODECS, otherwise ALL_CODECS. When encoder
     * is true it looks for an encoder, otherwise a decoder. If nothing matches, the MIME type is
     * returned instead. It returns null for a null format or an exception, and only the MIME type
     * below API 21.
     */
    public static String getSupportedCodecName(boolean regularCodecs, boolean encoder, MediaFormat mediaFormat) {
        String codecName = null;
        if (mediaFormat == null) {
            return null;
        }
        String defaultCodecName = mediaFormat.getString(MediaFormat.KEY_MIME);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList mediaCodecList;
            if (regularCodecs) {
                mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            } else {
                mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            }
            try {
                // -1 means the format has no frame rate. The key may hold an int or a float; a
                // float such as 29.97 is read through the ClassCastException fallback and rounded
                // to 30.
                int formatFrameRate = -1;
                if (mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    try {
                        formatFrameRate = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                    } catch (ClassCastException e) {
                        formatFrameRate = Math.round(mediaFormat.getFloat(MediaFormat.KEY_FRAME_RATE));
                    }
                }
                // On API 21 the lookup runs with the frame-rate key cleared, and the rate is put
                // back afterwards, so the caller's format keeps its rate, stored as an integer
                // even if it was a float.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && formatFrameRate != -1) {
                    mediaFormat.setString(MediaFormat.KEY_FRAME_RATE, null);
                }
                if (encoder) {
                    codecName = mediaCodecList.findEncoderForFormat(mediaFormat);
                } else {
                    codecName = mediaCodecList.findDecoderForFormat(mediaFormat);
                }
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && formatFrameRate != -1) {
                    mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, formatFrameRate);
                }
                if (!TextUtils.isEmpty(codecName)) {
                    Logger.debug(TAG, "getSupportedCodecName codecName " + codecName);
                } else {
                    Logger.debug(TAG, "getSupportedCodecName defaultCodecName " + defaultCodecName);
                    codecName = defaultCodecName;
                }

            } catch (Exception e) {
                // Any failure inside the lookup yields null rather than the MIME fallback.
                Logger.debug(TAG, "getSupportedCodecName failed " + e.toString());
                codecName = null;
            }

        } else {
            Logger.debug(TAG, "getSupportedCodecName defaultCodecName " + defaultCodecName);
            codecName = defaultCodecName;
        }
        return codecName;
    }
}
