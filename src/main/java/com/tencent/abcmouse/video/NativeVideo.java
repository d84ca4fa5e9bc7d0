/*
 * Turns a JSON request string into an Intent and starts one of several video activities from the
 * activity returned by Cocos2dxHelper.getActivity(). Each entry point parses the JSON first, then
 * picks a target activity from one value: totalTheaterData, video_type, or whether the URL is a
 * local path. It then copies request fields into named extras for the target to read. The methods
 * share no state of their own, but showVideo hands the theater data to TheaterArmVideoActivity
 * through a static field instead of an extra. Cookie values are removed before a request is
 * logged, and parse failures or a missing activity start nothing.
 */
package com.tencent.abcmouse.video;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.storybooks.ArmStoryBooksActivity;
import com.tencent.abcmouse.util.Util;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so callers use the class without an instance, and it keeps no per-call
 * state.
 */
public class NativeVideo {

    public static final String TAG = "NativeVideo";

    //视频类型
    public static final int VIDEO_TYPE_DEFAULT = 0;//默认视频
    public static final int VIDEO_TYPE_STORYBOOK = 1;//绘本
    public static final int VIDEO_TYPE_THINKING = 2;//思维训练

    /**
     * Starts a single video, using the theater player when the request carries totalTheaterData
     * and the plain player otherwise. The whole request string is also sent as KEY_REQ_JSON, so
     * the target can read fields that are not copied into their own extras.
     */
    public static void showVideo(String jsonData) {
        try {
            JSONObject json = new JSONObject(jsonData);
            com.tencent.abcmouse.log.Logger.info(TAG,
                    " ## ABCMouse Android ## cls: func:showVideo info: jsonData=" + withoutCookie(jsonData));

            String theaterData = json.optString("totalTheaterData");

            // When no activity is available, only an error is logged and no intent is built.
            Activity activity = Cocos2dxHelper.getActivity();
            if(activity != null) {
                Intent intent = null;
                // optString gives "" for a missing key, and the literal strings "undefined" and
                // "null" are also treated as absent, so {"totalTheaterData":"null"} opens
                // ArmVideoActivity.
                if (theaterData == null || theaterData.equals("") || theaterData.equals("undefined") || theaterData.equals("null")){
                    intent = new Intent(activity, ArmVideoActivity.class);
                } else {
                    intent = new Intent(activity, TheaterArmVideoActivity.class);
                    // Only the theater path passes the video type to the target.
                    intent.putExtra("KEY_VIDEO_TYPE", json.optString("videoType"));
                    // This is set before startActivity, so the value is already in place when the
                    // new activity reads it. A later showVideo call with theater data overwrites
                    // it.
                    TheaterArmVideoActivity.theaterData= theaterData;
                }
                intent.putExtra("KEY_REQ_JSON", jsonData);
                intent.putExtra("KEY_REQ_URL", json.optString("url"));
                intent.putExtra("KEY_COMPLETE_FINISH", json.optBoolean("completeFinish", false));
                intent.putExtra("KEY_NEED_CLOSE_CALLBACK", json.optBoolean("needCloseCallback", false));
                intent.putExtra("KEY_COOKIE", json.optString("cookie"));
                intent.putExtra("KEY_ENTITY_BODY", json.optString("params"));
                com.tencent.abcmouse.log.Logger.info(TAG,
                        " ## ABCMouse Android ## cls: func:showVideo info: cdnRootVideo=" + json.optString("cdnRootVideo"));
                // Here cdnRootVideo is stored under KEY_CDN_ROOT, whereas showVideoByType stores
                // it as KEY_CDN_ROOT_VIDEO and puts cdnRoot under KEY_CDN_ROOT.
                intent.putExtra("KEY_CDN_ROOT", json.optString("cdnRootVideo"));
                // Empty or missing ids become the string "-1", so the target always gets a
                // non-empty value: lesson_id "" is sent as "-1" and lesson_id "42" as "42".
                intent.putExtra("KEY_LESSON_ID", TextUtils.isEmpty(json.optString("lesson_id")) ? "-1" : json.optString("lesson_id"));
                com.tencent.abcmouse.log.Logger.info(TAG,
                        " ## ABCMouse Android ## cls: func:showVideo info: lessonId=" + (TextUtils.isEmpty(json.optString("lesson_id")) ? "-1" : json.optString("lesson_id")));
                intent.putExtra("KEY_ACTIVITY_ID", TextUtils.isEmpty(json.optString("activity_id")) ? "-1" : json.optString("activity_id"));
                intent.putExtra("KEY_PRODUCTION", TextUtils.isEmpty(json.optString("production")) ? "" : json.optString("production"));
                intent.putExtra("KEY_ACTIVITY_INDEX", TextUtils.isEmpty(json.optString("activity_index")) ? "-1" : json.optString("activity_index"));
                intent.putExtra("KEY_PATH_ID", TextUtils.isEmpty(json.optString("path_id")) ? "-1" : json.optString("path_id"));
                intent.putExtra("KEY_LANG", json.optString("lang"));

                intent.putExtra("KEY_MODULE_TYPE", json.optString("model_type"));
                intent.putExtra("KEY_RESOURCE_TYPE", json.optString("resource_type"));
                intent.putExtra("KEY_ACTIVITY_TYPE", json.optString("activityType"));
                intent.putExtra("KEY_REPORT_ACTIVITY_TYPE", json.optString("reportActivityType"));
                intent.putExtra("KEY_LEVEL", json.optString("level"));
                intent.putExtra("KEY_LESSON_SEQ", json.optString("lesson_seq"));
                intent.putExtra("KEY_PRELOAD_PATH",json.optString("preloadPath"));//视频预加载地址

                intent.putExtra("KEY_SCENENAME", json.optString("sceneName"));
                intent.putExtra("KEY_SCENESTACK", json.optString("sceneStack"));

                // Sent as an int, with -1 when timeLimit is absent or not numeric.
                intent.putExtra("KEY_TIME_LIMIT", json.optInt("timeLimit", -1));



                activity.startActivity(intent);
                // The platform applies this override only when it is called right after
                // startActivity, so it must stay directly after the launch.
                activity.overridePendingTransition(0, 0);//去掉activity 切换动画
            } else {
                com.tencent.abcmouse.log.Logger.error(TAG, "showVideo activity is null");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 分支视频入口
     * 不同videoType分别进入不同的activity
     */
    public static void showVideoByType(final String jsonData) {
        // Logged before parsing, so a malformed request still produces a log line, but
        // withoutCookie returns "" for it and the line reads just "show:".
        Logger.debug(TAG, "show:" + withoutCookie(jsonData));
        try {
            JSONObject json = new JSONObject(jsonData);

            Activity activity = Cocos2dxHelper.getActivity();
            if(activity != null) {
                Intent intent = null;
                // A missing video_type reads as 0 (VIDEO_TYPE_DEFAULT). Only STORYBOOK and
                // THINKING pick an activity here; any other value is refused.
                int videoType = json.optInt("video_type");
                if (videoType == VIDEO_TYPE_STORYBOOK){
                    intent = new Intent(activity, ArmStoryBooksActivity.class);
                } else if (videoType == VIDEO_TYPE_THINKING) {
                    intent = new Intent(activity, ThinkingVideoActivity.class);
                } else {
                    Logger.error(TAG, "showVideoByType unknown video_type " + videoType);
                    return;
                }

                // Same extras as showVideo, with these differences: no KEY_VIDEO_TYPE,
                // KEY_PRELOAD_PATH or KEY_TIME_LIMIT, cdnRoot has its own key, and
                // reportActivityType is stored as KEY_MTA_ACTIVITY_TYPE.
                intent.putExtra("KEY_REQ_JSON", jsonData);
                intent.putExtra("KEY_REQ_URL", json.optString("url"));
                intent.putExtra("KEY_COMPLETE_FINISH", json.optBoolean("completeFinish", false));
                intent.putExtra("KEY_NEED_CLOSE_CALLBACK", json.optBoolean("needCloseCallback", false));
                intent.putExtra("KEY_COOKIE", json.optString("cookie"));
                intent.putExtra("KEY_ENTITY_BODY", json.optString("params"));
                intent.putExtra("KEY_CDN_ROOT_VIDEO", json.optString("cdnRootVideo"));
                intent.putExtra("KEY_CDN_ROOT", json.optString("cdnRoot"));
                intent.putExtra("KEY_LESSON_ID", TextUtils.isEmpty(json.optString("lesson_id")) ? "-1" : json.optString("lesson_id"));
                intent.putExtra("KEY_ACTIVITY_ID", TextUtils.isEmpty(json.optString("activity_id")) ? "-1" : json.optString("activity_id"));
                intent.putExtra("KEY_PRODUCTION", TextUtils.isEmpty(json.optString("production")) ? "" : json.optString("production"));
                intent.putExtra("KEY_ACTIVITY_INDEX", TextUtils.isEmpty(json.optString("activity_index")) ? "-1" : json.optString("activity_index"));
                intent.putExtra("KEY_PATH_ID", TextUtils.isEmpty(json.optString("path_id")) ? "-1" : json.optString("path_id"));
                intent.putExtra("KEY_LANG", json.optString("lang"));

                intent.putExtra("KEY_MODULE_TYPE", json.optString("model_type"));
                intent.putExtra("KEY_RESOURCE_TYPE", json.optString("resource_type"));
                intent.putExtra("KEY_ACTIVITY_TYPE", json.optString("activityType"));
                intent.putExtra("KEY_MTA_ACTIVITY_TYPE", json.optString("reportActivityType"));
                intent.putExtra("KEY_LEVEL", json.optString("level"));
                intent.putExtra("KEY_LESSON_SEQ", json.optString("lesson_seq"));
                intent.putExtra("KEY_SCENENAME", json.optString("sceneName"));
                intent.putExtra("KEY_SCENESTACK", json.optString("sceneStack"));
                activity.startActivity(intent);
                // Kept directly after startActivity for the same reason as in showVideo.
                activity.overridePendingTransition(0, 0);//去掉activity 切换动画
            } else {
                com.tencent.abcmouse.log.Logger.error(TAG, "showStorybooks activity is null");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a video by URL. The URL and completeFinish come from the parameters; only
     * needCloseCallback, sceneStack and the id fields are read from jsonData, which must still
     * parse or nothing starts.
     */
    public static void openVideo(String videoUrl, boolean completeFinish, String jsonData) {
        Logger.debug(TAG, "openVideo:" + videoUrl);

        try {
            JSONObject json = new JSONObject(jsonData);
            Activity activity = Cocos2dxHelper.getActivity();
            if(activity != null) {
                Intent intent = new Intent(activity, ArmVideoActivity.class);
                // A URL that Util.isLocalPath accepts replaces the default ArmVideoActivity intent
                // with one for LocalVideoActivity, so exactly one of the two is started.
                if(Util.isLocalPath(videoUrl)){
                    intent = new Intent(activity, LocalVideoActivity.class);
                }
                intent.putExtra("KEY_VIDEO_URL", videoUrl);
                intent.putExtra("KEY_COMPLETE_FINISH", completeFinish);
                intent.putExtra("KEY_NEED_CLOSE_CALLBACK", json.optBoolean("needCloseCallback", false));
                intent.putExtra("KEY_SCENESTACK", json.optString("sceneStack"));
                intent.putExtra("KEY_LESSON_ID", TextUtils.isEmpty(json.optString("lesson_id")) ? "-1" : json.optString("lesson_id"));
                intent.putExtra("KEY_PATH_ID", TextUtils.isEmpty(json.optString("path_id")) ? "-1" : json.optString("path_id"));
                intent.putExtra("KEY_ACTIVITY_ID", TextUtils.isEmpty(json.optString("activity_id")) ? "-1" : json.optString("activity_id"));
                intent.putExtra("KEY_PRODUCTION", TextUtils.isEmpty(json.optString("production")) ? "" : json.optString("production"));
                intent.putExtra("KEY_ACTIVITY_INDEX", TextUtils.isEmpty(json.optString("activity_index")) ? "-1" : json.optString("activity_index"));
                // Launched as a new task. Unlike the other entry points, no transition override
                // follows.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);

            } else {
                com.tencent.abcmouse.log.Logger.error(TAG, "openVideo activity is null");
            }

        } catch (Exception e) {
            // Catches every exception, not only JSON errors, so a failure while building or
            // starting the intent is logged as a warning instead of reaching the caller.
            Logger.warn(TAG, "openVideo exception=", e);
        }
    }

    public static void preloadVideo(String url) {
        Logger.debug(TAG, "preloadVideo: " + url);
    }

    public static void preloadLyrics(String url,String activityId,String cookies) {
        // The cookies argument is left out of this log line and is passed only to
        // LyricsCache.preloadLyrics.
        Logger.debug(TAG, String.format("preloadLyrics: url=%s, activityId=%s", url, activityId));

        LyricsCache.preloadLyrics(url,activityId,cookies);
    }

    // 日志中不输出cookie
    private static String withoutCookie(String jsonData) {
        // Parses a separate copy, so removing "cookie" never alters an object the caller holds:
        // {"url":"a","cookie":"x"} is logged as {"url":"a"}. Input that fails with JSONException
        // or NullPointerException yields "", so building a log line never throws.
        try {
            JSONObject copy = new JSONObject(jsonData);
            copy.remove("cookie");
            return copy.toString();
        } catch (JSONException | NullPointerException e) {
            return "";
        }
    }
}
