/*
 * Plays one thinking-video activity and reports on it. loadCdnRoot stores the video CDN root from
 * the intent. sendStartRequest asks the server to start the game; from its reply it records the
 * game id, starts analytics when a lesson sequence is present, and plays the video at the speed
 * the server gives. When playback completes, the Cocos JavaScript side is enabled and asked to
 * show the ticket reward, then the activity finishes. Subtitles follow the seek bar by matching
 * its position against lyric time ranges.
 */
package com.tencent.abcmouse.video;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.SeekBar;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wns.CommonWnsUtils;
import com.tencent.edu.arm.player.IMediaPlayer;
import com.tencent.mobileqq.webviewplugin.util.NetworkUtils;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;

public class ThinkingVideoActivity extends ArmVideoActivity {

    /**
     * Computed once, when the class loads, from the global context.
     */
    public static String systemInfo = StoragePaths.getVideoLyricDir(GlobalContext.getContext());
    private JSONArray lyricItems;
    private float videoSpeed = 1.f;
    /**
     * Passed as game_id when the reward is shown. It stays empty if the start reply lacked an id.
     */
    private String gameId = "";

    private String cdnRootVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void loadCdnRoot() {
        cdnRootVideo = getIntent().getStringExtra("KEY_CDN_ROOT_VIDEO");
        // An empty root, or one containing aolcdn_proxy, is stored but not passed to
        // resolveAndPlay.
        if (!TextUtils.isEmpty(cdnRootVideo) && !cdnRootVideo.contains("aolcdn_proxy")) {
            player.resolveAndPlay(cdnRootVideo,false, true);
        }
    }

    @Override
    public void sendStartRequest() {
        // If reqJson does not parse, the request goes out unchanged, without the "scene" key.
        String data = reqJson;
        try {
            JSONObject jsonObject = new JSONObject(reqJson);
            jsonObject.put("scene", "siwei");
            data = jsonObject.toString();
        } catch (Exception e) {
            // keep the original request data
        }

        CommonWnsUtils.sendWnsRequest("abcmouse.game.GameV2Start", data, "abcmouse.game.GameV2Start", new ABCWnsTransferCallback() {
            @Override
            public void onTransferData(String cmd, final String data, boolean isSuccess) {
                if (isSuccess) {
                    Logger.info("ThinkingVideoActivity", "success rsp data = " + data);
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        JSONObject game = jsonObject.optJSONObject("game");
                        gameId = game.optString("id");
                        // Walks payload.t_ids[0].c_ids[0].c_data. If any step is missing, the
                        // resulting exception is caught below and the video is not played.
                        JSONObject content = jsonObject.optJSONObject("payload").optJSONArray("t_ids").getJSONObject(0).optJSONArray("c_ids").getJSONObject(0).optJSONObject("c_data");
                        String videoPath = content.optString("video");
                        // Normal speed when video_speed is absent.
                        videoSpeed = (float) content.optDouble("video_speed", 1);

                        if (!TextUtils.isEmpty(lessonSeq)) {
                            // A non-numeric id makes parsing throw. That skips both analytics and
                            // playback, since they share the catch below.
                            AoflAnalyticsNative.init(Integer.valueOf(activityId), Integer.parseInt(pathId), Integer.parseInt(lessonId), Integer.parseInt(lessonSeq), "Video");
                            JSONObject kvp = new JSONObject();
                            kvp.put("launch_mode", "normal");
                            kvp.put("is_spaced_repetition", "false");
                            kvp.put("gameType", "Video");
                            kvp.put("skin", 1);
                            kvp.put("current_ticket_balance", 0);
                            // Seconds, truncated: 95,400 ms gives 95.
                            kvp.put("duration", (player.getDuration() / 1000L));
                            // Must run before roundStart, which copies the phaseStartId this call
                            // sets.
                            AoflAnalyticsNative.phaseStart(kvp);
                            AoflAnalyticsNative.roundStart(null);
                        }

                        if (!TextUtils.isEmpty(videoPath)) {
                            // Joins root and path with exactly one slash: "/v/a.mp4" and "v/a.mp4"
                            // both yield root + "/v/a.mp4".
                            if (videoPath.startsWith("/")) {
                                finalVideoUrl = cdnRootVideo + videoPath;
                            } else {
                                finalVideoUrl = cdnRootVideo + "/" + videoPath;
                            }

                            playVideo(finalVideoUrl);
                            // The speed is applied after playVideo starts the new source.
                            player.setSpeed(videoSpeed);
                            reportNativeEvent("activity_done", "");
                        }
                    } catch (Exception ex) {
                        Logger.info("ThinkingVideoActivity", "onTransferData exception=", ex);
                    }

                } else {
                    Logger.error("ThinkingVideoActivity", "wns fail=" + data.toString());
                    // The error view is shown on the UI thread, and only while mainHandler is set.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mainHandler != null) {
                                showNetError(data);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onCompletion(Object o) {
        Logger.verbose("ThinkingVideoActivity", "onCompletion :" + ((IMediaPlayer) o).getCurrentPosition());
        // Finishes at once, without the reward, when completeFinish is set or the network is down.
        if (completeFinish || !NetworkUtils.isNetworkAvailable(this)) {
            finish();
        } else {
            // Bridge calls must run on the Cocos GL thread; finish is posted back through
            // mainHandler.
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //可以点击
                        String jsCode = "window.JumpingNode.setEnabled(true)";
                        Cocos2dxJavascriptJavaBridge.evalString(jsCode);

                        // If reqJson does not parse, the outer catch logs and finish is never
                        // reached from here.
                        JSONObject reportObj = new JSONObject(reqJson);
                        JSONObject reportParams = new JSONObject();
                        try {
                            // Seconds as text: a durationMs of 95400 gives "95.4".
                            reportParams.put("duration", "" + durationMs / 1000.0);
                            reportParams.put("activity_id", Integer.valueOf(activityId));
                            reportParams.put("activitySessionTime", sessionTime);
                            reportParams.put("is_rid", reportObj.optBoolean("is_rid", false));
                            reportParams.put("r_id", reportObj.optLong("r_id", -1));
                            reportParams.put("game_id", gameId);
                            reportParams.put("lesson_id", reportObj.optLong("lesson_id", -1));
                            reportParams.put("type", reportObj.optString("type", ""));
                            reportParams.put("is_last", reportObj.optBoolean("is_last", false));
                            reportParams.put("debug", reportObj.optBoolean("debug", false));
                        } catch (Exception e) {
                            Logger.info("ThinkingVideoActivity", "exception=", e);
                        }

                        // gameResultId goes in single quotes, and reportParams goes in as a JSON
                        // object literal.
                        jsCode = "window.NewDcReport.nativeType='video';window.ticketutil.show('" + gameResultId + "'," + reportParams.toString() + ")";
                        Cocos2dxJavascriptJavaBridge.evalString(jsCode);

                        // If mainHandler is null, the activity is not finished here.
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    } catch (Exception e) {
                        Logger.warn("ThinkingVideoActivity", "弹起奖励票失败！");
                    }
                }
            });
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        super.onProgressChanged(seekBar, progress, fromUser);
        // Subtitles refresh on every seek bar progress change, including changes made by the user.
        updateLyric(progress);
    }

    @Override
    public void updateLyric(final int curPositionMs) {
        // Does nothing while subtitles are off or no lyric items are loaded.
        if (subtitleOn && lyricItems != null) {
            for (int i = 0; i < lyricItems.length(); i++) {
                final JSONObject item = lyricItems.optJSONObject(i);
                // Times are in seconds and both bounds are strict: start 2 and end 5 match 2001 to
                // 4999 ms, but not 2000. Each matching item posts its own setText, so where ranges
                // overlap the last one posted stays on screen.
                if (curPositionMs > item.optInt("start") * 1000 && curPositionMs < item.optInt("end") * 1000) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (lyricTxt != null) {
                                lyricTxt.setText(item.optString("text"));
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public String getReportPrefix() {
        // The same tag as the scene value added to the start request.
        return "siwei";
    }
}
