/*
 * Dispatches bridge calls from a web page by method name. addSound and stop read a JSON object
 * from args[0] and pass it to AbcMediaPlayerManager, and printFileFromURL passes a non-empty
 * imageUrl to TypeConverter. The return value tells the caller whether the call was consumed;
 * validateLogin and unknown methods return false so another handler can take them.
 */
package com.tencent.abcmouse.jsbridge;

import android.text.TextUtils;

import com.tencent.abcmouse.log.Logger;
import com.tencent.smtt.sdk.WebView;

import org.cocos2dx.lib.jsbridge.WebViewJsBridgeHandle;
import org.json.JSONObject;

public class AbcJsbridgeHandle implements WebViewJsBridgeHandle {

    private static final String TAG = "AbcJsbridgeHandle";

    /**
     * Static, so the one-off replies below happen once per process, not once per handler or page.
     */
    private static boolean firstCompleteSound = true;

    @Override
    public boolean handleJsbridge(String url, String pkgName, String method, String[] args, WebView webview) {

        // Stays true for the three handled methods even when their body throws, so a bad argument
        // is still reported as handled.
        boolean handled = true;

        Logger.info(TAG,"method=" + method + " url=" + url + " pkgName=" + pkgName);

        if ("addSound".equals(method)) {
                try {
                    // A missing key, an empty args array or bad JSON throws into the catch below,
                    // so nothing is played.
                    JSONObject result = new JSONObject(args[0]);
                    Logger.debug(TAG,"result:" + result.toString());
                    String action = result.getString("action");
                    String audioPath = result.getString("audioPath");
                    String type = result.getString("type");
                    int soundId = result.getInt("soundId");

                    AbcMediaPlayerManager.addAudio(audioPath, type, soundId, action);

                    // The page gets loaded and position replies with 100 only for this one content
                    // sound, and only the first time it is added in this process; addAudio has
                    // already run by then.
                    if (audioPath.contains("aboutsheepefl_complete_060112.mp3") && type.equalsIgnoreCase(AbcMediaPlayer.TYPE_CONTENT) && firstCompleteSound ) {
                        firstCompleteSound = false;
                        webview.loadUrl("javascript:WebviewToSiteAudioMessage(" + soundId + ",'loaded',100);");
                        webview.loadUrl("javascript:WebviewToSiteAudioMessage(" + soundId + ",'position',100);");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
        } else if ("stop".equals(method)) {
                try {
                    JSONObject result = new JSONObject(args[0]);
                    Logger.debug(TAG,"result:" + result.toString());
                    String action = result.getString("action");
                    String isVideo = result.getString("isVideo");
                    int playerId = result.getInt("playerId");

                    // Only sounds, marked by isVideo equal to NO in any letter case, are stopped;
                    // other values are ignored but the call still counts as handled.
                    if (!TextUtils.isEmpty(isVideo) && isVideo.equalsIgnoreCase("NO")) {
                        AbcMediaPlayerManager.stop(playerId, action, isVideo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

        } else if ("printFileFromURL".equals(method)) {
                try {
                    JSONObject result = new JSONObject(args[0]);
                    Logger.debug(TAG, "result:" + result.toString());
                    String imageUrl = result.getString("imageUrl");
                    if (!TextUtils.isEmpty(imageUrl)) {
                        TypeConverter.generateImage(imageUrl);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

        } else if ("validateLogin".equals(method)) {
                handled = false;
                Logger.warn(TAG,"other method do not handle!!!please handle it .");

        } else {
                handled = false;
                Logger.warn(TAG,"other method do not handle!!!please handle it .");
        }
        return handled;
    }
}
