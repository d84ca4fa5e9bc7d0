/*
 * Shares a file to QQ or WeChat, trims a flat black border off a saved image, and either returns
 * the image as a base64 data URI or uploads it. Trimming always rewrites the image file in place
 * before it is read or uploaded. Uploads take one of two routes, picked by a remote config flag.
 * One goes through CosUploader and then sends a WNS report. The other sends one WNS request
 * carrying the whole file as base64. On every path that reaches a response, the local file is
 * deleted and window.Painting.uploadCallback is called on the Cocos GL thread, through the
 * activity held in a static field.
 */
package com.tencent.abcmouse.util;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.cosupload.CosUploader;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wns.CommonWnsUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class FileShareUtils {
    private static final String TAG = "FileShareUtils";
    /**
     * Read and cast once, when the class is initialised, so every later upload callback posts to
     * whichever activity was current at that moment.
     */
    private static Cocos2dxActivity cocosActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();


    // 用户选择分享的时候，可以选择qq/微信
    public static void showShareWayWindow(final Context context, final String filepath) {
        // The order of these labels matters: the switch below maps index 0 to QQ and index 1 to
        // WeChat.
        String items[] = {"QQ", "微信"};
        // With a null context, no dialog is shown and nothing is shared.
        if(context != null){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder
                    .setTitle("选择发送方式")  //设置标题
                    .setIcon(R.drawable.filedialog_send)
                    .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {  //添加单选按钮
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 这里先将选择框隐藏
                            dialog.dismiss();
                            // Any index other than 0 or 1 only closes the dialog.
                            switch (which) {
                                case 0:
                                    shareLogViaQQ(context, filepath);
                                    break;
                                case 1:
                                    shareLogViaWechat(context, filepath);
                                    break;
                            }
                        }
                    });

            builder.create().show();
        }
    }

    /**
     * Sends the file by path, not by content, as a file message to a WeChat chat session; the
     * message title is the last path segment.
     */
    public static void shareLogViaWechat(Context context, String filePath) {
        WXFileObject fileObject = new WXFileObject();
        fileObject.filePath = filePath;

        WXMediaMessage mediaMessage = new WXMediaMessage(fileObject);
        // For "/sdcard/logs/a.zip" the title is "a.zip"; with no slash, lastIndexOf gives -1, so
        // the whole string is used.
        mediaMessage.title = filePath.substring(filePath.lastIndexOf("/") + 1);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current millisecond timestamp, as text, labels this request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = mediaMessage;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        final IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        api.sendReq(req);
    }

    public static void shareLogViaQQ(Context context, String filePath) {
        // 分享文件给qq好友
        Intent intent = new Intent(Intent.ACTION_SEND);
        ComponentName comp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        intent.setComponent(comp);
        Logger.verbose(TAG, filePath);
        File f = new File(filePath);
        // The authority is the package name plus ".fileprovider"; getUriForFile throws
        // IllegalArgumentException if the file lies outside that provider's configured paths.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", f);
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        // 文件类型
        intent.setType("*/*");

        // The chooser is started from GlobalContext's context instead of the passed one; the
        // new-task flag lets that start work from a context that is not an Activity.
        Intent chooser = Intent.createChooser(intent, "发送");
        // 使用新的任务栈启动
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GlobalContext.getContext().startActivity(chooser);
    }

    /**
     * Returns "data:image/png;base64," followed by the image re-encoded as PNG. Base64.DEFAULT
     * wraps the output with line breaks.
     */
    public static String readBase64Image(String filePath) {
        // The file must decode to a bitmap; otherwise decodeFile returns null and the size log on
        // the next line throws.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);

        Logger.verbose(TAG, "bitmap width: " + bitmap.getWidth() + " height: " + bitmap.getHeight());

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        byte[] byteArray = stream.toByteArray();

        byte[] encode = Base64.encode(byteArray,Base64.DEFAULT);

        String fileName = "data:image/png;base64,";
        fileName += new String(encode);

        return fileName;
    }

    /**
     * Finds the box around every pixel whose colour differs from c and crops to it. Columns are
     * scanned from the left, then rows from the top (from leftStart on), then columns from the
     * right, then rows from the bottom. Each later scan only checks the range the earlier ones
     * left open. Colours are compared as exact ARGB ints.
     */
    static Bitmap trim(Bitmap bmp, int c) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // A bitmap 1 pixel wide or tall comes back as the same object, uncropped.
        if (w <= 1 || h <= 1) {
            return bmp;
        }
        // Pixels are stored row by row, so pixel (x, y) sits at index x + y * width in every scan
        // below.
        int[] pix = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pix, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int leftStart = 0;
        leftScan:
        for (; leftStart < bmp.getWidth(); leftStart++) {
            for (int j = 0; j < bmp.getHeight(); j++) {
                if (pix[leftStart + j * bmp.getWidth()] != c) {
                    break leftScan;
                }
            }
        }
        // 没找到其他颜色时回到起点
        if (leftStart >= bmp.getWidth()) {
            // An image made only of c resets leftStart to 0, so the top scan still covers every
            // column.
            leftStart = 0;
        }
        int topStart = 0;
        topScan:
        for (; topStart < bmp.getHeight(); topStart++) {
            for (int j = leftStart; j < bmp.getWidth(); j++) {
                if (pix[topStart * bmp.getWidth() + j] != c) {
                    break topScan;
                }
            }
        }
        if (topStart >= bmp.getHeight()) {
            topStart = 0;
        }
        int rightStart = bmp.getWidth() - 1;
        rightScan:
        for (; rightStart >= leftStart; rightStart--) {
            for (int j = bmp.getHeight() - 1; j >= topStart; j--) {
                if (pix[rightStart + j * bmp.getWidth()] != c) {
                    break rightScan;
                }
            }
        }
        // 没找到其他颜色时取整幅宽度
        if (rightStart < leftStart) {
            // w and h act as markers meaning no other colour was found; the fallback crop clamps
            // them back with Math.min.
            rightStart = w;
        }
        int bottomStart = bmp.getHeight() - 1;
        bottomScan:
        for (; bottomStart >= topStart; bottomStart--) {
            for (int j = bmp.getWidth() - 1; j >= leftStart; j--) {
                if (pix[bottomStart * bmp.getWidth() + j] != c) {
                    break bottomScan;
                }
            }
        }
        if (bottomStart < topStart) {
            bottomStart = h;
        }
        // When the box is big enough, the first crop shaves 6 more rows off the top, 7 columns off
        // the right and 2 rows off the bottom. Example: a box with left=10, top=20, right=89,
        // bottom=79 gives a 73x52 crop from (10,26). An all-black 100x100 image gets the markers
        // and becomes 94x93 from (0,6).
        int offsetPix = 6;
        if (bottomStart - topStart - offsetPix > 0 && rightStart - leftStart - offsetPix - 1 > 0) {
            return Bitmap.createBitmap(bmp, leftStart, topStart + offsetPix,
                    rightStart - leftStart - offsetPix, bottomStart - topStart - offsetPix - 1);
        } else {
            // The fallback keeps the exact inclusive box, for example left=0, right=4 gives width
            // 5.
            return Bitmap.createBitmap(bmp, leftStart, topStart, Math.min(rightStart + 1, w)
                    - leftStart, Math.min(bottomStart + 1, h) - topStart);
        }

    }

    static Bitmap trimBlack(Bitmap bmp) {
        return trim(bmp, Color.BLACK);
    }

    static Bitmap trimTransparent(Bitmap bmp) {
        return trim(bmp, Color.TRANSPARENT);
    }

    /**
     * A null bitmap writes nothing. An existing file at the path is deleted and recreated; if
     * there is none, the missing parent folders are made first.
     */
    public static void savePic(Bitmap bmp, String strFileName, Bitmap.CompressFormat format) {
        if(null != bmp) {
            FileOutputStream fos = null;
            File file = new File(strFileName);
            if (file.exists()) {
                file.delete();
            } else {
                if (!file.exists()) {
                    if (null != file.getParentFile() && !file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                }
            }

            try {
                file.createNewFile();
                fos = new FileOutputStream(file);
                if (null != fos) {
                    // Quality 80 only affects lossy formats; PNG ignores it.
                    bmp.compress(format, 80, fos);
                    fos.flush();
                }
            } catch (IOException e) {
                // Write errors are only logged, never rethrown, so callers cannot tell whether the
                // file was replaced.
                Logger.error(TAG, "图片写入失败：" + e.getMessage());
            } finally {
                // The bitmap is always recycled, even when the write fails, so the caller must not
                // use it after this call.
                bmp.recycle();
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Logger.error(TAG, "图片写入失败：" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Overwrites filepath with the trimmed PNG and then uploads that same file.
     */
    public static void trimAndUploadImage(String filepath, final String activityId, final String gameResultId, final String memberId) {
        try{
            Bitmap bitmap = BitmapFactory.decodeFile(filepath);
            Bitmap bitmapTrim = trimBlack(bitmap);
            savePic(bitmapTrim, filepath, Bitmap.CompressFormat.PNG);
            uploadImage(filepath, activityId, gameResultId, memberId);
        }
        catch (OutOfMemoryError e ) {
            // If decoding or trimming runs out of memory, the upload is skipped and no JavaScript
            // callback is ever made.
            Logger.warn(TAG, "", e);
        }
    }
    /**
     * The route depends on config GlobalComm/UploadPicByCos, which defaults to "1". Only the exact
     * value "1" picks the CosUploader route; any other value sends the file inline through WNS.
     */
    public static void uploadImage(final String filepath, final String activityId, final String gameResultId, final String memberId) {
        try{
            final String useCosString = ABCWnsConfigParser.getStringConfig("GlobalComm", "UploadPicByCos", "1");
            if (!TextUtils.isEmpty(useCosString) && useCosString.equals("1")) {
                final long startTime = System.currentTimeMillis();
                File file = new File(filepath);
                // The MD5 and start time are taken before the upload starts, so the report
                // describes the file as it was sent and includes the time the upload took.
                final String md5 = MD5.getMD5(file);

                CosUploader.uploadFile("abcmouse.game.getUploadAuth", "paint",  file, "jpg", new CosUploader.UploadCallback() {
                    @Override
                    public void onProgress(long progress, long max) {

                    }

                    @Override
                    public void onSuccess(String url, String json) {
                        Logger.debug(TAG, "CosHttpUploader uploadImage onSuccess " + url);
                        reqWnsUploadPaint(true, 0, "ok");
                    }

                    @Override
                    public void onFail(String msg) {
                        Logger.debug(TAG, "CosHttpUploader uploadImage onFail " + msg);
                        reqWnsUploadPaint(false, -1, msg);
                    }

                    // Reports the upload result over WNS: upload_ret is 0 on success and -1 on
                    // failure, and upload_msg carries "ok" or the error message.
                    private void reqWnsUploadPaint(final boolean isOk, int uploadRet, String uploadMsg) {
                        String tag = "abcmouse.extra.upload_paint";
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // Integer.valueOf throws for a non-numeric activityId. The catch below
                            // then logs it, and none of the keys after this one are added to the
                            // report.
                            jsonObject.put("activity_id", Integer.valueOf(activityId));
                            jsonObject.put("game_result_id", gameResultId);
                            jsonObject.put("md5", md5);
                            jsonObject.put("ext", "jpg");
                            jsonObject.put("upload_ret", uploadRet);
                            jsonObject.put("upload_msg", uploadMsg);
                            jsonObject.put("upload_time_cost", System.currentTimeMillis() - startTime);
                        } catch (Exception e) {
                            Logger.info(TAG, "uploadImage exception=", e);
                        }

                        CommonWnsUtils.sendWnsRequest(tag, jsonObject.toString(), "abcmouse.extra.upload_paint", new ABCWnsTransferCallback() {
                            @Override
                            public void onTransferData(String wnsTag, String json, boolean isSuccess) {
                                Logger.debug(TAG, "wnsTag=" + wnsTag + " json=" + json + " isSuccess=" + isSuccess);

                                cocosActivity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        File file = new File(filepath);
                                        file.delete();

                                        // JavaScript gets true only when both the upload and the
                                        // WNS report succeeded; the file is deleted either way.
                                        Cocos2dxJavascriptJavaBridge.evalString("window.Painting.uploadCallback(" + (isOk && isSuccess) + ")");
                                    }
                                });
                            }
                        });
                    }
                });
            } else {
                // abcmouse.extra.fileUpload
                String tag ="abcmouse.extra.fileUpload";
                // The whole file goes inside the JSON as base64. member_id must parse as a long
                // and activity_id as an int; a parse failure leaves that key and all keys after
                // it, including upload_file, out of the request.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("file_type", 1);
                    jsonObject.put("member_id", Long.valueOf(memberId));
                    jsonObject.put("activity_id", Integer.valueOf(activityId));
                    jsonObject.put("game_result_id", gameResultId);
                    jsonObject.put("upload_file", Util.fileToBase64(new File(filepath)));
                } catch (Exception e) {
                    Logger.info(TAG, "uploadImage exception=", e);
                }
                CommonWnsUtils.sendWnsRequest(
                        tag,
                        jsonObject.toString(),
                        "abcmouse.extra.fileUpload",
                        new ABCWnsTransferCallback() {
                            @Override
                            public void onTransferData(String wnsTag, String json, boolean isSuccess) {
                                Logger.info(TAG, "abcmouse.extra.fileUpload isSuccess = " + isSuccess + " json=" + json);
                                // Success needs three things: the transport reports success, the
                                // reply parses as JSON, and "ret" equals 0. Every other branch
                                // reports false.
                                if (isSuccess) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(json);
                                        // A reply with no "ret" key, or one that fails to parse,
                                        // counts as a failed upload.
                                        if (jsonObject.has("ret")) {
                                            if (jsonObject.optInt("ret") == 0) {
                                                //上传图片成功后，返回给js
                                                    Logger.verbose(TAG, "图片上传成功");
                                                    // The file is deleted and JavaScript is notified on
                                                    // the GL thread, so the script call runs on the
                                                    // engine's thread and not the WNS callback thread.
                                                    cocosActivity.runOnGLThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            File file = new File(filepath);
                                                            file.delete();

                                                            //调用js函数，告诉上传成功
                                                            Cocos2dxJavascriptJavaBridge.evalString("window.Painting.uploadCallback(true)");
                                                        }
                                                    });

                                            }
                                            else {
                                                Logger.verbose(TAG, "图片上传失败");
                                                cocosActivity.runOnGLThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        File file = new File(filepath);
                                                        file.delete();
                                                        Cocos2dxJavascriptJavaBridge.evalString("window.Painting.uploadCallback(false)");
                                                    }
                                                });
                                            }
                                        } else {
                                            notifyUploadResult(filepath, false);
                                        }


                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        notifyUploadResult(filepath, false);
                                    }
                                }
                                else {
                                    Logger.verbose(TAG, "图片上传失败");
                                    cocosActivity.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            File file = new File(filepath);
                                            file.delete();

                                            //调用js函数，告诉上传失败
                                            Cocos2dxJavascriptJavaBridge.evalString("window.Painting.uploadCallback(false)");
                                        }
                                    });
                                }
                            }
                        }
                );
            }
        }
        catch (OutOfMemoryError e ) {
            // Only an OutOfMemoryError raised here, before the request goes out, is caught; in
            // that case the file is kept and JavaScript is never called back.
            Logger.warn(TAG, "", e);
        }
    }

    /**
     * Shared exit for the inline route: it posts both the file deletion and
     * window.Painting.uploadCallback(ok) to the GL thread, in that order.
     */
    private static void notifyUploadResult(final String filepath, final boolean ok) {
        cocosActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                new File(filepath).delete();
                Cocos2dxJavascriptJavaBridge.evalString("window.Painting.uploadCallback(" + ok + ")");
            }
        });
    }

    /**
     * Trims the black border, rewrites filepath as PNG, then reads the same file back as a data
     * URI. The untrimmed original is lost from disk.
     */
    public static String trimAndReadImage(String filepath){
        Bitmap bitmap = BitmapFactory.decodeFile(filepath);
        Bitmap bitmapTrim = trimBlack(bitmap);
        savePic(bitmapTrim, filepath, Bitmap.CompressFormat.PNG);
        return  readBase64Image(filepath);
    }
}
