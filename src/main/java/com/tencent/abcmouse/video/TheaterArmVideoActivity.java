/*
 * Plays a list of theater videos one after another, with previous, next, favorite and close
 * buttons, an optional eye-protection countdown, and calls into the Cocos2d-x JavaScript layer.
 * parseIntent parses the static theaterData JSON array and picks the entry whose cid matches the
 * incoming activity id before handing off to the parent. Switching videos goes through
 * playIndexVideo, which reports the old activity's end and swaps ids. It then either plays a
 * cached file offline or calls sendStartRequest to fetch the play URL. The countdown started from
 * KEY_TIME_LIMIT only sets timeUp, which onCompletion checks to exit instead of advancing, and
 * onPause and onResume pause, resume or reset it.
 */
package com.tencent.abcmouse.video;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import butterknife.OnClick;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.NewDcReport;
import com.tencent.abcmouse.util.SharePreferencesUtils;
import com.tencent.abcmouse.util.ToastUtils;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wns.CommonWnsUtils;
import com.tencent.mobileqq.webviewplugin.util.NetworkUtils;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TheaterArmVideoActivity extends ArmVideoActivity {

    private static final String TAG = "TheaterArmVideoActivity";
    /**
     * When true, parseIntent sets both eye-protection durations to 12 seconds instead of the
     * configured values.
     */
    private static boolean debugMode = false;
    /**
     * JSON array of video entries, each read for cid, title, isFavorite and isLocked; parseIntent
     * finishes the activity when this is null.
     */
    public static String theaterData = null;
    /**
     * One-shot flag: set after a video switch so the next run of hideControlsRunnable leaves the
     * center button hidden, then cleared by that run.
     */
    private boolean skipCenterBtn = false;
    /**
     * True until the first successful start response; that URL is played with playVideo, and later
     * ones are switched into the existing player.
     */
    private boolean first_load = true;
    private JSONArray videoList = null;
    /**
     * Position in videoList of the playing entry; stays 0 when no entry's cid matches the incoming
     * activity id.
     */
    private int mCurrentIndex = 0;
    private CountDownHelper countDownHelper;
    /**
     * Set when the countdown finishes; onCompletion then exits instead of playing the next video.
     * Cleared only when a long enough rest resets the countdown in onResume.
     */
    private boolean timeUp;
    /**
     * Seconds read from KEY_TIME_LIMIT; the default -1 means no countdown is started.
     */
    private int timeLimit = -1;
    /**
     * Wall-clock millis at the last onPause, compared in onResume to decide whether the rest was
     * long enough.
     */
    private long pauseTime;
    /**
     * Both in seconds: configured minutes times 60, so the default 20 gives 1200. They stay 0 if
     * the config value is not an integer.
     */
    private int eyeProtectorTime;
    private int eyeProtectorRestTime;
    /**
     * Time of the last accepted click. A click within CLICK_INTERVAL_MS of it is rejected with a
     * toast: last accepted at 1000 ms and clicked at 1400 ms gives 400, which is not over 500, so
     * the click is rejected.
     */
    private long lastClickTime = 0;
    private long CLICK_INTERVAL_MS = 500;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        initView();
    }
    /**
     * Gives each button the press-scale effect; the buttons come from the parent and may be null,
     * which attachScaleTouch skips.
     */
    protected void initView(){
        Logger.trace(TAG,"initView");
        attachScaleTouch(playLastBtn);
        attachScaleTouch(playNextBtn);
        attachScaleTouch(favoriteBtn);
        attachScaleTouch(webClose);
        attachScaleTouch(playpausebtn);
        attachScaleTouch(wordBtn);
        attachScaleTouch(tvBtn);
    }
    /**
     * Enlarges the view to 1.2x on press and shrinks it back on release or cancel. Returning false
     * leaves the event unconsumed, so the view's click listener still fires.
     */
    @Override
    protected void attachScaleTouch(final View view) {

        if (view != null) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    float[] array_up = {1f, 1.2f, 1f, 1.2f};
                    float[] array_down = {1.2f, 1f, 1.2f, 1f};
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Logger.trace(TAG, ">>> largeBtn action down");
                            scaleUp(view, array_up);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            scaleDown(view, array_down);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Animates from 1 to 1.2 over 100 ms around the view's pivot; fillAfter holds the enlarged
     * size until scaleDown starts its own animation.
     */
    @Override
    protected void scaleUp(View view, float[] array_up) {
        Animation scaleAni = new ScaleAnimation(
                array_up[0], array_up[1], array_up[2], array_up[3],
                view.getPivotX(), view.getPivotY());
        scaleAni.setDuration(100l);
        scaleAni.setFillAfter(true);
        view.startAnimation(scaleAni);
    }

    /**
     * Animates 1.2 back to 1 without fillAfter, so the view is drawn at its normal size once the
     * animation ends.
     */
    @Override
    protected void scaleDown(final View view, float[] array_down) {
        Animation scaleAni = new ScaleAnimation(
                array_down[0], array_down[1], array_down[2],
                array_down[3], view.getPivotX(), view.getPivotY());
        scaleAni.setDuration(100l);
        view.startAnimation(scaleAni);
    }
    /**
     * Reads the activity id and optional time limit, starts the countdown, then locates the
     * current video in theaterData. The parent's parseIntent runs only when theaterData is
     * present; otherwise the activity finishes.
     */
    @Override
    protected void parseIntent(Intent intent) {
        Logger.trace(TAG,"initVideoData");
        activityId = intent.getStringExtra("KEY_ACTIVITY_ID");
        timeLimit = intent.getIntExtra("KEY_TIME_LIMIT", -1);
        // A config value that fails to parse leaves the field at its previous value (0 on first
        // use) and only prints the stack trace.
        if (timeLimit > -1) {
            String prop = ABCWnsConfigParser.getStringConfig("GlobalComm",
                    "EyeProtectorTime", "20");
            try {
                eyeProtectorTime = Integer.parseInt(prop) * 60;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            prop = ABCWnsConfigParser.getStringConfig("GlobalComm",
                    "EyeProtectorRestTime", "5");
            try {
                eyeProtectorRestTime = Integer.parseInt(prop) * 60;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (debugMode)
                eyeProtectorRestTime = eyeProtectorTime = 12;// 模拟
            // The first countdown uses the passed time limit; later resets in onResume use
            // eyeProtectorTime instead.
            startTimer(timeLimit);
        }
        if (theaterData != null) {
            try {
                videoList = new JSONArray(theaterData);
                // Linear search by cid: the first match wins, and no match leaves mCurrentIndex at
                // 0.
                for (int i = 0; i < videoList.length(); i++) {
                    if (videoList.getJSONObject(i).getString("cid").equals(activityId)) {
                        mCurrentIndex = i;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handleSwitchVideoBtn();
            // Replaces the parent's hide runnable. It hides the top and bottom bars and shows the
            // center button only when a media player exists and is not playing, unless
            // skipCenterBtn consumes this one run.
            hideControlsRunnable = new Runnable() {

                @Override
                public void run() {
                    bottomLayer.setVisibility(View.GONE);
                    titleLayer.setVisibility(View.GONE);
                    if (skipCenterBtn) {
                        skipCenterBtn = false;
                    } else {
                        if (player.getMediaPlayer()
                                && !player.isPlaying()) {
                            centerBtn.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };
            super.parseIntent(intent);
        } else {
            this.finish();
            Logger.error(TAG, "theaterDataStr is null!");
        }
    }

    // 可暂停、恢复的倒计时
    private static abstract class CountDownHelper {
        /**
         * Full duration given at construction; remainingMillis starts equal to it.
         */
        long totalMillis;

        /**
         * Tick spacing; startTimer passes 1000 ms.
         */
        long intervalMillis;

        /**
         * A CountDownTimer cannot be paused, so each start builds a new one from remainingMillis,
         * and pause cancels the current one.
         */
        CountDownTimer timer;
        /**
         * Updated only in onTick, so after a pause the new timer starts from the last tick's
         * value. With a 1000 ms interval, up to about one second can be counted again.
         */
        long remainingMillis;
        /**
         * Guards start so that calling it while the countdown runs does not build a second timer.
         */
        boolean isStopped = true;
        private CountDownHelper(long totalMillis, long intervalMillis) {
            this.totalMillis = totalMillis;
            this.intervalMillis = intervalMillis;
            remainingMillis = this.totalMillis;
        }
        /**
         * Built fresh from the current remainingMillis each time start runs.
         */
        private void createTimer() {
            timer = new CountDownTimer(remainingMillis, intervalMillis) {
                @Override
                public void onTick(long millisUntilFinished) {
                    remainingMillis = millisUntilFinished;
                    onTick2(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    onFinish2();
                }
            };
        }
        public abstract void onFinish2();

        public abstract void onTick2(long remainingMillis);

        /**
         * Stops any running timer and sets the remaining time to 0. onResume calls it before
         * replacing the helper, and onDestroy before dropping it.
         */
        public final void cancel(){
            if (timer != null) {
                timer.cancel();
            }
            remainingMillis = 0;
        }

        /**
         * Synchronized and guarded by isStopped, so start does nothing while the countdown runs;
         * onResume relies on this when resuming.
         */
        public final synchronized CountDownHelper start() {
            if (isStopped) {
                createTimer();
                timer.start();
                isStopped = false;
            }
            return this;
        }
        /**
         * Cancels only a running timer; remainingMillis keeps the last tick value for the next
         * start.
         */
        public void pause() throws IllegalStateException {
            if (!isStopped) {
                timer.cancel();
            }
            isStopped = true;
        }
    }
    /**
     * Replaces any previous helper with one that counts timeLimit seconds in 1-second ticks (600
     * gives 600000 ms) and sets timeUp at the end. Ticks do nothing here.
     */
    private void startTimer(int timeLimit) {
        countDownHelper = new CountDownHelper(timeLimit* 1000L, 1000) {

            @Override
            public void onFinish2() {
                timeUp = true;
            }
            @Override
            public void onTick2(long millisUntilFinished) {
            }
        };
        countDownHelper.start();
    }
    /**
     * Shows the theater-only controls and fills in the title and favorite icon for the entry at
     * mCurrentIndex.
     */
    private void handleSwitchVideoBtn(){
        Logger.trace(TAG,"handleSwitchVideoBtn");
        playLastBtn.setVisibility(View.VISIBLE);
        playNextBtn.setVisibility(View.VISIBLE);
        favoriteBtn.setVisibility(View.VISIBLE);
        mVideoTitle.setVisibility(View.VISIBLE);
        tvBtn.setVisibility(View.VISIBLE);
        updateTitle();
        updateFavoriteBtn();
    }

    /**
     * An out-of-range index or missing title key throws JSONException, which is caught and leaves
     * the old title.
     */
    private void updateTitle(){
        try {
            if(mVideoTitle != null) {
                if(videoList != null && videoList.getJSONObject(mCurrentIndex)!= null) {
                    mVideoTitle.setText(videoList.getJSONObject(mCurrentIndex).getString("title"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Picks the filled or empty favorite drawable from the entry's isFavorite flag; a missing flag
     * is caught and leaves the icon unchanged.
     */
    private void updateFavoriteBtn() {
        Logger.trace(TAG,"updateFavoriteBtn");
        try {
            if(videoList != null && videoList.getJSONObject(mCurrentIndex)!= null) {
                Logger.trace(TAG, "isFavorite " + videoList.getJSONObject(mCurrentIndex).getBoolean("isFavorite")+" "+videoList.getJSONObject(mCurrentIndex).toString());
                if (favoriteBtn != null) {
                    int resId;
                    resId = videoList.getJSONObject(mCurrentIndex).getBoolean("isFavorite") ? R.drawable.favorite_activity : R.drawable.unfavorite_activity;
                    favoriteBtn.setBackgroundResource(resId);
                }
            }
        } catch (JSONException e) {
            Logger.trace(TAG, "isFavorite null");
            e.printStackTrace();
        }
    }

    /**
     * Reports the daily task each time a video finishes, then either leaves because the countdown
     * ran out or advances, wrapping from the last entry to the first.
     */
    @Override
    public void onCompletion(Object element) {
        Logger.trace(TAG,"onCompletion");
        reportTask();
        if (timeUp) {
            exitPage();
        } else {
            playNextVideo();
        }
    }

    /**
     * Rejected quick clicks only show a toast, but super.onClick still runs for them, as it does
     * for accepted previous, next and favorite clicks. Only the close button returns before the
     * parent handler.
     */
    @Override
    @OnClick({ R.id.play_last_btn, R.id.play_next_btn,R.id.favorite_btn,R.id.web_close})
    public void onClick(View view) {
        Logger.trace(TAG,"onClick");
        long nowMs = System.currentTimeMillis();
        if ((nowMs - lastClickTime) > CLICK_INTERVAL_MS) {
            lastClickTime = nowMs;
            if (view.getId() == R.id.play_last_btn) {
                playLastVideo();
            } else if(view.getId() == R.id.play_next_btn){
                playNextVideo();
            } else if(view.getId() == R.id.favorite_btn){
                favoriteActivity();
            } else if(view.getId() == R.id.web_close){
                exitPage();
                return;
            }
        }else{
            ToastUtils.showToast("请勿频繁操作");
            Logger.debug(TAG, "quick click return .");
        }
        super.onClick(view);
    }

    /**
     * Reports a nearly finished video to the script layer before the parent's exit runs.
     */
    @Override
    protected void exitPage() {
        endActivity();
        super.exitPage();
    }
    /**
     * Wraps backwards: with 5 entries, index 0 goes to 4.
     */
    private void playLastVideo(){
        Logger.trace(TAG,"playLastVideo");
        int lastIndex = (mCurrentIndex == 0 ? videoList.length()-1:(mCurrentIndex-1));
        playIndexVideo(lastIndex);
    }
    /**
     * Wraps forwards: with 5 entries, index 4 goes to 0.
     */
    private void playNextVideo(){
        Logger.trace(TAG,"playNextVideo");
        int nextIndex = (mCurrentIndex == videoList.length()-1 ? 0:(mCurrentIndex+1));
        playIndexVideo(nextIndex);
    }

    /**
     * Adds the theater context to each native report. A non-empty scene stack gets ">video"
     * appended, so "home>theater" becomes "home>theater>video", and an empty one is sent
     * unchanged. A JSONException leaves the object partly filled, and the event is still sent.
     */
    @Override
    public void reportNativeEvent(String action, String extra) {
        JSONObject obj = new JSONObject();
        try {
            String sceneStackStr = sceneStack;
            sceneStackStr = TextUtils.isEmpty(sceneStackStr)? sceneStackStr:sceneStackStr+">video";
            obj.put("sceneStack", sceneStackStr);
            obj.put("pathId", pathId);
            obj.put("activitySessionTime", sessionTime);
            obj.put("stage_id", stageId);
            obj.put("lessonId", lessonId);
            obj.put("activitySeq", activityIndex);
            obj.put("cid", activityId);
            obj.put("gameType", sessionType);
        } catch (JSONException e) {
            Logger.info(TAG, "reportNative exception=", e);
        }
        NewDcReport.reportEventDataForNative(true,
                NewDcReport.mLevel, "theater", videoType,
                NewDcReport.mGroupType,
                "video", "", action, extra,
                "{\"value\":\"success\",\"code\":\"0\"}", obj.toString());
    }
    /**
     * A locked entry makes the script layer show the restriction and the page closes. Otherwise
     * order matters: the old activity is reported ended, its id in entityBody is swapped for the
     * new cid, and state moves to the new index. endActivity still sees the previous gameResultId,
     * because the start request that sets the new one comes last.
     */
    private void playIndexVideo(int index){
        Logger.trace(TAG,"playIndexVideo "+index);
        try {
            if (videoList.getJSONObject(index).getBoolean("isLocked")){
                evalJs("window && window.TheaterVideoListViewController && window.TheaterVideoListViewController.playRestricted();");
                exitPage();
            }else{
                reportNativeEvent("activity_end", "");
                String cid = videoList.getJSONObject(index).getString("cid");
                lyrics = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lyricTxt.setText("");
                    }
                });
                // replaceAll treats the old activity id as a regular expression and replaces every
                // occurrence with the new cid.
                entityBody = entityBody.replaceAll(activityId,cid);
                activityId = cid;
                mCurrentIndex = index;
                Logger.trace(TAG, activityId + " " + cid + " " + entityBody);
                endActivity();
                // A new session time is set before activity_start, so the start event and later
                // reports carry the new session.
                sessionTime = System.currentTimeMillis() + "";
                reportNativeEvent("activity_start", "");
                if (reportTimer != null)
                    reportTimer.updateActivity(activityId);
                // Offline with a complete cache, the cached file plays directly. The return skips
                // the start request.
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    String cachePath = SharePreferencesUtils.getStringSharePreference(
                            this, "ABCVideoActivity", activityId);
                    if (player.isCached(cachePath)) {
                        Logger.info(TAG, "video has cache complete");
                        finalVideoUrl = cachePath;
                        playVideo(cachePath);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateTitle();
                                updateFavoriteBtn();
                            }
                        });
                        return;
                    }else{
                        Logger.info(TAG, "video no cache complete");
                    }
                }
                // Title and favorite icon are updated on the UI thread before the start request
                // fetches the new URL.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTitle();
                        updateFavoriteBtn();
                    }
                });
                sendStartRequest();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends a Theater scene "complete" action; the response is only logged.
     */
    private void reportTask(){
        Logger.trace(TAG,"reportTask");
        JSONObject json = new JSONObject();
        try {
            json.put("scene","Theater");
            json.put("action","complete");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommonWnsUtils.sendWnsRequest("abcmouse.lessonpath.daily_task_report",
                json.toString(), "abcmouse.lessonpath.daily_task_report",
                new ABCWnsTransferCallback() {
                    @Override
                    public void onTransferData(String wnsTag, String result,
                                               boolean isSuccess) {
                        Logger.info(TAG, "json"+result+" isSuccess="+isSuccess);
                    }
                });
    }
    /**
     * Toggles the favorite state on the server, where operator 1 adds and 0 removes, based on the
     * cached isFavorite. The id and index are copied first, so a response arriving after a video
     * switch updates the entry it was sent for. The button changes only when that entry is still
     * shown.
     */
    private void favoriteActivity(){
        Logger.trace(TAG,"favoriteActivity");
        boolean currentStatus = false;
        try {
            currentStatus = videoList.getJSONObject(mCurrentIndex).getBoolean("isFavorite");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reportNativeEvent("click", currentStatus?"uncollect":"collect");
        final String currentActivityId = activityId;
        final int currentIndex = mCurrentIndex;
        JSONObject object = new JSONObject();
        try {
            // Integer.valueOf throws for a non-numeric id, and the catch then sends the object
            // without these fields.
            object.put("activity_id", Integer.valueOf(currentActivityId));
            object.put("operator", currentStatus?0:1);
        } catch (Exception e) {
            Logger.info(TAG, "favoriteActivity() exception=", e);
        }
        boolean currentFav = currentStatus;
        CommonWnsUtils.sendWnsRequest(
                "abcmouse.scene.doFavoriteActivity",
                object.toString(), "abcmouse.scene.doFavoriteActivity",
                new ABCWnsTransferCallback() {
                    @Override
                    public void onTransferData(String wnsTag, String json,
                                               boolean isSuccess) {
                        if (isSuccess) {
                            try {
                                JSONObject obj = new JSONObject(json);
                                String success = obj.optString("success");
                                // Only a success value of exactly "TRUE" updates the cached flag
                                // and notifies the script layer; any other value shows a failure
                                // toast.
                                if (success.equals("TRUE")) {
                                    int resId;
                                    if(currentFav){
                                        resId = R.drawable.unfavorite_activity;
                                    }else{
                                        resId = R.drawable.favorite_activity;
                                    }
                                    runOnUiThread(new Runnable(){
                                        public void run() {
                                            if (currentIndex == mCurrentIndex) {
                                                favoriteBtn.setBackgroundResource(resId);
                                            }
                                        }
                                    });
                                    // The cached flag flips here, so updateFavoriteBtn and the
                                    // next toggle read the new state.
                                    videoList.getJSONObject(currentIndex).put("isFavorite",!currentFav);
                                    notifyFavoriteStatus(!currentFav, currentActivityId);
                                }else{
                                    final String toastContent;
                                    if(currentFav){
                                        toastContent = "取消收藏失败";
                                    }else{
                                        toastContent = "收藏失败";
                                    }
                                    runOnUiThread(new Runnable(){
                                        public void run() {
                                            ToastUtils.showToast(toastContent);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else{
                            final String toastContent;
                            if(currentFav){
                                toastContent = "取消收藏失败";
                            }else{
                                toastContent = "收藏失败";
                            }
                            runOnUiThread(new Runnable(){
                                public void run() {
                                    ToastUtils.showToast(toastContent);
                                }
                            });
                        }
                    }
                });
    }
    /**
     * Reports the end only when playback is within 3 seconds of the end. With duration 60000 and
     * position 58000, 2000 ms remain, so callEndActivity is sent; at 50000 it is not. A position
     * or duration of 0 or less skips the report.
     */
    private void endActivity() {
        Logger.trace(TAG,"endActivity "+player.getCurrentPosition()+" "+player.getDuration());
        long position = player.getCurrentPosition();
        long duration = player.getDuration();
        if ((position > 0 && duration > 0) && (duration - position <= 3000)) {
            evalJs("window && window.TheaterVideoListViewController && window.TheaterVideoListViewController.callEndActivity(" + gameResultId + ","+position+")");
        }
    }
    /**
     * Runs the script on the Cocos2d-x GL thread; failures are only logged.
     */
    private void evalJs(final String jsStr) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try{
                    Cocos2dxJavascriptJavaBridge.evalString(jsStr);
                }catch(Exception e){
                    Log.e(TAG, e.getMessage());
                    Logger.error(TAG, jsStr+" failed. " + e.getMessage());
                }

            }
        });
    }
    /**
     * Inserts the boolean and cid as raw literals into the script call.
     */
    private void notifyFavoriteStatus(boolean favStatus, String cid){
        Logger.trace(TAG, favStatus + " " + cid);
        evalJs("window && window.TheaterVideoListViewController && window.TheaterVideoListViewController.updateFavoriteStatus("+favStatus+","+cid+")");
    }

    /**
     * Sends the whole current list entry as the request body. On a "TRUE" response it stores the
     * game result id and caches the lyrics. It takes the URL as cdnRoot plus video_path, else
     * movie_path, else audio_path.
     */
    @Override
    public void sendStartRequest() {
        Logger.trace(TAG,"sendWnsRequest");
        String body = null;
        try {
            body = videoList.getString(mCurrentIndex);
        }catch(JSONException e){
            Logger.info(TAG, "sendWnsRequest exception=", e);
            ToastUtils.showToast("视频播放失败");
        }
        CommonWnsUtils.sendWnsRequest("abcmouse.game.start_activity", body,
                "abcmouse.game.start_activity", new ABCWnsTransferCallback() {
                    @Override
                    public void onTransferData(String wnsTag, final String json,
                                               boolean success) {

                        if (success) {
                            try {
                                JSONObject jsonObj = new JSONObject(json);
                                String succ = jsonObj.optString("success");

                                if (TextUtils.equals(succ, "TRUE")) {
                                    JSONObject payload = jsonObj
                                            .optJSONObject("payload");
                                    gameResultId = payload.optLong("game_result_id");
                                    JSONObject engineInfo = payload
                                            .optJSONObject("engine_info");
                                    JSONObject contentInfo = engineInfo
                                            .optJSONObject("content_info");
                                    engineInfo.optJSONObject("activity_info");

                                    String videoPath = contentInfo.optString("video_path");
                                    String moviePath = contentInfo.optString("movie_path");
                                    String audioPath = contentInfo.optString("audio_path");
                                    final JSONObject lyricsJson = contentInfo.optJSONObject("lyrics");
                                    // Lyrics are parsed through the main handler, while the cache
                                    // write happens directly in the callback.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                parseLyrics(lyricsJson);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    LyricsCache.cacheLyrics(lyricsJson, activityId);

                                    if (!TextUtils.isEmpty(videoPath)) {
                                        finalVideoUrl = cdnRoot + videoPath;
                                    } else if (!TextUtils.isEmpty(moviePath)) {
                                        finalVideoUrl = cdnRoot + moviePath;
                                    } else if (!TextUtils.isEmpty(audioPath)) {
                                        finalVideoUrl = cdnRoot + audioPath;
                                    } else {
                                        Logger.error(TAG, "video path is null");
                                    }
                                    // The first response starts playback with playVideo. Later
                                    // ones switch the URL in the existing player and set
                                    // skipCenterBtn, so the next hide does not show the center
                                    // button.
                                    if(first_load){
                                        if (!TextUtils.isEmpty(finalVideoUrl)) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playVideo(finalVideoUrl);
                                                }
                                            });
                                        }
                                        first_load = false;
                                    }else{
                                        if (!TextUtils.isEmpty(finalVideoUrl)) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playVideoPath(finalVideoUrl);
                                                    skipCenterBtn = true;
                                                }
                                            });
                                        }
                                    }

                                    reportNativeEvent("activity_done", "");
                                    Logger.info(
                                            TAG,
                                            "mResultID="
                                                    + gameResultId
                                                    + " mLessonId="
                                                    + lessonId
                                                    + " sFinalPath="
                                                    + finalVideoUrl);
                                }
                            } catch (Exception e) {
                                // Any exception, including a missing payload or engine_info, is
                                // only logged.
                                Logger.info(TAG,
                                        "exception=", e);
                            }
                        } else {
                            // A failed transfer shows the network error on the UI thread, and only
                            // while mainHandler is set.
                            Logger.error(TAG, "wnsTag=" + wnsTag
                                    + " json=" + json);
                            runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    if(mainHandler != null) {
                                        showNetError(json);
                                    }
                                }

                            });
                        }
                    }
                });
    }
    /**
     * Switches only when a media player exists; otherwise the new URL is not played here.
     */
    private void playVideoPath(String path) {
        if (player.getMediaPlayer()) {
            player.switchVideoUrl(path, true);
        }
    }

    /**
     * Pausing the countdown keeps the viewing time from running while the screen is away, and it
     * records when the rest began.
     */
    @Override
    protected void onPause() {
        if (countDownHelper!= null) {
            countDownHelper.pause();
            pauseTime = System.currentTimeMillis();
        }
        super.onPause();
    }

    /**
     * A rest longer than eyeProtectorRestTime seconds clears timeUp and starts a fresh
     * eyeProtectorTime countdown; otherwise the paused countdown resumes. With a rest of 300 s and
     * 400 s away, 400 > 300, so it resets. Integer division drops the partial second.
     */
    @Override
    protected void onResume() {
        if (countDownHelper != null) {
            if (pauseTime > 0 && (System.currentTimeMillis() - pauseTime)/1000 > eyeProtectorRestTime) {//休息超过设定时长，重置计时器
                timeUp = false;
                countDownHelper.cancel();
                startTimer(eyeProtectorTime);
            }else{
                countDownHelper.start();
            }
        }
        super.onResume();
    }

    /**
     * Cancels and drops the countdown so its finish cannot set timeUp after destruction.
     */
    @Override
    protected void onDestroy() {
        if (countDownHelper!= null) {
            countDownHelper.cancel();
            countDownHelper = null;
        }
        super.onDestroy();
    }
}
