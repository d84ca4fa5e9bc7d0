/*
 * Opens in-app web pages and warms up web loading ahead of time, all through static methods that
 * share state in public static fields. browse and openSimplePage append sonic_remain_params to the
 * url, record the launch time in TIME, and pack their arguments into Intent extras for the
 * activity they start. browse also sends the url to Util.jumpBrower instead when privacy consent
 * is missing. preloadByNative and preloadKernal post their work to the Cocos activity's UI thread,
 * and both return early while STOP_PRELOAD is true. setPlayedTime only stores its argument in
 * sTimePlayed.
 */
package com.tencent.abcmouse.web;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.abcmouse.AppActivityManager;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.PrivacyInit;
import com.tencent.abcmouse.util.Util;
import com.tencent.smtt.sdk.WebView;
import com.tencent.sonic.sdk.c_2;
import com.tencent.sonic.sdk.g;
import com.tencent.sonic.sdk.o;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeBrowser {
    private static final String TAG = "NativeBrowser";
    /**
     * Set to System.currentTimeMillis() at the start of each browse or openSimplePage call, so it
     * holds the latest page launch time and any later call overwrites it.
     */
    public static long TIME;
    /**
     * When true, preloadByNative and preloadKernal log and return before posting any work; nothing
     * in this class sets it, so it stays false unless changed from outside.
     */
    public static boolean STOP_PRELOAD = false;
    /**
     * Stays -1 until setPlayedTime is called, which stores its argument unchanged.
     */
    public static int sTimePlayed = -1;

    /**
     * Opens url in-app with lesson metadata attached as Intent extras, or hands it to
     * Util.jumpBrower when privacy consent is not yet given. cidStr is parsed as a JSON object for
     * the scene, session and token extras, and removeOfStack picks WebHelpActivity over
     * WebActivity.
     */
    public static void browse(final String url,
                              final boolean isPortait,
                              final String portraitTitle,
                              final String moduleType,
                              final String resourceType,
                              final String activityType,
                              final String level,
                              final String sonicOfflineMode,
                              final String btnStyle,
                              final String lessonSeq,
                              final String activityTitle,
                              final String os,
                              final String activityId,
                              final boolean isPay,
                              final String pathId,
                              final String lessonId,
                              final boolean isFullScreen,
                              final String cidStr,
                              final boolean removeOfStack){

        TIME = System.currentTimeMillis();
        // The suffix starts with '&', so it extends an existing query string: "p?a=1" becomes
        // "p?a=1&sonic_remain_params=cid;letter;lang".
        String pageUrl = url+"&sonic_remain_params=cid;letter;lang";
        Logger.debug(TAG, "cocos start 0 | " + pageUrl);
        Logger.debug(TAG, "browse:" + pageUrl + " isPortait=" + isPortait + " portraitTitle=" + portraitTitle + " isFullScreen=" + isFullScreen);
        Logger.info(TAG, "moduleType:" + moduleType + " resourceType=" + resourceType + " activityType=" + activityType + " level=" + level + " lessonSeq=" + lessonSeq + " activityTitle=" + activityTitle);
        Activity activity = AppActivityManager.getInstance().getCurrentActivity();
        // Consent is checked before the null check on activity, so the fallback runs even when
        // there is no current activity, and no Intent is built.
        if (!PrivacyInit.isAuthorized()) {
            Util.jumpBrower(activity,pageUrl);
            return;
        }
        // With no current activity, nothing is launched and the call ends silently.
        if(activity != null){

            Intent intent = new Intent(activity, WebActivity.class);
            if(removeOfStack){
             intent = new Intent(activity, WebHelpActivity.class);
            }
            intent.putExtra("param_url",pageUrl);
            intent.putExtra("param_mode",1);
            intent.putExtra("param_orientation_portrait",isPortait);
            intent.putExtra("param_portrait_title",portraitTitle);
            intent.putExtra("param_module_type",moduleType);
            intent.putExtra("param_resource_type",resourceType);
            intent.putExtra("param_activity_type",activityType);
            intent.putExtra("param_activity_id",activityId);
            intent.putExtra("param_level",level);
            intent.putExtra("param_sonicOfflineMode", sonicOfflineMode);
            intent.putExtra("param_btn_style",btnStyle);
            intent.putExtra("param_lesson_seq",lessonSeq);
            intent.putExtra("param_activity_title",activityTitle);
            intent.putExtra("param_os", os);
            intent.putExtra("param_is_pay", isPay);
            intent.putExtra("param_pathId", pathId);
            intent.putExtra("param_lessonId", lessonId);
            // optString gives an empty string for a missing key, so absent fields become empty
            // extras. The exceptions are activitySessionTime, which falls back to the current time
            // in milliseconds as text, and stage_id, which falls back to "-1". If cidStr is not
            // valid JSON, the exception is only printed, and the activity still starts with the
            // extras set above this block.
            try {
                JSONObject jsonObject = new JSONObject(cidStr);
                intent.putExtra("key_scenename",jsonObject.optString("sceneName"));
                intent.putExtra("key_scenestack",jsonObject.optString("sceneStack"));
                intent.putExtra("param_activity_index", jsonObject.optString("activityIndex"));
                intent.putExtra("param_native_sub_type", jsonObject.optString("type"));
                intent.putExtra("param_activity_session_time", TextUtils.isEmpty(jsonObject.optString("activitySessionTime")) ? System.currentTimeMillis() + "" : jsonObject.optString("activitySessionTime"));
                intent.putExtra("param_stage_id", TextUtils.isEmpty(jsonObject.optString("stage_id")) ? "-1" : jsonObject.optString("stage_id"));
                intent.putExtra("key_token",jsonObject.optString("token"));
                intent.putExtra("param_scene", jsonObject.optString("scene"));
                intent.putExtra("param_production", jsonObject.optString("production"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    /**
     * A lighter variant of browse with no privacy check and no lesson metadata. It sends only url,
     * orientation, title and os, and starts WebActivity from GlobalContext instead of the current
     * activity.
     */
    public static void openSimplePage(final String url,
                                      final boolean isPortait,
                                      final String portraitTitle,
                                      final String os){
        TIME = System.currentTimeMillis();
        String pageUrl = url+"&sonic_remain_params=cid;letter;lang";
        Logger.debug(TAG, "cocos start 0 | "+pageUrl);
        Logger.debug(TAG, "browse:"+pageUrl + " isPortait="+isPortait+" portraitTitle="+portraitTitle);
        Intent intent = new Intent(GlobalContext.getContext(), WebActivity.class);
        intent.putExtra("param_url",pageUrl);
        intent.putExtra("param_mode",1);
        intent.putExtra("param_orientation_portrait",isPortait);
        intent.putExtra("param_portrait_title",portraitTitle);
        intent.putExtra("param_os", os);
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a context that
        // is not an Activity, as the context from GlobalContext may be.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GlobalContext.getContext().startActivity(intent);
    }

    /**
     * Preloads url ahead of browsing. The request is posted to the Cocos activity's UI thread, so
     * it runs after this method returns, and it is dropped when STOP_PRELOAD is set or no Cocos
     * activity exists.
     */
    public static void preloadByNative(final String url){
        Logger.debug(TAG, "preloadByNative:"+url);
        if(STOP_PRELOAD) {
            Logger.debug(TAG, "return intercept by STOP_OFFLINE");
            return;
        }
        if(Cocos2dxHelper.getActivity() != null){

            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // init sonic engine if necessary
                    if (!g.b()) {
                        // The runtime is built on the global context rather than the Cocos
                        // activity, and this call is skipped whenever g.b() returns true.
                        g.a(new HostSonicRuntime(GlobalContext.getContext()), new c_2.a_2().a());
                    }
                    o.a_2 builder = new o.a_2();
                    builder.a(true);
                    builder.a(1);
                    g.a().a(url, builder.a());
                    Map<String, String> requestHeadersMap = new HashMap<String, String>();
                    requestHeadersMap.put("cache-offline", "store");
                    builder.a(requestHeadersMap);
                }
            });
        }
    }

    /**
     * Stores second in sTimePlayed for other code to read, kept exactly as given.
     */
    public static void setPlayedTime(int second){
        Logger.debug(TAG, "setPlayedTime() : second = " + second);
        sTimePlayed = second;
    }

    /**
     * Warms up the browser kernel on the Cocos activity's UI thread, and STOP_PRELOAD blocks it
     * the same way it blocks preloadByNative.
     */
    public static void preloadKernal(){
        Logger.debug(TAG, "preloadKernal");
        if(STOP_PRELOAD) {
            Logger.debug(TAG, "return intercept by STOP_OFFLINE");
            return;
        }
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any Exception from creating the WebView is caught and printed, so it does not
                // propagate out of the posted Runnable on the UI thread.
                try {
                    // creating a WebView makes the browser kernel load
                    new WebView(GlobalContext.getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
