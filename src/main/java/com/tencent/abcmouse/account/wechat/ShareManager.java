/*
 * Builds WeChat share requests for text, packaged image resources, local image files, music,
 * video, web pages and mini programs, and hands each to the IWXAPI passed to the constructor. The
 * sharing methods follow one path: wrap the content in a media object, put it in a WXMediaMessage
 * with a title, description and usually a thumbnail, wrap that in a SendMessageToWX.Req with a
 * transaction id from buildTransaction, pick the scene, and call sendReq. Where an IUiListener is
 * given, it is called right away with onComplete or onError, depending only on the boolean from
 * sendReq. shareLocalImg alone copies its file first and, when checkVersionValid and
 * checkAndroidNotBelowN both hold, gives WeChat a FileProvider content URI with read permission
 * instead of a file path.
 */
package com.tencent.abcmouse.account.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.tencent.abcmouse.account.IShareModel;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.FileUtils;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.Util;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;

public class ShareManager implements IShareModel {
    /**
     * shareType values mapped to scenes: 1 posts to the WeChat timeline and 2 sends into a chat.
     * Any other value leaves req.scene as the Req was created.
     */
    public static final int SHARE_TYPE_SCENE_TIMELINE = 1;
    public static final int SHARE_TYPE_SCENE_SESSION = 2;

    private static final String TAG = "ShareManager";
    private IWXAPI mAPI;
    /**
     * Edge length of the square thumbnails. The source's aspect ratio is not kept, so a 600x300
     * picture becomes a squeezed 150x150 thumbnail.
     */
    private static final int THUMB_SIZE = 150;


    public ShareManager(IWXAPI weChat) {
        mAPI = weChat;
    }

    /**
     * Has no body: calling it sends nothing and never calls the listener.
     */
    @Override
    public void shareQQ(Activity activity, String targetUrl, String title, String imgPath, String summary, final int destType, IUiListener listener) {
    }

    @Override
    public void shareTextWx(String text, int shareType, IUiListener listener) {
        WXTextObject textObject = new WXTextObject();
        textObject.text = text;
        WXMediaMessage message = new WXMediaMessage();
        //设置文本
        message.mediaObject = textObject;
        message.description = text;
        //构造一个请求
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        //唯一标识一个请求
        req.transaction = buildTransaction("text");
        req.message = message;
        if (shareType == SHARE_TYPE_SCENE_TIMELINE){
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else if (shareType == SHARE_TYPE_SCENE_SESSION) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        // The listener hears the outcome of handing the request to WeChat here, not anything the
        // user later does in WeChat.
        boolean result = mAPI.sendReq(req);
        if (result == false) {
            Logger.e(TAG, "分享失败");
            if (listener != null) {
                listener.onError(new UiError(-1, "分享失败", "分享失败"));
            }
        } else if (listener != null) {
            listener.onComplete("");
        }
    }

    @Override
    public void shareImg(int resId, int shareType, IUiListener listener) {
        //获取大图片信息
        Bitmap bitmapPic = BitmapFactory.decodeResource(GlobalContext.getContext().getResources(), resId);
        // The full-size decoded bitmap becomes the shared image; only a 150x150 copy is used as
        // the thumbnail.
        WXImageObject imgObj = new WXImageObject(bitmapPic);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        //设置缩略图
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmapPic, THUMB_SIZE, THUMB_SIZE, true);
        // createScaledBitmap can return the source itself when no scaling is needed, so the source
        // is recycled only when a separate thumbnail was made.
        if (thumbBmp != bitmapPic) {
            bitmapPic.recycle();
        }
        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
        //构造一个请求
        SendMessageToWX.Req req = new SendMessageToWX.Req();
         //唯一标识一个请求
        req.transaction = buildTransaction("img");
        req.message = msg;
        if (shareType == SHARE_TYPE_SCENE_TIMELINE){
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else if (shareType == SHARE_TYPE_SCENE_SESSION) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }

        boolean result = mAPI.sendReq(req);
        if (result == false) {
            Logger.e(TAG, "分享失败");
            if (listener != null) {
                listener.onError(new UiError(-1, "分享失败", "分享失败"));
            }
        } else if (listener != null) {
            listener.onComplete("");
        }
    }


    @Override
    public boolean shareLocalImg(String imgPath, int shareType, IUiListener listener) {
        // A null or empty path fails before any file work: the listener gets a path error and the
        // method returns false.
        if (imgPath == null || imgPath.isEmpty()) {
            Logger.d(TAG, "分享失败 路径错误 imgPath = " + imgPath);
            if (listener != null) {
                listener.onError(new UiError(-1, "路径错误", "分享失败 路径错误 imgPath = " + imgPath));
            }
            return false;
        }
        boolean ret = false;
        Context context = GlobalContext.getContext();
        // The image is first copied to a shared external location through FileUtils. A null result
        // ends the share with a file-access error and false.
        String finalImgPath = FileUtils.copyFileToExternalShare(context, imgPath);
        if (finalImgPath == null) {
            String errLogStr = "wechat can not access file ,so share fail ! imgPath = " + imgPath + " finalImgPath = " + finalImgPath;
            Logger.e(TAG, errLogStr);
            if (listener != null) {
                listener.onError(new UiError(-1, "文件访问错误", errLogStr));
            }
            return false;
        }
        Logger.i(TAG, " wechat shareLocalImg finalImgPath = " + finalImgPath + " shareType = "
           + shareType);
        // Decoding the copy checks that it is a readable image and yields the bitmap the thumbnail
        // is made from; a null bitmap ends the share with false.
        Bitmap bitmapPic = BitmapFactory.decodeFile(finalImgPath);
        if (bitmapPic == null) {
            String errLogStr = "decode image fail ,so share fail ! imgPath = " + imgPath + " finalImgPath = " + finalImgPath;
            Logger.e(TAG, errLogStr);
            if (listener != null) {
                listener.onError(new UiError(-1, "分享失败", errLogStr));
            }
            return false;
        }
        WXImageObject imgObj = new WXImageObject();
        // With a new enough WeChat on Android N or later, WeChat gets a content URI from
        // getFileUri with read access granted; otherwise it gets the plain path of the copy.
        // getFileUri returns null if the copy no longer exists.
        if (checkVersionValid(context) && checkAndroidNotBelowN()) {
            imgObj.setImagePath(getFileUri(context, new File(finalImgPath)));
        } else {
            imgObj.setImagePath(finalImgPath);
        }
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // Thumbnails are capped at a third of the screen width, with the height scaled to match in
        // integer math. For example, on a 1080-pixel-wide screen the limit is 360, and a 1440x960
        // image gives a 360x240 thumbnail (960*360/1440). Narrower images are compressed at their
        // own size.
        int limitWidth = context.getResources().getDisplayMetrics().widthPixels / 3;
        int originWidth = bitmapPic.getWidth();
        int originHeight = bitmapPic.getHeight();
        if (bitmapPic.getWidth() > limitWidth) {
            //设置缩略图
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmapPic, limitWidth, bitmapPic.getHeight() * limitWidth / bitmapPic.getWidth(), true);
            // The decoded copy is recycled once the scaled thumbnail exists; in the narrower
            // branch it goes to compressByQuality as is.
            bitmapPic.recycle();
            msg.thumbData = FileUtils.compressByQuality(thumbBmp, 32760L, true);
        } else {
            //设置缩略图
            msg.thumbData = FileUtils.compressByQuality(bitmapPic, 32760L, true);
        }

        //构造一个请求
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        //唯一标识一个请求
        req.transaction = buildTransaction("img");
        req.message = msg;
        if (shareType == SHARE_TYPE_SCENE_TIMELINE){
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else if (shareType == SHARE_TYPE_SCENE_SESSION) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }

        // Returns true only when sendReq accepted the request; each earlier failure returns false
        // after calling onError.
        ret = mAPI.sendReq(req);
        if (ret == false) {
            String errLogStr = "wechat return false ,so share fail ! imgPath = " + imgPath + " finalImgPath = " + finalImgPath;
            Logger.e(TAG, errLogStr);
            if (listener != null) {
                listener.onError(new UiError(-1, "分享失败", errLogStr));
            }
        } else if (listener != null) {
            listener.onComplete("");
        }
        return ret;
    }

    @Override
    public void shareMusicWx(String mediaUrl, String title, String desc, int resId, int shareType, IUiListener listener) {
        WXMusicObject musicObj = new WXMusicObject();
        musicObj.musicUrl = mediaUrl;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = musicObj;
        msg.title = title;
        msg.description = desc;
        // Same 150x150 square thumbnail and recycle rule as shareImg, taken from a packaged
        // resource.
        Bitmap bitmapPic = BitmapFactory.decodeResource(GlobalContext.getContext().getResources(), resId);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmapPic, THUMB_SIZE, THUMB_SIZE, true);
        if (thumbBmp != bitmapPic) {
            bitmapPic.recycle();
        }
        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("music");
        req.message = msg;
        if (shareType == SHARE_TYPE_SCENE_TIMELINE){
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else if (shareType == SHARE_TYPE_SCENE_SESSION) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        boolean result = mAPI.sendReq(req);
        if (result == false) {
            Logger.e(TAG, "分享失败");
            if (listener != null) {
                listener.onError(new UiError(-1, "分享失败", "分享失败"));
            }
        } else if (listener != null) {
            listener.onComplete("");
        }
    }

    @Override
    public void shareVideoWx(String videoUrl, String title, String desc, int resId, int shareType, IUiListener listener) {
        WXVideoObject videoObject = new WXVideoObject();
        videoObject.videoUrl = videoUrl;

        //创建消息对象
        WXMediaMessage msg = new WXMediaMessage(videoObject);
        msg.title = title;
        msg.description = desc;
        // Thumbnail built the same way as in shareMusicWx.
        Bitmap bitmapPic = BitmapFactory.decodeResource(GlobalContext.getContext().getResources(), resId);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmapPic, THUMB_SIZE, THUMB_SIZE, true);
        if (thumbBmp != bitmapPic) {
            bitmapPic.recycle();
        }
        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("video");
        req.message = msg;
        if (shareType == SHARE_TYPE_SCENE_TIMELINE){
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else if (shareType == SHARE_TYPE_SCENE_SESSION) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        boolean result = mAPI.sendReq(req);
        if (result == false) {
            Logger.e(TAG, "分享失败");
            if (listener != null) {
                listener.onError(new UiError(-1, "分享失败", "分享失败"));
            }
        } else if (listener != null) {
            listener.onComplete("");
        }
    }

    /**
     * No thumbnail and no listener: the caller learns the outcome only from the returned sendReq
     * value.
     */
    @Override
    public boolean shareWebPage(String webUrl, String title, String desc, int resId, int shareType) {
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = webUrl;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = title;
        msg.description = desc;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        if (shareType == SHARE_TYPE_SCENE_TIMELINE){
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else if (shareType == SHARE_TYPE_SCENE_SESSION) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }

        return mAPI.sendReq(req);
    }

    @Override
    public boolean shareUrl(String url,String title, String desc, String imgPath, int shareType, IUiListener listener) {
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = title;
        msg.description = desc;
        // The thumbnail file is required here: if imgPath does not decode, nothing is sent,
        // onError is called and false is returned.
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
        if (bitmap == null) {
            Logger.e(TAG, "分享失败 bitmap is null imgPath = " + imgPath);
            if (listener != null) {
                listener.onError(new UiError(-1, "分享失败", "分享失败"));
            }
            return false;
        }
        // FileUtils.getScaledBitmap is tried first. Only when it returns null is an exact 150x150
        // copy made and the source recycled.
        Bitmap thumb= FileUtils.getScaledBitmap(bitmap,THUMB_SIZE, THUMB_SIZE);
        if(thumb==null){
            thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);

            bitmap.recycle();
        }
        msg.setThumbImage(thumb);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        if (shareType == SHARE_TYPE_SCENE_TIMELINE){
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else if (shareType == SHARE_TYPE_SCENE_SESSION) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }

        boolean result= mAPI.sendReq(req);
        if (listener!=null) {
            if (result) {
                // onComplete receives null here, where most other share methods pass an empty
                // string.
                listener.onComplete(null);
            } else {
                listener.onError(new UiError(-1, "分享失败", "分享失败"));
            }
        }
        return result;
    }

    @Override
    public boolean shareMiniProgram(String url, String userName, String title, String desc, String path, String imgPath, String envVersion, IUiListener listener) {
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        // A null or empty url is replaced by a fixed page address, so webpageUrl is never empty.
        miniProgramObj.webpageUrl = (TextUtils.isEmpty(url) ? "https://www.qq.com" : url);
        int miniProgramType;
        // "Exp" selects the preview build and "Test" the test build; anything else, including
        // other spellings, selects release. A null envVersion throws NullPointerException from the
        // string switch.
        switch (envVersion) {
            case "Exp":
                miniProgramType= WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW;
                break;
            case "Test":
                miniProgramType= WXMiniProgramObject.MINIPROGRAM_TYPE_TEST;
                break;
            default:
                miniProgramType= WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                break;
        }
        miniProgramObj.miniprogramType= miniProgramType;
        miniProgramObj.userName = userName; // 小程序原始ID
        miniProgramObj.path = path; //小程序页面路径
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;                    // 小程序消息title
        msg.description = desc;               // 小程序消息desc
        Bitmap  bmp = BitmapFactory.decodeFile(imgPath,new BitmapFactory.Options());
        // A thumbnail that fails to decode is only logged; the message is still sent without one.
        if (bmp!=null){
            msg.setThumbImage(bmp); //设置小程序缩略图
        }else {
            Logger.e(TAG,"bmp is null");
        }


        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // Mini programs always go to a chat; this method takes no shareType.
        req.scene =  SendMessageToWX.Req.WXSceneSession;
        boolean result= mAPI.sendReq(req);
        // The thumbnail bitmap is recycled only after setThumbImage and sendReq have run.
        if (bmp!=null){
            bmp.recycle();
        }
        if (listener!=null) {
            if (result) {
                listener.onComplete(null);
            } else {
                listener.onError(new UiError(-1, "分享失败", "分享失败"));
            }
        }
        return result;
    }

    /**
     * Appends the current time in milliseconds to the type; for example, type "img" at time 123456
     * gives "img123456", and a null type gives the bare number. Two calls with the same type in
     * the same millisecond get the same id.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public String getFileUri(Context context, File file) {
        String authority = context.getPackageName() + ".fileprovider";    //这个provider要注册在清单文件中
        // A null or missing file returns null before the provider lookup, so no permission is
        // granted.
        if (file == null || !file.exists()) {
            return null;
        }
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for that provider.
        Uri uri = FileProvider.getUriForFile(context, authority, file);
        //授权给微信访问路径
        context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri.toString();
    }

    public boolean checkVersionValid(Context context) {
        // True only when the installed WeChat reports a supported API level at or above this fixed
        // threshold; shareLocalImg uses it to choose a content URI over a file path.
        return mAPI.getWXAppSupportAPI() >= 654314752;
    }

    public boolean checkAndroidNotBelowN() {
        // True from API level 24 (Android 7.0) upward.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

}
