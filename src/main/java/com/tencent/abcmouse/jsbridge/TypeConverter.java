/*
 * Turns image data from script into saved files and reports the outcomes back to script through
 * the Cocos bridge. The two-argument generateImage decodes Base64 or data-URL text to a Bitmap and
 * writes it under a timestamp name. The one-argument form wraps that with directory creation and a
 * toast. saveImage handles URL images in steps: a permission check, the app image directory, then
 * ABCFileDownloader, whose completion notifies an optional ResultCallback and then
 * window.ImageDownloader on the GL thread. A static initializer captures the Cocos activity when
 * the class loads.
 */
package com.tencent.abcmouse.jsbridge;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.downloader.b_2;
import com.tencent.abcmouse.callback.ResultCallback;
import com.tencent.abcmouse.downloader.ABCFileDownloader;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.util.GlobalContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class TypeConverter {
    private static final String TAG = "TypeConverter";

    public static String generateImage(String img, String basePath) {
        Logger.debug(TAG, "generateImage()");
        if (null == img) return "";
        // The regex "\\\\" matches one literal backslash, so JSON-escaped text such as "\/"
        // becomes "/" before decoding.
        img = img.replaceAll("\\\\", "");
        Logger.debug(TAG, "img=" + img);
        String localPath = "";
        // JPEG is the default. Only a data:image/png prefix switches to PNG, which also selects
        // the .png extension below.
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        if (img.startsWith("data:image/png")) {
            format = Bitmap.CompressFormat.PNG;
        } else if (img.startsWith("data:image/jpeg")) {
            format = Bitmap.CompressFormat.JPEG;
        }
        try {
            // For a data URL such as "data:image/png;base64,<payload>", only the part after the
            // first comma is decoded. Any other text is treated as bare Base64.
            byte[] data = Base64.decode((img.startsWith("data:") ? img.split(",")[1] : img), Base64.DEFAULT);
            Bitmap bp = BitmapFactory.decodeByteArray(data, 0, data.length);
            String videoTypeStr = format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg";
            // basePath must already end with a separator. For example, basePath "/img/" at time
            // 12345 gives "/img/12345.png".
            String imgFilePath = basePath + System.currentTimeMillis() + videoTypeStr;
            Logger.debug(TAG, "imgFilePath=" + imgFilePath);
            OutputStream outStream = new FileOutputStream(imgFilePath);
            try {
                // Quality 90 applies to JPEG; the Android PNG encoder ignores it. Any failure
                // here, including a Bitmap that failed to decode, is caught below.
                bp.compress(format, 90, outStream);
                outStream.flush();
            } finally {
                outStream.close();
            }
            // Set only after the stream has closed without error, so "" is the failure signal that
            // callers test for.
            localPath = imgFilePath;

        } catch (final Exception e) {
            Logger.error(TAG, "错误：保存图片失败！" + e.getMessage());
        }
        return localPath;
    }

    public static boolean generateImage(String img) {
        Logger.debug(TAG, "generateImage()");
        // Adds the trailing separator that the two-argument overload expects at the end of
        // basePath.
        String basePath = StoragePaths.getImageDir(GlobalContext.getContext())+File.separator;
        File dirFile = new File(basePath);
        if (!dirFile.exists()) {
            try {
                dirFile.mkdirs();
            } catch (final Exception e) {
                Toast.makeText(GlobalContext.getContext(), "保存失败", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        String result = generateImage(img, basePath);
        // Success and failure are told apart only by whether a path came back.
        if (!result.isEmpty()) {
            Toast.makeText(GlobalContext.getContext(), "保存成功:" + result, Toast.LENGTH_LONG).show();
            return true;
        } else {
            Toast.makeText(GlobalContext.getContext(), "保存失败", Toast.LENGTH_LONG).show();
        }

        return false;
    }

    public static void saveImage(final String urlImg) {
        // Without a listener, only the script side hears about the result.
        saveImage(urlImg, null);
    }

    public static void saveImage(final String urlImg, ResultCallback listener) {
        // Checks the permission for the caller or this process. When it is not granted, script
        // gets onFailed('noPermission'), no download starts and the listener is never called.
        int ret = GlobalContext.getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean isHasWriteImagePer = (ret == PackageManager.PERMISSION_GRANTED);
        Log.d(TAG, "isHasWriteImagePer " + isHasWriteImagePer + " " + ret + " " + PackageManager.PERMISSION_DENIED + " " + PackageManager.PERMISSION_GRANTED);
        if (!isHasWriteImagePer) {
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("window.ImageDownloader.onFailed('noPermission')");
                }
            });
        } else {
            String saveDir = StoragePaths.getImageDir(GlobalContext.getContext());
            saveImage(urlImg, saveDir, listener);
        }
    }

    /**
     * Unlike the two-argument form, this one does no permission check. A null urlImg does nothing
     * and calls no callback.
     */
    public static void saveImage(final String urlImg, String saveDir, ResultCallback listener) {
        Logger.debug(TAG, "saveImage(" + urlImg + ")");
        final ResultCallback callback = listener;

        if (urlImg != null) {
            // The suffix runs from the last dot to the end, and only .jpg or .png (any case) is
            // kept. "a.PNG" keeps ".PNG", while "a.gif" or "a.png?x=1" become ".jpg".
            String suffix = urlImg.substring(urlImg.lastIndexOf("."));
            String filename = TextUtils.isEmpty(suffix) ? ".jpg" : suffix;
            if (!filename.equalsIgnoreCase(".jpg") && !filename.equalsIgnoreCase(".png")) filename = ".jpg";

            // The saved file name is the current time in milliseconds plus that suffix, for
            // example "12345.jpg" in saveDir.
            ABCFileDownloader.downloadWithoutHeader(urlImg, saveDir, String.valueOf(System.currentTimeMillis()) + filename, false, 3000)
                    .a(new b_2() {
                        @Override
                        public void onDownloadComplete(String url,File file,String filename) {
                            // The Java callback gets the local absolute path, while script is told
                            // only the source URL.
                            if (null != callback) callback.onSuccess(url,file.getAbsolutePath());
                            downloadResultCallbackSuccess(url);
                        }

                        @Override
                        public void onError(com.downloader.Error e, String s) {
                            // Both listeners receive the same message, taken from the error
                            // object.
                            if (null != callback) callback.onFailed(e.c());
                            downloadResultCallbackFailed(e.c());
                        }

                    });
        }
    }

    /**
     * With url "a.png" the script becomes window.ImageDownloader &&
     * window.ImageDownloader.onSuccess("a.png"). The && guard skips the call when that object is
     * undefined, and quote escapes the URL into a string literal.
     */
    private static void downloadResultCallbackSuccess(final String url) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            public void run() {
                String res = JSONObject.quote(url) + ")";
                Cocos2dxJavascriptJavaBridge.evalString("window.ImageDownloader && window.ImageDownloader.onSuccess(" + res);
            }
        });
    }

    /**
     * Same shape as the success path, but it passes the quoted error message to onFailed.
     */
    private static void downloadResultCallbackFailed(final String msg) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            public void run() {
                String res = JSONObject.quote(msg) + ")";
                Cocos2dxJavascriptJavaBridge.evalString("window.ImageDownloader && window.ImageDownloader.onFailed(" + res);
            }
        });
    }


    private static long mTaskId = 0;
    private static HashMap<Long,String> mTaskIdUrlMap = new HashMap<Long, String>();
    private static Cocos2dxActivity sCocos2dxActivity = null;

    static {
        // Runs once when the class is first used. If the Cocos context is set and is not a
        // Cocos2dxActivity, the cast throws and class initialization fails.
        sCocos2dxActivity = ((Cocos2dxActivity) Cocos2dxActivity.getContext());
    }
}
