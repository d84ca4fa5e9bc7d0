/*
 * Shares a Bitmap with WeChat as an image through a lazily created singleton that owns its own
 * IWXAPI. sendImageToWeiXin picks the route. When WeChat reports a supported API level at the
 * threshold and the device runs Android 11 or later, bitmapSaveFile writes the bitmap to a JPEG on
 * an io thread, and a main-thread callback turns that file into a FileProvider URI readable by
 * WeChat before sending. Otherwise the bitmap is embedded in the request directly. Both routes
 * attach a 1024x1024 thumbnail, use the fixed transaction "supplier" and ignore the result of
 * sendReq.
 */
package com.tencent.abcmouse.account.wechat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.tencent.abcmouse.util.Util;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class WechatUtils {

    private static WechatUtils wechatUtils;

    /**
     * Lazy and unsynchronized; the Context from the first call is kept for the instance's
     * lifetime, and later arguments are ignored.
     */
    public static WechatUtils getInstance(Context context){
        if (wechatUtils == null){
            wechatUtils = new WechatUtils(context);
        }

        return wechatUtils;
    }

    private IWXAPI api;

    private static final int THUMB_SIZE = 1024;

    private Context context;
    private static final String TAG = WechatUtils.class.getName();

    public WechatUtils(Context context) {
        this.context = context;
        // The third argument asks the SDK to check the app signature.
        api = WXAPIFactory.createWXAPI(this.context, "YOUR_WECHAT_APP_ID", true);

    }


    /**
     * 适配Android11 分享
     *
     * @param scene  微信分享场景, 1是朋友圈, 0是微信聊天界面
     */

    public void sendImageToWeiXin(Bitmap bitmap, int scene) {
        // A null bitmap is dropped without any log or callback.
        if (bitmap != null) {
            if (checkVersionValid() && checkAndroidNotBelowN()) {
                //适配 11
                sendImageToWeiXinOs11(bitmap, scene);
            } else {
                WXImageObject imgObj = new WXImageObject(bitmap);
                WXMediaMessage msg = new WXMediaMessage(imgObj);
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
                // Recycles the caller's bitmap once a separate thumbnail exists, so callers must
                // not reuse it after this call.
                if (thumbBmp != bitmap) {
                    bitmap.recycle();
                }
                msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "supplier";
                req.message = msg;
                req.scene = scene;
                api.sendReq(req);
            }
        }
    }

    public void sendImageToWeiXinOs11(Bitmap bitmap, int scene) {
        if (bitmap != null) {
            // The bitmap must stay unrecycled until the callback below: it is compressed to the
            // file on the io thread, then scaled for the thumbnail on the main thread, and only
            // then recycled.
            bitmapSaveFile(context, bitmap).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<File>() {
                        @Override
                        public void accept(File file) throws Exception {
                            // getFileUri returns null if the saved file has vanished, and the
                            // image path is then null.
                            String uri = getFileUri(context,file);
                            WXImageObject imgObj = new WXImageObject();
                            imgObj.setImagePath(uri);
                            WXMediaMessage msg = new WXMediaMessage(imgObj);
                            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
                            if (thumbBmp != bitmap) {
                                bitmap.recycle();
                            }
                            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.transaction = "supplier";
                            req.message = msg;
                            req.scene = scene;
                            api.sendReq(req);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // A failed save is only logged; nothing is shared and the caller is
                            // not told.
                            Log.e(TAG, "Failed to save image for sharing.", throwable);
                        }
                    });

        }
    }

    public static Observable<File> bitmapSaveFile(final Context context, final Bitmap bitmap) {
        Observable<File> rxSaveFiles = Observable.create(new ObservableOnSubscribe<File>() {
            @Override
            public void subscribe(ObservableEmitter<File> emitter) throws Exception {
                OutputStream output = null;
                try {
                    String fileName = new StringBuilder()
                            .append("img_")
                            .append(System.currentTimeMillis())
                            .append(".jpg")
                            .toString();
                    // Files go to the app's external files folder under shareData, named img_ plus
                    // the current milliseconds plus .jpg. Each save first deletes the plain files
                    // already there, so only the newest share image remains, while subfolders are
                    // left alone.
                    File rootFiles = new File(context.getExternalFilesDir(null), "shareData");
                    if (!rootFiles.exists()) {
                        rootFiles.mkdirs();
                    }else {
                        // delete files first
                        File[] files = rootFiles.listFiles();
                        for(File f : files) {
                            if(f.isFile()) {
                                f.delete();
                            }
                        }
                    }
                    File file = new File(rootFiles, fileName);
                    output = new BufferedOutputStream(new FileOutputStream(file));
                    // JPEG at quality 90. The stream is flushed before the file is emitted, and it
                    // is closed in finally whether or not writing succeeded.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
                    output.flush();
                    emitter.onNext(file);
                    emitter.onComplete();
                } catch (IOException e) {
                    // IOExceptions reach the subscriber's error consumer.
                    emitter.onError(e);
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Failed to close OutputStream.");
                        }
                    }
                }
            }
        });
        // Nothing runs until subscription; the save work then runs on the io scheduler.
        return rxSaveFiles.subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }


    /**
     * only for os11
     */
    public String getFileUri(Context context, File file) {
        // Uses the ".wechatShare" authority. A null or missing file returns null before any
        // permission is granted.
        String authority = context.getPackageName() + ".wechatShare";    //这个provider要注册在清单文件中
        if (file == null || !file.exists()) {
            return null;
        }
        Uri uri = FileProvider.getUriForFile(context, authority, file);
        //授权给微信访问路径
        context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri.toString();
    }

    public boolean checkVersionValid() {
        // True only when the API level reported by WeChat is at or above this fixed threshold.
        return api.getWXAppSupportAPI() >= 654314752;
    }

    public boolean checkAndroidNotBelowN() {
        // Checks for API level R (Android 11), so devices on Android 7 to 10 take the
        // embedded-bitmap route in sendImageToWeiXin.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

}
