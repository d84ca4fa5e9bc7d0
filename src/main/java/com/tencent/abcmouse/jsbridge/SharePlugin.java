/*
 * Acts as a web-page bridge plugin that turns JSON requests from script into sharing actions
 * through WxManager and QQManager, saving images to the device, and checks whether those apps are
 * available. handleJsRequest parses the request and routes it by action and message type.
 * Mini-program, image and link shares each obtain a local or remote thumbnail first, from an https
 * URL or from inline raw data, then hand it to the matching manager. Results go back to the page
 * through the named callback, either as a "success" flag of "1"/"0" from doCallback or as numbered
 * error results in the mini-program path. The app-specific helpers and getShareType all key off
 * the shareScene string.
 */
package com.tencent.abcmouse.jsbridge;

import android.Manifest;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.downloader.b_2;
import com.tencent.abcmouse.account.qq.QQManager;
import com.tencent.abcmouse.account.wechat.WxManager;
import com.tencent.abcmouse.callback.ResultCallback;
import com.tencent.abcmouse.downloader.ABCFileDownloader;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.util.FileUtils;
import com.tencent.abcmouse.util.Util;
import com.tencent.mobileqq.webviewplugin.WebViewPlugin;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享插件
 */

public class SharePlugin extends WebViewPlugin {
    public static final String TAG = "SharePlugin";

    /**
     * {
     * shareApp : wechat, qq
     * shareScene : WXSceneSession, WXSceneTimeline, QQMessage, Qzone
     * messageType : image, url, miniProgram
     * message : {
     * title ：
     * description ：
     * thumbImage ：
     * url ：
     * appid ：
     * path ：
     * env ：
     * }
     * callback:
     * }
     */
    @Override
    protected boolean handleJsRequest(String url, String method, String msg, String... args) {
        // The share action is handled only when exactly one argument is passed; the downloadImage
        // and availability actions read args[0] as their JSON payload.
        if ("share".equals(msg) && args.length == 1) {
            try {
                // optString returns "" for missing keys, so the equals checks below never see
                // null, but optJSONObject can leave message null, which later helpers test for.
                JSONObject jsonObj = new JSONObject(args[0]);
                String shareApp = jsonObj.optString("shareApp");
                String shareScene = jsonObj.optString("shareScene");
                String messageType = jsonObj.optString("messageType");
                JSONObject message = jsonObj.optJSONObject("message");
                String callback = jsonObj.optString("callback");

                // messageType is tested before shareApp, so a mini-program request goes to
                // shareMiniProgram whatever shareApp says. For example,
                // {"shareApp":"qq","messageType":"miniProgram"} still ends up in
                // WxManager.shareMiniProgramToWx.
                if (messageType.equals("miniProgram")) {
                    shareMiniProgram(message, callback);
                } else if (shareApp.equals("qq") || shareApp.equals("wechat")) {
                    shareByScene(shareScene, messageType, message, callback);
                } else {
                    Logger.error(TAG, "错误：不支持的 shareApp ！");
                }
            } catch (Exception e) {
                // Parse errors and any exception thrown synchronously by the share helpers are
                // only logged here; the page gets no callback for them.
                Logger.error(TAG, e.getMessage());
            }
        } else if ("downloadImage".equals(msg)) {
            try {
                JSONObject jsonObj = new JSONObject(args[0]);
                // Unlike the other actions, only JSONException is caught here, and the parsed
                // payload is handed to downloadImage unchanged.
                downloadImage(jsonObj);
            } catch (JSONException e) {
                Logger.error(TAG, "错误：json解析失败" + e.getMessage());
            }
        } else if ("isQQAvailable".equals(msg)) {
            try {
                JSONObject jsonObj = new JSONObject(args[0]);
                final String callback = jsonObj.optString("callback");
                boolean result = QQManager.isQQAvailable();
                // The availability answer is sent as success "1" or "0" through doCallback, and is
                // sent only when the page supplied a callback name.
                doCallback(result, callback);
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        } else if ("isWxAvailable".equals(msg)) {
            try {
                JSONObject jsonObj = new JSONObject(args[0]);
                final String callback = jsonObj.optString("callback");
                boolean result = WxManager.isWxAvailable();
                doCallback(result, callback);
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
        // Every branch falls through to the base class, so the return value is whatever
        // WebViewPlugin reports, whether or not this plugin acted on the request.
        return super.handleJsRequest(url, method, msg, args);
    }

    /**
     * Reads the mini-program fields, obtains a local thumbnail file, and then calls
     * startShareMiniProgram. With an imageUrl thumbnail this happens asynchronously inside the
     * download listener. With an imageRaw thumbnail it happens synchronously.
     */
    private void shareMiniProgram(JSONObject msg, final String callback) {
        final String title = msg.optString("title");
        final String description = msg.optString("description");
        final String appid = msg.optString("appid");
        final String path = msg.optString("path");
        final String url = msg.optString("url");
        final String env = msg.optString("env");
        // With no thumbImage key at all, nothing is shared and no callback is sent.
        if (msg.has("thumbImage")) {
            JSONObject thumbImage = msg.optJSONObject("thumbImage");
            if (thumbImage.has("imageUrl")) {
                final String imageUrl = thumbImage.optString("imageUrl");
                // Failures here are reported with getResult(code, text, empty object) rather than
                // doCallback. Codes 20 (non-https), 21 (unsupported type), 22 (file missing after
                // download) and 23 (download error) let the page tell the causes apart.
                if (imageUrl == null || !imageUrl.startsWith("https:")) {
                    Logger.error(TAG, "错误：非 https 链接");
                    callJs(callback, getResult(20, "非 https链接", new JSONObject()));
                    return;
                }
                String suffix;
                if (imageUrl.endsWith("jpg") || imageUrl.endsWith("jpeg")) {
                    suffix = ".jpg";
                } else if (imageUrl.endsWith("png")) {
                    suffix = ".png";
                } else {
                    Logger.error(TAG, "not support this type");
                    callJs(callback, getResult(21, "不支持这种类型", new JSONObject()));
                    return;
                }
                // The file goes into the app image directory, named by the current millisecond
                // count plus the suffix, for example "<millis>.png". Requests in the same
                // millisecond with the same suffix would therefore share a name.
                ABCFileDownloader.downloadWithoutHeader(
                        imageUrl,
                        StoragePaths.getImageDir(mRuntime.context) + File.separator,
                        String.valueOf(System.currentTimeMillis()) + suffix, false, 3000).a(new b_2() {
                    // Runs when the download finishes; the share starts only if a file object was
                    // returned and it exists on disk.
                    @Override
                    public void onDownloadComplete(String downloadUrl, File file, String mimeType) {
                        Logger.debug(TAG, "下载成功");
                        if (null != file && file.exists()) {
                            startShareMiniProgram(url, file.getAbsolutePath(), appid,
                                    env, title, description, path, callback);
                        } else {
                            Logger.debug(TAG, "保存图片失败");
                            callJs(callback, getResult(22, "下载图片失败", new JSONObject()));
                        }
                    }

                    @Override
                    public void onError(com.downloader.Error error, String downloadUrl) {
                        Logger.debug(TAG, "下载图片失败");
                        callJs(callback, getResult(23, "下载图片失败", new JSONObject()));
                    }
                });
            } else if (thumbImage.has("imageRaw")) {
                // generateImage writes the raw data into the image directory and returns its path,
                // or "" if the directory could not be created. startShareMiniProgram then checks
                // that path together with url.
                final String raw = thumbImage.optString("imageRaw");
                final String imagePath = generateImage(raw);
                startShareMiniProgram(url, imagePath, appid, env, title, description, path, callback);
            } else {
                Logger.error(TAG, "错误：thumbImage 格式错误: " + thumbImage.toString());
            }
        }
    }

    /**
     * Hands the mini-program share to WxManager and maps its completion or error onto a "1"/"0"
     * doCallback.
     */
    private void startShareMiniProgram(String url, String imagePath, String appid, String env,
                                       String title, String description, String path, final String callback) {
        // The share goes ahead when at least one of url and imagePath is non-empty. It stops
        // silently, with no callback, only when both are empty.
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(imagePath)) {
            Logger.error(TAG, "错误：url或者imagePath 不得为空");
            return;
        }
        WxManager.shareMiniProgramToWx(url, path, appid, title, description, imagePath, env, new IUiListener() {
            @Override
            public void onComplete(Object o) {
                Logger.info(TAG, "分享成功");
                doCallback(true, callback);
            }

            @Override
            public void onError(UiError uiError) {
                Logger.error(TAG, "分享失败");
                doCallback(false, callback);
            }

            // Cancellation and warnings are ignored, so the page's callback is not called when the
            // user cancels the share.
            @Override
            public void onCancel() {
            }

            @Override
            public void onWarning(int i) {
            }
        });
        // The thumbnail file is deleted as soon as shareMiniProgramToWx returns, so the file
        // exists only for the duration of that call.
        FileUtils.delete(imagePath);
    }

    /**
     * Routes qq/wechat shares by content kind: "image" shares a picture, "url" shares a link card
     * with a thumbnail. Any other messageType is logged with no callback.
     */
    private void shareByScene(String shareScene, String messageType, JSONObject message, String callback) {
        if (messageType.equals("image")) {
            shareImageByType(shareScene, message, callback);
        } else if (messageType.equals("url")) {
            shareUrlByType(shareScene, message, callback);
        } else {
            Logger.error(TAG, "错误：不支持的 messageType ！");
        }
    }

    /**
     * Maps a scene name to the numeric type passed to both managers. WXSceneTimeline and QQMessage
     * give 1, WXSceneSession and Qzone give 2, and anything else, including "", gives -1 after
     * logging.
     */
    private int getShareType(String shareScene) {
        int type = -1;
        if (shareScene.equals("WXSceneTimeline") || shareScene.equals("QQMessage")) {
            type = 1;
        } else if (shareScene.equals("WXSceneSession") || shareScene.equals("Qzone")) {
            type = 2;
        } else {
            Logger.error(TAG, "错误：不支持的 shareScene");
        }
        return type;
    }

    /**
     * Shares a single picture. An imageUrl is first saved to the image directory, while imageRaw
     * is decoded to a file synchronously; the file path is then given to WxManager or QQManager
     * depending on the scene.
     */
    private void shareImageByType(final String shareScene, JSONObject message, final String callback) {
        final int shareType = getShareType(shareScene);
        // shareType has already been computed, so an unknown scene is logged even when message is
        // missing; neither case sends a callback.
        if (null == message) {
            Logger.error(TAG, "错误：message 不能为空");
        } else {
            // imageUrl takes precedence; imageRaw is only read when imageUrl is absent, and a
            // message with neither does nothing.
            if (message.has("imageUrl")) {
                String url = message.optString("imageUrl");
                if (!url.startsWith("https://")) {
                    Logger.error(TAG, "错误：非 https 链接");
                    return;
                }
                // saveImage reports asynchronously, so the scene choice and share happen inside
                // onSuccess with the saved file path.
                TypeConverter.saveImage(url, StoragePaths.getImageDir(mRuntime.context) + File.separator, new ResultCallback() {
                    @Override
                    public void onFailed(String reason) {
                        Logger.error(TAG, "错误：保存图片失败");
                        doCallback(false, callback);
                    }

                    @Override
                    public void onSuccess(String source, String savedPath) {
                        Logger.info(TAG, "保存图片成功！");
                        // Only the two WX scene names go to WxManager. Every other scene goes to
                        // QQManager, including QQMessage, Qzone and an unrecognised one whose type
                        // is -1.
                        if (shareScene.equals("WXSceneSession") || shareScene.equals("WXSceneTimeline")) {
                            WxManager.shareLocalImgToWx(savedPath, shareType, new IUiListener() {
                                @Override
                                public void onComplete(Object o) {
                                    Logger.info(TAG, "分享成功");
                                    doCallback(true, callback);
                                }

                                @Override
                                public void onError(UiError uiError) {
                                    Logger.error(TAG, "分享失败");
                                    doCallback(false, callback);
                                }

                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onWarning(int i) {
                                }
                            });
                        } else {
                            QQManager.shareLocalImgToQQ(savedPath, shareType, new IUiListener() {
                                @Override
                                public void onComplete(Object o) {
                                    Logger.info(TAG, "分享成功");
                                    doCallback(true, callback);
                                }

                                @Override
                                public void onError(UiError uiError) {
                                    Logger.error(TAG, "分享失败");
                                    doCallback(false, callback);
                                }

                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onWarning(int i) {
                                }
                            });
                        }
                    }
                });
            } else if (message.has("imageRaw")) {
                // The raw image is written to disk synchronously; unlike the imageUrl branch, the
                // resulting file is not deleted here after sharing.
                String imgRaw = message.optString("imageRaw");
                String imgPath = generateImage(imgRaw);
                Logger.debug(TAG, "shareImageByType. shareScene= " + shareScene + ", imgPath= " + imgPath);
                // An empty path, meaning the image directory could not be created, ends the
                // request with no share and no callback.
                if (!TextUtils.isEmpty(imgPath)) {
                    if (shareScene.equals("WXSceneSession") || shareScene.equals("WXSceneTimeline")) {
                        WxManager.shareLocalImgToWx(imgPath, shareType, new IUiListener() {
                            @Override
                            public void onComplete(Object o) {
                                Logger.info(TAG, "分享成功");
                                doCallback(true, callback);
                            }

                            @Override
                            public void onError(UiError uiError) {
                                Logger.error(TAG, "分享失败");
                                doCallback(false, callback);
                            }

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onWarning(int i) {
                            }
                        });
                    } else {
                        QQManager.shareLocalImgToQQ(imgPath, shareType, new IUiListener() {
                            @Override
                            public void onComplete(Object o) {
                                Logger.info(TAG, "分享成功");
                                doCallback(true, callback);
                            }

                            @Override
                            public void onError(UiError uiError) {
                                Logger.error(TAG, "分享失败");
                                doCallback(false, callback);
                            }

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onWarning(int i) {
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Shares a link card built from url, title, description and a thumbnail. The thumbnail's form
     * and the scene decide whether a local file or a remote URL is handed to the manager.
     */
    private void shareUrlByType(final String shareScene, JSONObject message, final String callback) {
        if (null == message) {
            Logger.error(TAG, "错误：message 不能为空");
        } else {
            // Scene mapping happens after the null check here, unlike shareImageByType.
            final int shareType = getShareType(shareScene);
            String title = message.optString("title");
            String description = message.optString("description");
            JSONObject thumbImage = message.optJSONObject("thumbImage");
            // A missing thumbImage is the one validation failure in this method that reports "0"
            // to the page; the other rejections only log.
            if (null == thumbImage) {
                Logger.error(TAG, "错误：thumbImage 不能为空");
                doCallback(false, callback);
                return;
            }
            String url = message.optString("url");
            Logger.debug(TAG, "shareUrlByType. shareScene= " + shareScene + ", title= " + title + ", description= " + description
                    + ", thumbImage=" + thumbImage.toString() + ", url=" + url);
            if (thumbImage.has("imageUrl")) {
                try {
                    // getString is inside the try, so an imageUrl whose value cannot be read as a
                    // string ends in the catch below with only a log entry.
                    final String imageUrl = thumbImage.getString("imageUrl");
                    if (!imageUrl.startsWith("https://")) {
                        Logger.error(TAG, "错误：非 https 链接");
                        return;
                    }
                    // The WX path first saves the thumbnail locally and passes the file path. The
                    // QQ path skips the download and passes imageUrl straight to shareToQQ.
                    if (shareScene.equals("WXSceneSession") || shareScene.equals("WXSceneTimeline")) {
                        TypeConverter.saveImage(imageUrl, StoragePaths.getImageDir(mRuntime.context) + File.separator, new ResultCallback() {
                            @Override
                            public void onFailed(String reason) {
                                Logger.error(TAG, "错误：保存图片失败");
                                doCallback(false, callback);
                            }

                            @Override
                            public void onSuccess(String source, String savedPath) {
                                Logger.info(TAG, "保存图片成功！");
                                // url, title and description are read inside this asynchronous
                                // callback, so they must remain unchanged locals for the anonymous
                                // class to capture them.
                                WxManager.shareUrlToWx(url, savedPath, title, description, shareType, new IUiListener() {
                                    @Override
                                    public void onComplete(Object o) {
                                        Logger.info(TAG, "分享成功");
                                        doCallback(true, callback);
                                    }

                                    @Override
                                    public void onError(UiError uiError) {
                                        Logger.error(TAG, "分享失败");
                                        doCallback(false, callback);
                                    }

                                    @Override
                                    public void onCancel() {
                                    }

                                    @Override
                                    public void onWarning(int i) {
                                    }
                                });
                                // The saved thumbnail is removed right after shareUrlToWx returns,
                                // inside onSuccess, so each WX link share leaves no file behind
                                // from this path.
                                FileUtils.delete(savedPath);
                            }
                        });
                    } else {
                        // shareToQQ takes the activity from Cocos2dxHelper rather than the plugin
                        // runtime, and the type from getShareType.
                        QQManager.shareToQQ(Cocos2dxHelper.getActivity(), url, title, imageUrl, description, shareType, new IUiListener() {
                            @Override
                            public void onComplete(Object o) {
                                Logger.info(TAG, "分享成功");
                                doCallback(true, callback);
                            }

                            @Override
                            public void onError(UiError uiError) {
                                Logger.error(TAG, "分享失败");
                                doCallback(false, callback);
                            }

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onWarning(int i) {
                            }
                        });
                    }
                } catch (JSONException e) {
                    Logger.error(TAG, "错误：imageUrl 参数解析失败" + e.getMessage());
                }
            } else if (thumbImage.has("imageRaw")) {
                String imgRaw = thumbImage.optString("imageRaw");
                // Raw thumbnails are decoded synchronously, so both branches below can run without
                // a save callback.
                String imgPath = generateImage(imgRaw);
                Logger.debug(TAG, "shareUrlByType. shareScene= " + shareScene + ", imgPath= " + imgPath);
                if (!TextUtils.isEmpty(imgPath)) {
                    if (shareScene.equals("WXSceneSession") || shareScene.equals("WXSceneTimeline")) {
                        WxManager.shareUrlToWx(url, imgPath, title, description, shareType, new IUiListener() {
                            @Override
                            public void onComplete(Object o) {
                                Logger.info(TAG, "分享成功");
                                doCallback(true, callback);
                            }

                            @Override
                            public void onError(UiError uiError) {
                                Logger.error(TAG, "分享失败");
                                doCallback(false, callback);
                            }

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onWarning(int i) {
                            }
                        });
                        // Only the WX branch deletes the generated thumbnail; the QQ branch below
                        // passes imgPath to shareToQQ and leaves the file in place.
                        FileUtils.delete(imgPath);
                    } else {
                        QQManager.shareToQQ(Cocos2dxHelper.getActivity(), url, title, imgPath, description, shareType, new IUiListener() {
                            @Override
                            public void onComplete(Object o) {
                                Logger.info(TAG, "分享成功");
                                doCallback(true, callback);
                            }

                            @Override
                            public void onError(UiError uiError) {
                                Logger.error(TAG, "分享失败");
                                doCallback(false, callback);
                            }

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onWarning(int i) {
                            }
                        });
                    }
                }
            } else {
                // A thumbnail with neither imageUrl nor imageRaw is logged with no callback.
                Logger.error(TAG, "错误：thumbImage 格式错误");
            }
        }
    }

    /**
     * Makes sure the image directory exists, then lets TypeConverter write the raw data there and
     * return the file path.
     */
    private String generateImage(String imgRaw) {
        String imageDir = StoragePaths.getImageDir(mRuntime.context) + File.separator;
        File folder = new File(imageDir);
        if (!folder.exists()) {
            try {
                // The result of mkdirs is not checked; "" is returned only when it throws.
                // Otherwise TypeConverter.generateImage decides the outcome.
                folder.mkdirs();
            } catch (Exception e) {
                Logger.error(TAG, "错误：写入文件失败");
                return "";
            }
        }
        // imageDir already ends with the separator, the same form used for the download directory
        // elsewhere in this class.
        return TypeConverter.generateImage(imgRaw, imageDir);
    }

    /**
     * Sends {"success":"1"} or {"success":"0"} as a string flag through getResult; an empty
     * callback name means the result is only logged.
     */
    private void doCallback(boolean success, String callback) {
        JSONObject json = new JSONObject();
        try {
            if (success) {
                json.put("success", "1");
            } else {
                json.put("success", "0");
            }
            Logger.debug(TAG, "callback result:" + json.toString());
            // Request payloads without a callback key produce "" from optString, so they are
            // skipped here rather than calling the page with an empty function name.
            if (!TextUtils.isEmpty(callback)) {
                callJs(callback, getResult(json));
            }
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Saves a picture to the device and registers it with the album via Util.addPictureToAlbum. An
     * https imageUrl is saved asynchronously; imageRaw is written synchronously only if the
     * storage write permission is granted.
     */
    private void downloadImage(JSONObject json) {
        Logger.debug(TAG, "downloadImage" + json.toString());
        if (null == json) {
            Logger.error(TAG, "错误：json 不能为空");
            return;
        }
        final String callback = json.optString("callback");
        if (json.has("imageUrl")) {
            String url = json.optString("imageUrl");
            if (!url.startsWith("https://")) {
                Logger.error(TAG, "错误：非 https 链接");
                return;
            }
            // This two-argument saveImage takes no directory, unlike the share paths, which pass
            // the app image directory.
            TypeConverter.saveImage(url, new ResultCallback() {
                @Override
                public void onFailed(String reason) {
                    Logger.error(TAG, "错误：保存图片失败");
                    doCallback(false, callback);
                }

                @Override
                public void onSuccess(String source, String savedPath) {
                    Logger.info(TAG, "保存图片成功！" + savedPath);
                    // The album is updated before success is reported, so the page's callback
                    // arrives after the picture has been added.
                    Util.addPictureToAlbum(mRuntime.context, savedPath);
                    doCallback(true, callback);
                }
            });
        } else if (json.has("imageRaw")) {
            String imgRaw = json.optString("imageRaw");
            boolean isHasWriteImagePer;
            // checkCallingOrSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED
            // (-1); anything other than granted reports "0" without writing the file.
            int checkImagePer = mRuntime.context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            isHasWriteImagePer = checkImagePer == PackageManager.PERMISSION_GRANTED;
            Logger.debug(TAG, "isHasWriteImagePer " + isHasWriteImagePer + " " + checkImagePer + " " + PackageManager.PERMISSION_DENIED + " " + PackageManager.PERMISSION_GRANTED);
            if (!isHasWriteImagePer) {
                doCallback(false, callback);
            } else {
                String imgPath = generateImage(imgRaw);
                Util.addPictureToAlbum(mRuntime.context, imgPath);
                // addPictureToAlbum is called even when imgPath is empty, but success is reported
                // only for a non-empty path. For example, "" from generateImage gives "0".
                doCallback(!TextUtils.isEmpty(imgPath), callback);
            }
        } else {
            Logger.error(TAG, "错误：json 参数错误");
            // A payload with neither imageUrl nor imageRaw reports "0", unlike the share paths,
            // which only log this case.
            doCallback(false, callback);
        }
    }
}
