/*
 * Story-book player built on ArmVideoActivity. It reads a video CDN root from the launching
 * Intent, asks the server for the activity's content over the WNS command
 * abcmouse.game.start_activity, picks the video URL and an optional foreground image from the
 * response, starts playback and shows lyrics in sync with the seek bar. The foreground overlay is
 * made visible in onCreate and is hidden or filled with an image only after the response arrives.
 * lyricItems is written by the response callback and read by updateLyric on each progress change;
 * view changes from the callback are posted with runOnUiThread.
 */
package com.tencent.abcmouse.storybooks;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.video.ArmVideoActivity;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wns.CommonWnsUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArmStoryBooksActivity extends ArmVideoActivity {

    private JSONArray lyricItems;
    private String mtaActivityType;
    private String activityType;
    private String cdnRootVideoPath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindListeners();
    }

    /**
     * Plays the CDN root path right away only when it is non-empty and does not contain
     * "aolcdn_proxy". cdnRootVideoPath is also the prefix for the video URL built from the server
     * response.
     */
    @Override
    protected void loadCdnRoot() {
        Intent intent = getIntent();
        cdnRootVideoPath = intent.getStringExtra("KEY_CDN_ROOT_VIDEO");
        mtaActivityType = intent.getStringExtra("KEY_MTA_ACTIVITY_TYPE");
        if (!TextUtils.isEmpty(cdnRootVideoPath) && !cdnRootVideoPath.contains("aolcdn_proxy")) {
            player.resolveAndPlay(cdnRootVideoPath,false,true);
        }
    }

    /**
     * Shows the foreground overlay until the server response decides whether to hide it or load an
     * image into it.
     */
    private void bindListeners() {
        if (mainForeground != null) {
            mainForeground.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void sendStartRequest() {
        // Sends the inherited reqJson. The callback's response string is parsed as JSON only when
        // isSuccess is true.
        CommonWnsUtils.sendWnsRequest("abcmouse.game.start_activity",reqJson,"abcmouse.game.start_activity",new ABCWnsTransferCallback() {
            @Override
            public void onTransferData(String cmd, final String response, boolean isSuccess) {
                if(isSuccess) {
                    Logger.info("ArmStoryBooksActivity","success rsp data = "+response);
                    try {
                        final  JSONObject jsonObject =new JSONObject(response);
                        // Only an exact "TRUE" string continues; any other value drops the
                        // response without showing an error.
                        if(TextUtils.equals(jsonObject.optString("success"), "TRUE")){
                            final JSONObject payload = jsonObject.optJSONObject("payload");
                            // optLong yields 0 when game_result_id is absent.
                            gameResultId=payload.optLong("game_result_id");
                            JSONObject jsonObjectEngine = payload.optJSONObject("engine_info");
                            // optJSONObject returns null for a missing key, so a missing
                            // engine_info, content_info or activity_info makes a later dereference
                            // throw, and the catch below logs it.
                            final JSONObject jsonObjectContent = jsonObjectEngine.optJSONObject("content_info");
                            JSONObject jsonObjectActivity = jsonObjectEngine.optJSONObject("activity_info");
                            lyricItems = jsonObjectContent.optJSONArray("lyrics");
                            if (lyricItems!=null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (wordBtn!=null) {
                                            wordBtn.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }else{
                                Logger.warn("ArmStoryBooksActivity", "mLyrics is null");
                            }
                            activityType = jsonObjectActivity.optString("type");
                            String relative_path = jsonObjectContent.optString("new_video_path");
                            String foregroundImagePath ="";
                            // A non-empty new_video_path is appended to the video root and leaves
                            // no foreground image. Otherwise the lesson name builds both paths,
                            // e.g. name "abc" gives video root +
                            // "/html5/abc/storybooks/abc/abc_animation.mp4" and cdnRoot +
                            // "/html5/abc/storybooks/abc/foreground.png".
                            if(!TextUtils.isEmpty(relative_path)) {
                                finalVideoUrl = cdnRootVideoPath + relative_path;
                            }else{
                                String lesson = jsonObjectContent.optString("name");
                                foregroundImagePath = cdnRoot + "/html5/abc/storybooks/" + lesson + "/foreground.png";
                                finalVideoUrl = cdnRootVideoPath + "/html5/abc/storybooks/" +lesson+ "/"+lesson+"_animation.mp4";
                            }
                            // 开始播放视频
                            playVideo(finalVideoUrl);
                            reportNativeEvent("activity_done", "");
                            // With no foreground image the overlay is hidden; otherwise
                            // BitmapLoadTask downloads the image into it.
                            if(TextUtils.isEmpty(foregroundImagePath)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mainForeground != null) {
                                            mainForeground.setVisibility(View.GONE);
                                        }
                                    }
                                });

                            }else {
                                new BitmapLoadTask(mainForeground).execute(foregroundImagePath);
                                Logger.info("ArmStoryBooksActivity","sForegroundImagePath: " + foregroundImagePath + " mFinalVideoUrl: " + finalVideoUrl + " mResultID:" + gameResultId +" mLessonId:" + lessonId);
                            }
                        }
                    }
                    catch (Exception e){
                        Logger.infoWithThrowable("ArmStoryBooksActivity","onTransferData exception=",e);
                    }
                } else {
                    // On failure the error view is shown only when netErrorRoot exists.
                    Logger.error("ArmStoryBooksActivity","wns fail="+response.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (netErrorRoot!=null) {
                                showNetError(response);
                            }
                        }
                    });
                }
            }
        });

    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
        super.onProgressChanged(seekBar, progress, fromUser);
        // Every progress change, from the user or from playback, also refreshes the lyric.
        updateLyric(progress);
    }

    /**
     * Progress is in milliseconds and lyric bounds are in seconds, compared strictly: start 2 and
     * end 5 match progress 2001 to 4999. Each matching entry posts its own setText, so with
     * overlapping entries the last one posted wins. When nothing matches, the current text stays.
     */
    @Override
    public void updateLyric(int progress) {
        if (subtitleOn && lyricItems!=null){
            for (int i = 0; i < lyricItems.length(); i++) {
                final JSONObject lyric = lyricItems.optJSONObject(i);
                if (progress > lyric.optInt("start") * 1000 && progress < lyric.optInt("end") * 1000) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (lyricTxt!=null) {
                                lyricTxt.setText(lyric.optString("text"));
                            }
                        }
                    });
                }
            }
        }
    }


}
