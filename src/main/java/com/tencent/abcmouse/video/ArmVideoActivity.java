/*
 * Full-screen video screen that starts from its Intent in one of two modes. With a fixed video URL
 * it plays that URL at once. Otherwise it sends a start_activity request, builds the final address
 * from cdnRoot plus the returned video, movie or audio path, and plays that. Playback runs through
 * ArmVideoController and ARMVideoView, whose callbacks (onPrepared, onSeekComplete, onCompletion,
 * onError, onDataSourceUrl) drive the seek bar, time labels, lyric subtitles and control bars
 * through mainHandler. When offline, the last address stored in shared preferences under the video
 * URL or the activity id is tried from the player cache. A connectivity receiver and a mobile-data
 * dialog pause and resume playback, while events go to NewDcReport, to AoflAnalyticsNative and to
 * the Cocos2d-x JavaScript side on the GL thread.
 */
package com.tencent.abcmouse.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kingcard.event.KingCardState;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tencent.abcmouse.ActivityLifecycleDispatcher;
import com.tencent.abcmouse.R;
import com.tencent.abcmouse.eyeprotector.AIEyeProtectorController;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.ActivityReportTimer;
import com.tencent.abcmouse.report.NewDcReport;
import com.tencent.abcmouse.tinkerhotfix.ABCApplicationLike;
import com.tencent.abcmouse.util.SharePreferencesUtils;
import com.tencent.abcmouse.util.ToastUtils;
import com.tencent.abcmouse.video.controller.ArmVideoController;
import com.tencent.abcmouse.widget.CustomDialog;
import com.tencent.abcmouse.wns.ABCWnsService;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wns.CommonWnsUtils;
import com.tencent.edu.arm.player.IMediaPlayer;
import com.tencent.edu.arm.player.config.ARMConfig;
import com.tencent.edu.arm.player.view.ARMVideoView;
import com.tencent.mobileqq.webviewplugin.util.NetworkUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.VideoListenerCallback;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives its own seek bar events, app front/back switches from ActivityLifecycleDispatcher, and
 * player events through VideoListenerCallback. Subclasses can change behaviour through the
 * protected hooks parseIntent, loadCdnRoot, pausePlayer, showNetError and getReportPrefix.
 */
public class ArmVideoActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener,
        ActivityLifecycleDispatcher.FrontBackListener, VideoListenerCallback {

    private static final Runnable EMPTY_RUNNABLE = new Runnable() {
        @Override
        public void run() {
        }
    };

    private static final String TAG = "ArmVideoActivity";
    /**
     * A single preferences file holds the no-more-alert flag and the cached playback addresses.
     * The addresses are keyed by the fixed video URL or by the activity id.
     */
    private static final String PREFRENCE_NAME = "ABCVideoActivity";
    private static final String KEY_NO_MORE_ALERT_MOBILE_NET = "KEY_NO_MORE_ALERT_MOBILE_NET";
    /**
     * Intent extra keys read by parseIntent. An empty KEY_VIDEO_URL switches to activity mode, and
     * the request, cookie, cdn, lesson and level keys are read only in that mode.
     */
    private static final String KEY_VIDEO_URL = "KEY_VIDEO_URL";
    private static final String KEY_ACTIVITY_ID = "KEY_ACTIVITY_ID";
    private static final String KEY_REQ_URL = "KEY_REQ_URL";
    private static final String KEY_COOKIE = "KEY_COOKIE";
    private static final String KEY_ENTITY_BODY = "KEY_ENTITY_BODY";
    private static final String KEY_REQ_JSON = "KEY_REQ_JSON";
    private static final String KEY_CDN_ROOT = "KEY_CDN_ROOT";
    private static final String KEY_LESSON_ID = "KEY_LESSON_ID";
    private static final String KEY_REPORT_ACTIVITY_TYPE = "KEY_REPORT_ACTIVITY_TYPE";
    private static final String KEY_VIDEO_TYPE = "KEY_VIDEO_TYPE";
    private static final String KEY_LEVEL = "KEY_LEVEL";
    private static final String KEY_ACTIVITY_INDEX = "KEY_ACTIVITY_INDEX";
    private static final String KEY_COMPLETE_FINISH = "KEY_COMPLETE_FINISH";
    private static final String KEY_PATH_ID = "KEY_PATH_ID";
    private static final String KEY_NEED_CLOSE_CALLBACK = "KEY_NEED_CLOSE_CALLBACK";//是否需要关闭视频时回调结果给关卡
    private static final String KEY_SCENENAME = "KEY_SCENENAME"; // 埋点需求

    private static final String KEY_PRODUCTION = "KEY_PRODUCTION";
    /**
     * This is not an intent key. It is the field read from activity_info in the start response to
     * fill activityName.
     */
    private static final String KEY_ACTIVITY_NAME = "name"; // 埋点添加参数

    private static final String KEY_LESSON_SEQ = "KEY_LESSON_SEQ";
    private static final String KEY_SCENESTACK = "KEY_SCENESTACK";

    /**
     * Action names for reportVideo. EXIT_DOUBLECLICK is sent by the close button with exit_type
     * "0" and also by going to the background with exit_type "1".
     */
    private static final String EXIT_DOUBLECLICK = "video_page_exit";
    /**
     * Each of these is passed as the action to reportVideo. updatePlayStatus picks the resume or
     * pause action on every call, so play-state changes made by the code, such as releasePlayer in
     * onDestroy, are reported as well as taps.
     */
    private static final String DRAG_PROGRESSBUTTON = "video_page_drag_progress_button";
    private static final String SHOW_PROGRESSBUTTON = "video_page_show_progress_button";
    private static final String HIDE_PROGRESSBUTTON = "video_page_hide_progress_button";
    private static final String VIDEO_PLAYER_PREPARE = "video_page_video_player_prepare";
    private static final String VIDEO_PLAYER_START = "video_page_video_player_start";
    private static final String VIDEO_PLAYER_PAUSE = "video_page_video_player_pause";
    private static final String VIDEO_PLAYER_RESUME = "video_page_video_player_resume_play";
    private static final String VIDEO_PLAYER_END = "video_page_video_player_end";


    /**
     * These fields are assigned by ButterKnife.bind in onCreate, so they are null until
     * setContentView and bind have run.
     */
    @Bind(R.id.video_view)
    ARMVideoView videoView;
    @Bind(R.id.bottom_layer)
    LinearLayout bottomLayer;
    @Bind(R.id.video_title)
    TextView mVideoTitle;
    @Bind(R.id.main_foreground)
    public ImageView mainForeground;// 此处未用
    @Bind(R.id.lyric_txt)
    public TextView lyricTxt;// 字幕
    @Bind(R.id.word_btn)
    public ImageView wordBtn;
    @Bind(R.id.play_last_btn)
    ImageView playLastBtn;
    @Bind(R.id.tv_btn)
    ImageView tvBtn;
    @Bind(R.id.playpausebtn)
    ImageView playpausebtn;
    @Bind(R.id.play_next_btn)
    ImageView playNextBtn;
    @Bind(R.id.videoDuration1)
    TextView videoDuration1;
    @Bind(R.id.progress_star)
    ImageView progressStar;
    /**
     * onPrepared and scheduleProgressUpdate set its max to the duration in ms, so its progress
     * values are playback positions in ms.
     */
    @Bind(R.id.seekbar)// 进度条
    SeekBar seekbar;
    @Bind(R.id.diyseekbar)
    DiySeekBar diyseekbar;
    @Bind(R.id.videoDuration2)
    TextView videoDuration2;

    @Bind(R.id.favorite_btn)
    ImageView favoriteBtn;
    @Bind(R.id.center_btn)
    ImageView centerBtn;
    @Bind(R.id.ticket_container)
    FrameLayout ticketContainer;

    @Bind(R.id.text_tip)
    TextView textTip;// 网络错误提示
    @Bind(R.id.net_error_main)
    LinearLayout netErrorMain;
    @Bind(R.id.net_error_root)
    protected FrameLayout netErrorRoot;
    @Bind(R.id.web_close)
    ImageView webClose;
    @Bind(R.id.title_layer)
    RelativeLayout titleLayer;
    @Bind(R.id.progress_bar)
    ProgressBar progressBar;// 界面中间，加载过程中的ProgressBar控件

    /**
     * Created with the activity object, so it exists before parseIntent calls setCid,
     * resolveAndPlay or initAndPlay on it.
     */
    protected ArmVideoController player = new ArmVideoController();
    // 对应ProgressBar的Margin参数，当进度条改变时，ProgressBar跟随移动.
    private RelativeLayout.LayoutParams progressLayoutParams;
    /**
     * Holds the last sticky KingCardState that listen received. Only its status is read, and only
     * inside listen.
     */
    private KingCardState kingCardEvent;
    /**
     * Position in ms where a drag began, or -1 when onStartTrackingTouch got a null seek bar.
     * onStopTrackingTouch sends it as the seek's start point.
     */
    protected long dragStartPosition;


    /**
     * Read only in activity mode. When non-empty, it enables the tap, pause, resume, cancel,
     * background and session calls to AoflAnalyticsNative. The seek call in onStopTrackingTouch is
     * sent whatever its value.
     */
    protected String lessonSeq;

    /**
     * Report defaults for fixed mode. In activity mode parseIntent overwrites them from reqJson:
     * an empty type or session time becomes "", and an empty stage_id becomes "-1".
     */
    protected String sessionType = "";
    protected String stageId = "-1";
    protected String sessionTime = "" + System.currentTimeMillis();

    /**
     * Taken from payload.game_result_id in the start response. It stays 0 when the request is
     * skipped or fails, and onCompletion then passes '0' to ticketutil.show.
     */
    protected long gameResultId;// 游戏ID
    protected String lessonId = "-1";
    /**
     * Replaced by cdnRootVideo from the start response when that value is non-empty and no
     * finalVideoUrl has been built yet.
     */
    protected String cdnRoot;// 视频音频的根路径.
    protected String videoType = "";
    protected String activityId = "-1";// activity_id
    protected String reportActivityType;
    private boolean isKingCard; // 是否为王卡用户, 王卡用户不提示流量播放。
    protected String production = "";
    protected String cookie;
    protected String entityBody;
    protected String reqUrl;
    protected String scene = "-1";// dc上报参数之一,用于统计.
    protected String activityIndex = "-1";
    protected String pathId = "-1";
    protected String level;
    protected String sceneName = "";// dc上报参数之一，场景名
    protected String reqJson;// 请求视频的参数

    /**
     * Toggled by word_btn. While it is false, updateLyric writes nothing, so lyricTxt keeps
     * whatever text it held before.
     */
    protected boolean subtitleOn = true;
    protected boolean noMoreMobileAlert = false;// 不再提示流量提醒
    /**
     * A value of 0 means the negative dialog button has not been used. Otherwise
     * checkMobileNetwork stays silent until 5000 ms after that tap.
     */
    private long lastMobileAlertTime = 0;// 上一次提醒流量控制提醒的时间

    /**
     * Set in onPrepared and not reset by this class. resumePlay and onResume resume the player
     * only when it is true.
     */
    protected boolean isPreparedFlag = false;// 异步准备OK

    protected Handler mainHandler;// 主线程的handler.
    /**
     * Copied from the player by refreshDuration on the main thread. onProgressChanged divides the
     * progress by it to place the spinner.
     */
    protected long durationMs;// 视频 总播放时间(以ms为单位)
    /**
     * Wall-clock ms taken when playVideo starts a play. onCompletion sends it again as start_time.
     */
    private String startTimeStr;

    private boolean needCloseCallback;
    private CustomDialog mobileNetDialog;
    /**
     * Registered in onCreate through bindListeners. The last step of onDestroy unregisters it.
     */
    private NetworkChangeReceiver networkReceiver;

    //用户手动关闭还是自动关闭
    private boolean closedByUser;

    /**
     * Non-null once any lyrics have been parsed. Until then updateLyric does nothing.
     */
    protected JSONObject lyrics;
    private JSONArray lyricsLines;
    /**
     * Set either from the offline cache or from the start response. While it is non-empty, later
     * start responses keep it, and resumePlay does not send another start request.
     */
    protected String finalVideoUrl;
    /**
     * onDestroy stops the report timer and eye-protector detection only in this mode.
     */
    private boolean isActivityMode;// Activity模式，需要请求视频地址
    /**
     * Started in parseIntent only in activity mode, and ended in onDestroy under the same
     * condition.
     */
    protected ActivityReportTimer reportTimer;// 上报定时器
    private String activityName;// 埋点需求添加参数


    /**
     * activity生命周期——切到前台。
     */
    @Override
    public void onFront() {
        // Only lessons with a lessonSeq are tracked, because sendStartRequest initializes
        // AoflAnalyticsNative only in that case.
        if (!TextUtils.isEmpty(lessonSeq) && player != null) {
            // toSeconds rounds position and duration to whole seconds.
            AoflAnalyticsNative.resumeFromBackground(getPositionSeconds(), getDurationSeconds());
        }
    }

    /**
     * activity生命周期——切到后台。
     */
    @Override
    public void onBack() {
        // Unlike onFront, there is no player check here, and getPositionSeconds returns 0 for a
        // null player.
        if (!TextUtils.isEmpty(lessonSeq)) {
            AoflAnalyticsNative.gotoBackground(getPositionSeconds(), getDurationSeconds());
        }

        // Sent on every switch to the background, whether or not a lesson is tracked.
        JSONObject object = buildReportObject();
        try {
            object.putOpt("exit_type", "1");
            reportVideo(EXIT_DOUBLECLICK, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSecondActivityCreated(Activity activity) {
    }

    @Override
    public void onSecondActivityDestroyed(Activity activity) {
    }

    /**
     * 注册网络广播监听(动态注册)
     */
    protected void registerNetworkReceiver() {
        // The receiver listens for three actions, but NetworkChangeReceiver acts only on
        // CONNECTIVITY_CHANGE. The Wi-Fi state branch has no cases, and STATE_CHANGE is not
        // matched.
        networkReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        registerReceiver(networkReceiver, filter);
    }

    /**
     * Because the subscription is sticky, the last KingCardState posted before EventBus
     * registration in onCreate is delivered right away on the main thread. Status 1 sets
     * isKingCard, and any other status clears it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void listen(KingCardState event) {
        kingCardEvent = event;
        if (kingCardEvent.status == 1) {
            isKingCard = true;
            Logger.info(TAG, "kingcard positive");
        } else {
            isKingCard = false;
            Logger.info(TAG, "kingcard negative");
        }
    }

    /**
     * The order matters. setContentView and ButterKnife.bind must come before parseIntent, because
     * parseIntent can call playVideo and showNetError, which touch bound views. mainHandler must
     * exist before parseIntent posts lyric and start-request work to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared again in onDestroy after the player is released.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.arm_video_activity);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);

        // 全屏显示.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Bound to the main looper, so every runnable posted from player or request callbacks
        // touches views on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());

        noMoreMobileAlert = SharePreferencesUtils
                .getBooleanSharePreference(ArmVideoActivity.this, PREFRENCE_NAME,
                        KEY_NO_MORE_ALERT_MOBILE_NET);

        // parseIntent can already start playback, or finish the activity for an empty fixed URL,
        // before the listeners below are attached.
        parseIntent(getIntent());
        bindListeners();

        AoflAnalyticsNative.setProduction(getReportPrefix());

        reportNativeEvent("activity_start", "");

        // 注册前后台切换监听
        ActivityLifecycleDispatcher.register(this);

        // The TV button starts hidden. exitPage and the close button only reset its drawable and
        // state.
        findViewById(R.id.tv_btn).setVisibility(View.GONE);
    }

    /**
     * Sends a native report tagged "video" with the current scene stack, path, lesson, activity
     * and session fields. Those fields are read at call time, so the activity_start report from
     * onCreate carries whatever parseIntent has set by then.
     */
    protected void reportNativeEvent(String eventName, String values) {
        NewDcReport.reportNative("video", eventName, sceneStack, pathId, lessonId, activityIndex, activityId, sessionType, sessionTime, stageId, "", production);
    }

    /**
     * params.toString() is called for the log line, so params must not be null. Every caller
     * builds it with buildReportObject.
     */
    protected void reportVideo(String action, JSONObject params) {
        Logger.info(TAG, "reportVideo() action=" + action + " kvp=" + params.toString());
        NewDcReport.reportNativeBase("video", action, sceneStack, pathId, lessonId, activityIndex,
                activityId, sessionType, sessionTime, stageId, params, "", "", "{\"value\":\"success\",\"code\":\"0\"}", production);
    }

    private void bindListeners() {
        seekbar.setOnSeekBarChangeListener(this);// 进度条
        registerNetworkReceiver();// 广播接收者
    }

    // 播放地址
    public void playVideo(String videoUrl) {
        // A fresh config is set on the view on every call, including the replay that
        // sendStartRequest posts.
        ARMConfig config = createPlayerConfig();
        videoView.setConfig(config);

        // An empty URL finishes the screen instead of playing. The start report is sent before
        // initAndPlay, so it goes out even when initAndPlay then throws into the catch below.
        if (!TextUtils.isEmpty(videoUrl)) {
            try {

                JSONObject params = buildReportObject();

                startTimeStr = "" + System.currentTimeMillis();
                params.putOpt("start_time", startTimeStr);
                reportVideo(VIDEO_PLAYER_START, params);

                player.initAndPlay(this, videoView, this, videoUrl, false, "", false, 0);
            } catch (Exception e) {
                Logger.warn(TAG, "initAndPlay IOException ", e);
            }

        } else {
            finish();
            Logger.error(TAG, "videoUrl is empty,return.");
            return;
        }

    }

    /**
     * Every report starts with knowledge_node. putOpt adds nothing for a null value, and
     * activityName stays null until a start response sets it, so early reports and offline replays
     * have no such key.
     */
    private JSONObject buildReportObject() {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("knowledge_node", activityName);//知识点
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }


    /**
     * 解析intent.
     */
    protected void parseIntent(Intent intent) {
        // videoUrl, completeFinish, needCloseCallback, sceneName and sceneStack are read in both
        // modes. getStringExtra returns null for a missing extra, and that null replaces the
        // field's "" default.
        videoUrl = intent.getStringExtra(KEY_VIDEO_URL);
        Logger.debug(TAG, " ## ABCMouse Android ## " + "cls:ArmVideoActivity func:initVideoData info: videoUrl=" + videoUrl);
        completeFinish = intent.getBooleanExtra(KEY_COMPLETE_FINISH, false);
        needCloseCallback = intent.getBooleanExtra(KEY_NEED_CLOSE_CALLBACK, false);
        sceneName = intent.getStringExtra(KEY_SCENENAME);// 埋点。
        sceneStack = intent.getStringExtra(KEY_SCENESTACK);//场景堆栈

        // Fixed mode. When offline, it looks up the address that onDataSourceUrl last stored for
        // this videoUrl.
        if (!TextUtils.isEmpty(videoUrl)) {// video_url不为空，说明是固定的地址
            if (!NetworkUtils.isNetworkAvailable(this)) {
                String mUrl = SharePreferencesUtils
                        .getStringSharePreference(ArmVideoActivity.this, PREFRENCE_NAME, videoUrl);
                if (player.isCached(mUrl)) {
                    Logger.info(TAG, "video has cache complete");
                    // From here on, videoUrl holds the cached address, so onDataSourceUrl and
                    // showNetError use that address as their preference key.
                    videoUrl = mUrl;
                    playVideo(videoUrl);
                } else {
                    Logger.info(TAG, "video no cache complete");
                    // Empty data makes showNetError use the default error string and leaves
                    // netErrorShown false, so tapping the error view can still retry.
                    showNetError("");
                }
            } else {
                playVideo(videoUrl);
            }
        } else { // video_url为空，需要请求视频地址，这里就是Activity模式
            // Activity mode. activityId and production become null when the extras are missing,
            // which replaces their "-1" and "" defaults.
            activityId = intent.getStringExtra(KEY_ACTIVITY_ID);
            production = intent.getStringExtra(KEY_PRODUCTION);

            AIEyeProtectorController.startDetection(activityId);
            isActivityMode = true;
            reqUrl = intent.getStringExtra(KEY_REQ_URL);
            cookie = intent.getStringExtra(KEY_COOKIE);
            entityBody = intent.getStringExtra(KEY_ENTITY_BODY);
            reqJson = intent.getStringExtra(KEY_REQ_JSON);

            // 埋点
            try {

                // If reqJson is null or is not JSON, the constructor throws and the catch leaves
                // all four fields as they were. optString returns "" for a missing key, so
                // {"type":"x"} gives sessionType "x", sessionTime "", scene "" and stageId "-1".
                JSONObject jsonObj = new JSONObject(reqJson);
                sessionType = TextUtils.isEmpty(jsonObj.optString("type")) ? "" : jsonObj.optString("type");
                sessionTime = TextUtils.isEmpty(jsonObj.optString("activitySessionTime")) ? "" : jsonObj.optString("activitySessionTime");
                scene = jsonObj.optString("scene");
                stageId = TextUtils.isEmpty(jsonObj.optString("stage_id")) ? "-1" : jsonObj.optString("stage_id");
            } catch (Exception e) {
                e.printStackTrace();
            }

            cdnRoot = intent.getStringExtra(KEY_CDN_ROOT);
            loadCdnRoot();

            lessonId = intent.getStringExtra(KEY_LESSON_ID);
            activityIndex = intent.getStringExtra(KEY_ACTIVITY_INDEX);

            player.setCid(activityId);

            // 埋点
            reportActivityType = intent.getStringExtra(KEY_REPORT_ACTIVITY_TYPE);

            // A non-empty type is lower-cased and spaces become underscores, so "Sing Along"
            // becomes "sing_along".
            videoType = intent.getStringExtra(KEY_VIDEO_TYPE);
            if (videoType != null && videoType.length() > 0) {
                videoType = videoType.toLowerCase().replace(" ", "_");
            }
            level = intent.getStringExtra(KEY_LEVEL);
            lessonSeq = intent.getStringExtra(KEY_LESSON_SEQ);
            pathId = intent.getStringExtra(KEY_PATH_ID);

            // cookie 不写入日志
            Logger.verbose(TAG, "mCookie:" + (TextUtils.isEmpty(cookie) ? "" : "***") + " url:" + reqUrl + " mEntityBody:" + entityBody);

            // Lyrics cached for this activity are parsed on the main thread when the cache calls
            // back. A later start response parses its own lyrics again and replaces lyricLines
            // when it has any.
            LyricsCache.loadLyrics(activityId, new LyricsCache.LyricsCallback() {

                @Override
                public void onLyricsLoaded(final JSONObject lyricsJson) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ArmVideoActivity.this.parseLyrics(lyricsJson);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });

            // Started before the start request is sent, and also when the offline cache path
            // returns early below.
            reportTimer = new ActivityReportTimer();
            reportTimer.startReport(true, sessionType, scene, activityId); // 启动上报定时器

            // Offline with a cached copy, playback starts and the start request is skipped. In
            // that case gameResultId stays 0, activityName stays null and AoflAnalyticsNative is not
            // initialized. Offline without a copy, the start request is still sent, and its
            // failure path shows the error view.
            if (!NetworkUtils.isNetworkAvailable(this)) {// 无网络，查看是否有缓存。
                // This uses the same activityId key that onDataSourceUrl writes in activity mode.
                String mUrl = SharePreferencesUtils
                        .getStringSharePreference(ArmVideoActivity.this, PREFRENCE_NAME, activityId);
                if (player.isCached(mUrl)) {
                    Logger.info(TAG, "video has cache complete");
                    finalVideoUrl = mUrl;
                    playVideo(finalVideoUrl);
                    return;
                } else {
                    Logger.info(TAG, "video no cache complete");
                }
            }

            // Also sent when offline with no cached copy. The failure path of that request shows
            // the error view.
            sendStartRequest();
        }
    }

    /**
     * Only a non-empty cdnRoot that does not contain "aolcdn_proxy" is handed to resolveAndPlay.
     */
    protected void loadCdnRoot() {
        if (!TextUtils.isEmpty(cdnRoot) && !cdnRoot.contains("aolcdn_proxy")) {
            player.resolveAndPlay(cdnRoot, false, true);
        }
    }

    private ARMConfig createPlayerConfig()  {
        ARMConfig config = new ARMConfig();
        HashMap<String, String> cookies = new HashMap<>();
        cookies.put("cookie", "cookie");
        return config;
    }

    /**
     * 视频播放页上按钮点击事件响应.
     */
    @OnClick({R.id.center_btn, R.id.video_view, R.id.playpausebtn, R.id.web_close, R.id.word_btn,
            R.id.net_error_root}) public void onClick(View v) {
        // Every bound clickable view ends here. The ids listed in @OnClick must match the cases
        // below.
        switch (v.getId()) {
            // Resumes without checking isPreparedFlag, then shows the bars, which restarts the 3 s
            // hide timer.
            case R.id.center_btn:// 中心的播放按钮
                player.resume(true);
                setControlsVisible(true);
                updatePlayStatus(true);
                break;
            case R.id.net_error_root: {// 有网络错误时，和中心按钮的效果相同
                // Retries only when a network is available and no biz_code 25005 error has been
                // shown. netErrorShown is never cleared, so after such an error this view ignores
                // taps.
                if (NetworkUtils.isNetworkAvailable(this) && !netErrorShown) {
                    resumePlay();
                }
                break;
            }
            case R.id.playpausebtn:// 底栏的 播放/暂停 按钮
                // In the tap event, tapped_value 2 marks a pause and 1 marks a resume. The
                // drawable set here matches the one that updatePlayStatus posts.
                if (player.isPlaying()) {
                    player.pause();
                    updatePlayStatus(false);
                    playpausebtn.setBackgroundResource(R.drawable.player_playing);

                    if (!TextUtils.isEmpty(lessonSeq)) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("tap_button", "play button");
                            json.put("tapped_value", 2);
                            AoflAnalyticsNative.tap(json);
                            AoflAnalyticsNative.pause(getPositionSeconds(), getDurationSeconds());
                        } catch (JSONException e) {
                            Logger.info(TAG, "report json exception", e);
                        }
                    }
                } else {
                    player.resume(true);
                    updatePlayStatus(true);
                    playpausebtn.setBackgroundResource(R.drawable.player_stop);

                    if (!TextUtils.isEmpty(lessonSeq)) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("tap_button", "play button");
                            json.put("tapped_value", 1);
                            AoflAnalyticsNative.tap(json);
                            AoflAnalyticsNative.resume(getPositionSeconds(), getDurationSeconds());
                        } catch (JSONException e) {
                            Logger.info(TAG, "report json exception", e);
                        }
                    }
                }
                break;
            case R.id.web_close: {// 关闭按钮
                tvModeOn = false;
                tvState = TV_STATE_NORMAL;
                tvBtn.setBackground(getResources().getDrawable(R.drawable.tv_normal));

                // finish only schedules destruction, so the reports below still run. exitPage sets
                // closedByUser, which makes onDestroy skip roundEnd and phaseEnd; cancel is
                // reported here instead.
                exitPage();

                if (!TextUtils.isEmpty(lessonSeq)) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("tap_button", "back button");
                        json.put("tapped_value", "back button");
                        AoflAnalyticsNative.tap(json);
                        AoflAnalyticsNative.cancel(getPositionSeconds(), getDurationSeconds());
                    } catch (JSONException e) {
                        Logger.info(TAG, "report json exception", e);
                    }
                }

                JSONObject params = buildReportObject();
                try {
                    params.putOpt("exit_type", "0");
                    reportVideo(EXIT_DOUBLECLICK, params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
            break;
            case R.id.video_view:  // 视频显示区域
            {
                // video_play_depth is position divided by duration: 30000 of 120000 ms gives
                // "0.25", and a zero duration gives "0". The action names the state being switched
                // to, so SHOW is sent when the bottom bar is currently hidden.
                JSONObject params = buildReportObject();
                try {
                    params.putOpt("video_play_depth",
                            player.getDuration() != 0 ? "" + player.getCurrentPosition()
                                    / (float) player.getDuration() : "0");
                    params.putOpt("end_time", "" + System.currentTimeMillis());
                    reportVideo(
                            bottomLayer.getVisibility() != View.VISIBLE ? SHOW_PROGRESSBUTTON :
                                    HIDE_PROGRESSBUTTON, params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Toggles both bars. Either way the hide timer is rescheduled for 3 s later.
                setControlsVisible(bottomLayer.getVisibility() != View.VISIBLE);
            }
            break;
            case R.id.word_btn: {// 字幕按钮
                // The branch tests the state before the tap. subtitleOn is flipped only after the
                // text and drawable have changed.
                if (subtitleOn) {
                    lyricTxt.setVisibility(View.GONE);
                    wordBtn.setBackgroundResource(R.drawable.player_nosubtitle);
                } else {
                    updateLyric(seekbar.getProgress());
                    lyricTxt.setVisibility(View.VISIBLE);
                    wordBtn.setBackgroundResource(R.drawable.player_subtitle);
                }
                subtitleOn = !subtitleOn;
            }
            break;
            default:
                break;
        }
    }

    /**
     * 页面元素的点击事件——按下时的上升动画，离开时的下降动画。
     */
    protected void attachScaleTouch(View btn) {
        // Returning false leaves the touch unconsumed, so the view's click listener still runs
        // after the scale animation starts.
        if (btn != null) {
            btn.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On press the view grows from 1.0 to 1.2 on both axes. On release or cancel
                    // it shrinks from 1.2 back to 1.0.
                    float[] up = new float[] { 1.0f, 1.2f, 1.0f, 1.2f };
                    float[] down = new float[] { 1.2f, 1.0f, 1.2f, 1.0f };
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Logger.verbose(TAG, ">>> largeBtn action down");
                            scaleUp(v, up);
                            break;
                        case MotionEvent.ACTION_UP:
                            scaleDown(v, down);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            scaleDown(v, down);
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
     * The pivot is passed as absolute pixels from getPivotX/Y. setFillAfter keeps the 1.2 scale
     * after the 100 ms animation until scaleDown replaces it.
     */
    protected void scaleUp(View view, float[] args) {
        Animation up = new ScaleAnimation(args[0], args[1], args[2], args[3], view.getPivotX(),
                view.getPivotY());
        up.setDuration(100);
        up.setFillAfter(true);
        view.startAnimation(up);
    }

    /**
     * There is no fill-after here, so once the shrink ends the view is drawn at its layout size
     * again.
     */
    protected void scaleDown(View view, float[] args) {
        Animation down = new ScaleAnimation(args[0], args[1], args[2], args[3], view.getPivotX(),
                view.getPivotY());
        down.setDuration(100);
        view.startAnimation(down);
    }

    /**
     * Resets the TV state, marks the close as made by the user, and finishes. Then, on the GL
     * thread, it asks the JS side to close the native-video ticket and to resume the background
     * music of CourseList and PetPark.
     */
    protected void exitPage() {
        {
            tvModeOn = false;
            tvState = TV_STATE_NORMAL;
            tvBtn.setBackground(getResources().getDrawable(R.drawable.tv_normal));
        }

        // Must be set before finish so that onDestroy skips roundEnd and phaseEnd and passes true
        // to onVideoClosed.
        closedByUser = true;
        finish();
        // An exception from any of the three scripts skips the ones after it and is only logged.
        Cocos2dxHelper.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString("window && window.Scheme.closeTicketForNativeVideo();");
                    Cocos2dxJavascriptJavaBridge.evalString("window && window.CourseList && window.CourseList.resumeBgMusic();");
                    Cocos2dxJavascriptJavaBridge.evalString("window && window.PetPark && window.PetPark.resumeBgMusic()");
                } catch (Exception e) {
                    Logger.warn(TAG, "Resume bg music of CourseList failed.");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The back key also counts as a user close, which skips roundEnd and phaseEnd in
        // onDestroy. Unlike the close button, it sends no cancel and does not ask the JS side to
        // close the ticket or resume music.
        closedByUser = true;
        Logger.warn(TAG, ">>> " + "on back presssed");
        super.onBackPressed();
    }

    /**
     * 检查到是移动网络，提示，王卡只提示一次，5秒内不再提示
     */
    private void checkMobileNetwork() {
        // Users with isKingCard only get a toast and are not paused. The toast shows once until
        // the receiver clears the shared sHasTipFreelow flag on Wi-Fi.
        if (isKingCard) {
            if (!ABCApplicationLike.sHasTipFreelow) {
                ABCApplicationLike.sHasTipFreelow = true;
                ToastUtils.showToast("正在使用王卡免流量播放视频");
            }
        } else {
            // Other users are paused and shown the dialog unless the negative button was tapped
            // less than 5000 ms ago. After a tap at t=10000, a check at 13000 does nothing and one
            // at 15000 shows the dialog again. If the dialog is already showing, the player is
            // still paused.
            if (lastMobileAlertTime == 0
                    || System.currentTimeMillis() - lastMobileAlertTime >= 5000) {
                player.pause();
                showMobileNetDialog();
            }
        }
    }

    /**
     * Rounded to whole seconds. Returns 0 when there is no player.
     */
    public int getDurationSeconds() {
        return player != null ? toSeconds(player.getDuration()) : 0;
    }

    public int getPositionSeconds() {
        return player != null ? toSeconds(player.getCurrentPosition()) : 0;
    }

    /**
     * Rounds half up: 1499 ms gives 1 and 1500 ms gives 2. The -1 drag marker gives 0.
     */
    private int toSeconds(long millis) {
        return Math.round(millis / 1000f);
    }

    /**
     * Shows at most one dialog at a time. The opt-out flag stops it from showing at all.
     */
    private void showMobileNetDialog() {
        if (noMoreMobileAlert // 不再提示，返回。
                || (mobileNetDialog != null && mobileNetDialog.isShowing())) { // 已经显示，不必再显示
            return;
        }

        // Sends a pause report and swaps the play icon before the dialog appears.
        updatePlayStatus(false);

        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setContentResId(R.layout.dialog_alert_mobile_net_layout)
                .style(R.style.CustomDialogStyle)
                .setPositiveButton(R.id.btn_pos, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Persists the opt-out so that onCreate of later screens reads it, then
                        // resumes playback.
                        SharePreferencesUtils
                                .setBooleanSharePreference(ArmVideoActivity.this, PREFRENCE_NAME,
                                        KEY_NO_MORE_ALERT_MOBILE_NET, true);
                        noMoreMobileAlert = true;
                        mobileNetDialog.dismiss();

                        resumePlay(); // 继续播放视频
                    }
                }).setNegativeButton(R.id.btn_neg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Plays on like the positive button, but the prompt can return once the 5
                        // s window has passed.
                        lastMobileAlertTime = System.currentTimeMillis();// 5秒内不继续提醒
                        mobileNetDialog.dismiss();

                        resumePlay(); // 继续播放视频
                    }
                }).setCloseButton(R.id.btn_close, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing leaves playback paused. If the centre button is hidden it is
                        // shown, and the bars are hidden so that it becomes the way to resume.
                        mobileNetDialog.dismiss();

                        if (centerBtn.getVisibility() == View.GONE) {
                            centerBtn.setVisibility(View.VISIBLE);
                            setControlsVisible(false);
                        }

                    }
                }).setMessge(R.id.message,
                getResources().getString(R.string.dialog_alert_mobile_net)).setCancelable(false);
        // The dialog is not cancelable, so only its three buttons, showNetError or the Wi-Fi
        // branch of the receiver close it.
        mobileNetDialog = builder.create();
        mobileNetDialog.show();
    }

    /**
     * 恢复播放——这个是主动点击继续播放以及从流量提示框返回
     */
    private void resumePlay() {

        // The error view is hidden first, even when the method then returns early.
        if (netErrorRoot.getVisibility() == View.VISIBLE) {
            netErrorRoot.setVisibility(View.GONE);
        }

        // While ABCWnsService.sBackground is true nothing more happens, so a retry has to come
        // later.
        if(ABCWnsService.sBackground){
            return;
        }
        String url = player.getUrl();
        Logger.debug(TAG, "resumePlay url = " + url + " isPrepared = " + isPreparedFlag);
        // With no URL loaded yet, fixed mode calls resolveAndPlay on videoUrl, and activity mode
        // sends the start request only if no finalVideoUrl was built. With a URL loaded, it
        // resumes only after onPrepared; before that it does nothing.
        if (TextUtils.isEmpty(url)) {
            if (!TextUtils.isEmpty(videoUrl)) {
                player.resolveAndPlay(videoUrl, true, true);
            } else {
                if (TextUtils.isEmpty(finalVideoUrl)) {
                    sendStartRequest();
                }
            }

        } else {
            if (isPreparedFlag) {
                player.resume(true);
                updatePlayStatus(true);
                setControlsVisible(true);
            }
        }
    }

    /**
     * Both branches end by rescheduling the hide, so shown bars disappear 3 s later unless another
     * call restarts the timer.
     */
    protected void setControlsVisible(boolean isVisible) {
        if (isVisible) {
            bottomLayer.setVisibility(View.VISIBLE);
            titleLayer.setVisibility(View.VISIBLE);
        } else {
            bottomLayer.setVisibility(View.GONE);
            titleLayer.setVisibility(View.GONE);
        }
        scheduleHideControls();
    }

    /**
     * Runs 3 s after the last scheduleHideControls, on mainHandler.
     */
    protected Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            bottomLayer.setVisibility(View.GONE);
            titleLayer.setVisibility(View.GONE);

            // After the bars are hidden, the centre button shows only while getMediaPlayer() is
            // true and the player is not playing, so a paused video keeps a play target on screen.
            if (player.getMediaPlayer() && !player.isPlaying()) {
                centerBtn.setVisibility(View.VISIBLE);
            } else {
                centerBtn.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Removing the pending hide first keeps only one queued hide, so each call pushes it to 3000
     * ms from now.
     */
    private void scheduleHideControls() {
        mainHandler.removeCallbacks(hideControlsRunnable);
        mainHandler.postDelayed(hideControlsRunnable, 3000);
    }

    /**
     * Sends reqJson as the abcmouse.game.start_activity request. The callback posts UI work to
     * mainHandler or runOnUiThread instead of touching views directly.
     */
    public void sendStartRequest() {
        String wnsEvent = "abcmouse.game.start_activity";
        Logger.debug(TAG, " ## ABCMouse Android ## " + "cls:ArmVideoActivity func:sendWnsRequest info: send Wns request ");

        CommonWnsUtils.sendWnsRequest(wnsEvent, reqJson, "abcmouse.game.start_activity",
                new ABCWnsTransferCallback() {
                    @Override
                    public void onTransferData(String key, String data, boolean transferState) {
                        Logger.debug(TAG, " ## ABCMouse Android ## " + "cls:ArmVideoActivity func:sendWnsRequest info: request jsonData=" + reqJson);
                        Logger.debug(TAG, " ## ABCMouse Android ## " + "cls:ArmVideoActivity func:sendWnsRequest info: listen back jsonData=" + data);

                        // transferState only says the transfer worked. Content is used only when
                        // the "success" field equals "TRUE"; any other value is dropped without
                        // showing the error view.
                        if (transferState) {
                            Logger.info(TAG, "success rsp data = " + data);
                            try {
                                JSONObject json = new JSONObject(data);
                                String state = json.optString("success");
                                if (TextUtils.equals(state, "TRUE")) {
                                    JSONObject payload = json.optJSONObject("payload");
                                    // If payload, engine_info, content_info or activity_info is
                                    // missing, a call below throws. The outer catch then logs it,
                                    // and no URL, session start or activity_done report follows.
                                    String cdnRootVideo = payload.optString("cdnRootVideo");// 添加地址

                                    gameResultId = payload.optLong("game_result_id"); // 游戏ID
                                    JSONObject engine_info = payload.optJSONObject("engine_info");// 内容的内容信息
                                    JSONObject content_info = engine_info
                                            .optJSONObject("content_info");
                                    JSONObject activity = engine_info.optJSONObject("activity_info");
                                    activityName = activity.optString(KEY_ACTIVITY_NAME);

                                    // 优先使用video_path，其次movie_path，最后audio_path
                                    String videoPath = content_info.optString("video_path");
                                    String moviePath = content_info.optString("movie_path");
                                    String audioPath = content_info.optString("audio_path");
                                    final JSONObject lyricsJson = content_info.optJSONObject("lyrics");// 字幕

                                    // The response's lyrics are parsed even when null, which hides
                                    // the word button. In that case parseLyrics keeps any earlier
                                    // lines.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                parseLyrics(lyricsJson); // 先使用返回的lyrics
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                    {
                                        LyricsCache.cacheLyrics(lyricsJson, activityId);//缓存lyrics到本地
                                    }

                                    {
                                        // Only the first response that yields an address sets
                                        // finalVideoUrl. A repeated request after that refreshes
                                        // the other fields but neither replays nor changes
                                        // cdnRoot.
                                        if (TextUtils.isEmpty(finalVideoUrl)) {
                                            if (!TextUtils.isEmpty(cdnRootVideo)) {
                                                // 如果动态获取到cdnRootVideo字段不为空，则使用它。否则使用原始的。
                                                cdnRoot = cdnRootVideo;
                                            }
                                            // video_path wins over movie_path, and movie_path over
                                            // audio_path. Each is appended to cdnRoot as is, so
                                            // "root/" plus "a.mp4" gives "root/a.mp4".
                                            if (!TextUtils.isEmpty(videoPath)) {
                                                finalVideoUrl = cdnRoot + videoPath;
                                            } else if (!TextUtils.isEmpty(moviePath)) {
                                                finalVideoUrl = cdnRoot + moviePath;
                                            } else if (!TextUtils.isEmpty(audioPath)) {
                                                finalVideoUrl = cdnRoot + audioPath;
                                            } else {
                                                Logger.error(TAG, "video path is null");
                                            }

                                            // url里有扩展名的标识符时使用mp4
                                            if (finalVideoUrl != null && finalVideoUrl.contains("{videoExtension}")) {
                                                // Only the ".{videoExtension}" form is replaced, so
                                                // "root/a.{videoExtension}" becomes "root/a.mp4".
                                                finalVideoUrl = finalVideoUrl.replace(
                                                        ".{videoExtension}", ".mp4");
                                            }
                                            if (!TextUtils.isEmpty(finalVideoUrl)) {
                                                mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        playVideo(finalVideoUrl);
                                                    }
                                                });

                                            }
                                        }
                                    }

                                    // Integer.valueOf and parseInt throw on a null or non-numeric
                                    // activityId, pathId, lessonId or lessonSeq. The catch then
                                    // skips the session start and the activity_done report.
                                    if (!TextUtils.isEmpty(lessonSeq)) {
                                        AoflAnalyticsNative
                                                .init(Integer.valueOf(activityId), Integer.parseInt(pathId), Integer.parseInt(lessonId), Integer.parseInt(lessonSeq), "Video");
                                        JSONObject params = new JSONObject();
                                        params.put("launch_mode", "normal");
                                        params.put("is_spaced_repetition", "false");
                                        params.put("gameType", "Video");
                                        params.put("gameResultId", gameResultId);
                                        params.put("skin", 1);
                                        params.put("current_ticket_balance", 0);
                                        AoflAnalyticsNative.phaseStart(params);
                                        AoflAnalyticsNative.roundStart(null);
                                    }

                                    reportNativeEvent("activity_done", "");

                                    Logger.info(TAG,
                                            "mResultID=" + gameResultId + " mLessonId="
                                                    + lessonId + " sFinalPath=" + finalVideoUrl);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            // On failure the raw response goes to showNetError on the UI thread.
                            // showNetError reads wns_error and biz_code from it.
                            Logger.error(TAG, "wns fail=" + data.toString());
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

    /**
     * Also serves as a marker that the tip was set up. Only the first error writes text_tip and
     * its font, and later errors keep that first text.
     */
    SpannableString netErrorText = null;
    private boolean netErrorShown = false;// 服务器错误，不允许刷新数据

    /**
     * Shows the error view, dismisses the mobile-data dialog and pauses playback, unless the
     * player is playing this screen's cached address from local cache.
     */
    protected void showNetError(String data) {
        // 网络异常
        String errorHint = "";
        if (!TextUtils.isEmpty(data)) {
            try {
                // For {"wns_error":"timeout","biz_code":25005}, errorHint becomes "timeout" and
                // netErrorShown turns true. Data that is not JSON leaves both unchanged.
                JSONObject json = new JSONObject(data);
                String errMsg = json.optString("wns_error");// wns网络层错误
                errorHint = errMsg;
                int bizCode = json.optInt("biz_code");// 业务层错误
                if (25005 == bizCode) {
                    netErrorShown = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The key is chosen the same way as in onDataSourceUrl: videoUrl when non-empty, else
        // activityId.
        String mUrl = "";
        if (!TextUtils.isEmpty(videoUrl)) {
            mUrl = SharePreferencesUtils
                    .getStringSharePreference(ArmVideoActivity.this, PREFRENCE_NAME, videoUrl);
        } else if (!TextUtils.isEmpty(activityId)) {
            mUrl = SharePreferencesUtils
                    .getStringSharePreference(ArmVideoActivity.this, PREFRENCE_NAME, activityId);
        }

        // When player.isUsingLocalCache is true for that address, nothing is shown and playback is
        // left running.
        if (player.isUsingLocalCache(mUrl)) {
            Logger.info(TAG, "*******cached mFinalVideoUrl = " + mUrl);
            return;
        }
        // 显示网络错误提示
        mainHandler.removeCallbacks(hideControlsRunnable);
        // The pending hide was cancelled just above so that it cannot bring the centre button back
        // over the error view.
        centerBtn.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        if (netErrorText == null) {
            // 字体
            netErrorText = new SpannableString(getResources().getString(R.string.dialog_alert_net_error));
            TextView tvText = (TextView) netErrorRoot.findViewById(R.id.text_tip);
            Typeface mFont = Typeface.createFromAsset(getAssets(), "fonts/ABCmouse-medium.ttf");
            // A server message, when there is one, takes the place of the default string.
            tvText.setText(TextUtils.isEmpty(errorHint) ? netErrorText : errorHint);
            tvText.setTypeface(mFont);
        }

        netErrorRoot.setVisibility(View.VISIBLE);
        if (mobileNetDialog != null && mobileNetDialog.isShowing()) {
            mobileNetDialog.dismiss();
        }
        titleLayer.setVisibility(View.VISIBLE);//显示标题栏
        player.pause();
        updatePlayStatus(false);
    }

    /**
     * 解析字幕数据
     */
    protected void parseLyrics(final JSONObject lyricsJson) throws Exception {

        // The word button is shown only when lyrics exist. Callers run this on the UI thread, which
        // reads lyricLines.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (wordBtn != null) {
                    wordBtn.setVisibility(lyricsJson == null ? View.GONE : View.VISIBLE);
                }
            }
        });

        // A null argument only hides the word button. lyrics and lyricLines keep their previous
        // content.
        if (lyricsJson != null) {
            lyrics = lyricsJson;
            // getJSONArray and the other get calls throw on a missing key. The exception goes to
            // the caller's catch, and lines parsed before the bad one stay in lyricLines.
            lyricsLines = lyrics.getJSONArray("lines");// 多行字幕
            String sLine;
            lyricLines.clear();
            for (int i = 0; i < lyricsLines.length(); i++) {
                JSONObject line = lyricsLines.getJSONObject(i);
                JSONArray words = line.getJSONArray("words");//单词
                // 一句中的各个单词
                int index = 0;
                ArrayList<TimeRange> list = new ArrayList<TimeRange>();
                StringBuilder sb = new StringBuilder();
                int lyricTimeStart = 0, lyricTimeEnd = 0;
                for (int j = 0; j < words.length(); j++) {
                    JSONObject wordInfo = words.getJSONObject(j);
                    // A line spans from its first word's start_time to its last word's end_time,
                    // in seconds converted to ms by truncation, so 1.2345 s gives 1234. A line
                    // with no words gets 0 to 0.
                    if (j == 0) {
                        double start_time = wordInfo.getDouble("start_time") * 1000;
                        lyricTimeStart = (int) start_time;
                    }
                    if (j == words.length() - 1) {
                        double end_time = wordInfo.getDouble("end_time") * 1000;
                        lyricTimeEnd = (int) end_time;
                    }
                    JSONArray chars = wordInfo.getJSONArray("chars");//字符
                    StringBuilder word = new StringBuilder();
                    for (int k = 0; k < chars.length(); k++) {// 遍历每一个字母，并累加到单词中
                        String letter;
                        // iIndexIn is the char's offset in the finished line. For one-character
                        // entries in the words "hi" and "yo", h and i get 0 and 1, the space after
                        // "hi" takes 2, and y and o get 3 and 4, matching "hi yo ".
                        int iIndexIn = index;
                        ++index;
                        JSONObject cNode = chars.getJSONObject(k);
                        letter = cNode.getString("char");
                        word.append(letter);
                        int color = cNode.getInt("color");// 颜色
                        // Color 0 means the char is not coloured. Values above 0xFFFFFF become
                        // 0xFF6C00, and the rest get alpha 0x80, so 0x00FF00 becomes "#8000ff00".
                        if (color != 0) {
                            if (color > 0xFFFFFF) {
                                color = 0xFF6C00;
                            }
                            String sColor = "#80" + String.format(Locale.US, "%06x", color & 0xFFFFFF);// 透明度 0x80
                            list.add(new TimeRange(iIndexIn, iIndexIn + 1, Color
                                    .parseColor(sColor)));
                        }
                    }
                    index += 1;// 有预留空格，所以需要加一
                    // Every word, the last one included, is followed by one space, which keeps the
                    // offsets above aligned with sLine.
                    sb.append(word).append(" ");
                }
                sLine = sb.toString();
                Logger.verbose(TAG, "sLine:" + sLine);
                // 将整段文字加进字幕控件的list
                addLyricLine(sLine, list, lyricTimeStart, lyricTimeEnd);
            }
        }
    }

    /**
     * 显示播放状态——播放还是暂停。
     */
    protected void updatePlayStatus(final boolean playing) {
        // Sends a resume or pause report on every call, whether from a tap or from the code, and
        // then posts the icon change.
        Logger.debug(TAG, "updatePlayStatus " + playing);

        JSONObject params = buildReportObject();
        try {
            params.putOpt("video_play_depth",
                    player.getDuration() != 0 ? "" + player.getCurrentPosition()
                            / (float) player.getDuration() : "0");
            params.putOpt("end_time", "" + System.currentTimeMillis());
            reportVideo(playing ? VIDEO_PLAYER_RESUME : VIDEO_PLAYER_PAUSE, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The centre button is hidden only for the playing state. Nothing here shows it again.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (playpausebtn != null && player != null) {
                    if (playing) {
                        playpausebtn.setBackgroundResource(R.drawable.player_stop);
                        centerBtn.setVisibility(View.GONE);
                    } else {
                        playpausebtn.setBackgroundResource(R.drawable.player_playing);
                    }
                }
            }
        });
    }

    /**
     * Builds one subtitle line. Each TimeRange colours the characters from t.start to t.end with
     * the colour held in t.index.
     */
    private void addLyricLine(final String line, ArrayList<TimeRange> list, int start, int end) {
        SpannableStringBuilder span = new SpannableStringBuilder(line);// 字幕文本
        for (int i = 0; i < list.size(); i++) {
            TimeRange t = list.get(i);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps each colour on its own single character.
            span.setSpan(new ForegroundColorSpan(t.index), t.start, t.end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ShowLineModel model = new ShowLineModel(start, end, span);
        lyricLines.add(model);
    }

    /**
     * Captured in onPause and read in onResume.
     */
    private boolean wasPlayingBeforePause = false;// 保存播放状态用

    @Override
    protected void onPause() {
        super.onPause();
        // The state is read before pausePlayer, so onResume restarts only a video that was playing
        // when the screen left the foreground.
        wasPlayingBeforePause = player.isPlaying();
        pausePlayer();
    }

    protected void pausePlayer() {
        player.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // On mobile data without the opt-out, the data check takes the place of the automatic
        // resume. The video stays paused until the dialog or the centre button resumes it.
        if (!noMoreMobileAlert && NetworkUtils.isMobileConnected(this)) {
            checkMobileNetwork();// 检查是否为移动网络,给出流量提醒
        } else {
            if (player.getMediaPlayer() && !player.isPlaying()) {
                // Otherwise it resumes only when the video is prepared, a media player exists, and
                // the video was playing at onPause.
                if (isPrepared() && wasPlayingBeforePause) {
                    player.resume(true);
                    updatePlayStatus(true);
                }
            }
        }

    }

    /**
     * 视频是否已准备好
     */
    private boolean isPrepared() {
        return isPreparedFlag;
    }

    /**
     * Two-decimal pattern used to round the progress ratio in onProgressChanged.
     */
    private DecimalFormat df = new DecimalFormat("0.00");

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {// 进度变化
        try {
            // The loading spinner follows the thumb. Its margin is the ratio rounded to 0.01 times
            // (bar width minus half the spinner width). With 30000 of 120000 ms on a 1000 px bar
            // and a 100 px spinner this gives 0.25 × 950 = 237 px.
            int dMargin = (int) (Float.parseFloat(df.format((float) progress / durationMs))
                    * (seekBar.getWidth() - progressBar.getWidth() / 2));
            if (progressLayoutParams == null) {
                progressLayoutParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            }
            progressLayoutParams.leftMargin = dMargin;
            progressBar.setLayoutParams(progressLayoutParams);
            // This runs for programmatic changes too, so the one-second progress loop keeps the
            // subtitle in step with playback.
            updateLyric(progress);
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {//中间加载状态的progress bar
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 如果有网络错误界面并且现在是播放状态，停止播放
        if (netErrorRoot.getVisibility() == View.VISIBLE && player.isPlaying()) {
            player.pause();
        }
    }

    // 根据progress更新字幕
    public void updateLyric(final int progress) {
        // Progress and line bounds are both in ms, and both bounds are exclusive. For a line from
        // 1000 to 3000, progress 1000 leaves the old text and 1001 shows the line. If lines
        // overlap, each match posts a setText and the last one posted wins.
        if (subtitleOn && lyrics != null && lyricLines != null) {// 字幕开关，字幕数据都不为空
            for (final ShowLineModel line : lyricLines) {
                if ((progress > line.start) && progress < line.end) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (lyricTxt != null) lyricTxt.setText(line.text);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {// 用户开始拖动进度条
        // The bars stay up while the user drags. onSeekComplete schedules the hide again.
        mainHandler.removeCallbacks(hideControlsRunnable);
        if (seekBar != null) {
            dragStartPosition = player.getCurrentPosition();// 获得开始的position
        } else {
            dragStartPosition = -1;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {//停止拖动进度条
        if (seekBar != null) {
            int progress = seekBar.getProgress();
            Logger.verbose(TAG, "seekTo " + progress + "," + player.getDuration());
            // progress is already in ms, because the bar's max is the duration.
            player.seekTo(progress);// 跳到指定进度
            // Sent even without lessonSeq. A start of -1 rounds to 0 s.
            AoflAnalyticsNative.seek(toSeconds(dragStartPosition), toSeconds(progress),
                    getDurationSeconds());

            JSONObject params = buildReportObject();
            try {
                // A drag from 60000 to 90000 ms of 120000 reports "0.5" and "0.75". A zero
                // duration reports "0" for both.
                params.putOpt("drag_start_position",
                        player.getDuration() != 0 ? "" + dragStartPosition
                                / (float) player.getDuration() : "0");
                params.putOpt("drag_end_position",
                        player.getDuration() != 0 ? "" + progress / (float) player.getDuration()
                                : "0");
                params.putOpt("end_time", "" + System.currentTimeMillis());
                reportVideo(DRAG_PROGRESSBUTTON, params);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The spinner stays up until onSeekComplete or the next progress change hides it.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);// 加载状态
                    }
                }
            });
        }

    }

    /**
     * Reads the duration on the main thread once a media player exists, and updates both
     * durationMs and the total-time label.
     */
    private void refreshDuration() {//更新总时长
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (player != null && player.getMediaPlayer()) {
                    durationMs = player.getDuration();
                    videoDuration2.setText(formatTime((int) durationMs));
                }
            }
        });
    }

    /**
     * Shared by every formatTime call. The builder is emptied before each format, and both callers
     * run on the main thread.
     */
    private StringBuilder formatBuilder = new StringBuilder();
    private Formatter timeFormatter = new Formatter(formatBuilder, Locale.getDefault());

    /**
     * Rounds to whole seconds first, then uses h:mm:ss when there is at least an hour, else mm:ss.
     * 3725499 ms becomes 3725 s, shown as "1:02:05", and 65500 ms becomes 66 s, shown as "01:06".
     */
    public String formatTime(int timeMs) {// 格式化时间显示format time
        timeMs = (int) Math.round(timeMs * 1.0 / 1000);
        int second = timeMs % 60;
        int minute = (timeMs / 60) % 60;
        int hour = (timeMs / 3600);
        formatBuilder.setLength(0);
        return hour > 0 ? timeFormatter.format("%d:%02d:%02d", hour, minute, second).toString()
                : timeFormatter.format("%02d:%02d", minute, second).toString();
    }

    @Override
    public void onBufferingUpdate(Object mediaPlayer, int percent) {
    }

    /**
     * TV 按钮状态
     */
    private static final int TV_STATE_NORMAL = 1;
    private int tvState = TV_STATE_NORMAL;
    /**
     * When true, onCompletion finishes at once, with no JumpingNode or ticket call to the JS side.
     */
    protected boolean completeFinish = false;// 直接播放完毕回调。
    private boolean tvModeOn = false;
    private int unusedCounter = 0;

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        ActivityLifecycleDispatcher.unRegister(this);

        // When the screen closes by itself, such as a finish after completion, with a lesson
        // tracked, the session is closed with roundEnd and phaseEnd using the same params, and
        // then reset.
        if (!TextUtils.isEmpty(lessonSeq) && !closedByUser) {
            JSONObject params = new JSONObject();
            try {
                params.put("current_ticket_balance", 0);
                params.put("position", getPositionSeconds());
                params.put("duration", getDurationSeconds());
                AoflAnalyticsNative.roundEnd(params);
                AoflAnalyticsNative.phaseEnd(params);
                AoflAnalyticsNative.reset();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The report timer and eye-protector detection were started only in activity mode, so they
        // are stopped only then.
        if (isActivityMode) {
            if (reportTimer != null) {
                reportTimer.endReport(true);
            }

            AIEyeProtectorController.stopDetection(false);
        }

        reportNativeEvent("activity_end", "");

        // The runnable runs later on the GL thread and reads closedByUser at that moment. It
        // resets the flag there, after onVideoClosed has received it.
        Cocos2dxHelper.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (needCloseCallback) {
                        String result = "window.VideoUtil && window.VideoUtil.onVideoClosed("
                                + closedByUser + ");";
                        Cocos2dxJavascriptJavaBridge.evalString(result);
                    }
                    Cocos2dxJavascriptJavaBridge.evalString("window.GlobalReport.isNative = false;");
                } catch (Exception e1) {
                    Log.e(TAG, e1.getMessage());
                }
                closedByUser = false;// 重置closedByUser
            }
        });
        super.onDestroy();

        // Removing every callback stops the one-second progress loop, the hide timer and any
        // pending network check.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        // releasePlayer still sends a pause report and posts one more icon update after the
        // handler was cleared.
        releasePlayer();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Unregistered last, matching the single registration in onCreate.
        unregisterReceiver(networkReceiver);
    }

    /**
     * Destroys the player before the final status update, so updatePlayStatus reads its duration
     * and position after destroy.
     */
    private void releasePlayer() {
        player.destroy();
        mainHandler.removeCallbacks(hideControlsRunnable);
        updatePlayStatus(false);
    }

    @Override
    public void onCompletion(Object mediaPlayer) {
        // The player hands over an Object, which is cast to IMediaPlayer only for the position in
        // this log line.
        IMediaPlayer videoPlayer = (IMediaPlayer) mediaPlayer;
        Logger.verbose(TAG, "onCompletion :" + videoPlayer.getCurrentPosition());

        JSONObject params = buildReportObject();
        try {
            params.putOpt("start_time", startTimeStr);
            params.putOpt("end_time", "" + System.currentTimeMillis());
            reportVideo(VIDEO_PLAYER_END, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // When online and completeFinish is off, the JS side enables JumpingNode and shows the
        // reward ticket with gameResultId, then posts finish back to the main thread. When offline
        // or with completeFinish, the screen finishes at once.
        if (!completeFinish && NetworkUtils.isNetworkAvailable(this)) {
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Cocos2dxJavascriptJavaBridge.evalString("window.JumpingNode.setEnabled(true)");

                        // duration is in seconds, so 95000 ms gives 95.0. If activityId is not
                        // numeric, the inner catch leaves extra with only duration.
                        JSONObject extra = new JSONObject();
                        try {
                            extra.put("duration", durationMs / 1000.0);
                            extra.put("activity_id", Integer.valueOf(activityId));
                            extra.put("activitySessionTime", sessionTime);
                        } catch (Exception e) {
                            Logger.info(TAG, "exception=", e);
                        }
                        // With gameResultId 0 this evaluates window.ticketutil.show('0',{...}). An
                        // exception before the post below leaves the screen open.
                        String result = "window.NewDcReport.nativeType='video';window.ticketutil.show('"
                                + gameResultId + "'," + extra.toString() + ")";
                        Cocos2dxJavascriptJavaBridge.evalString(result);

                        if (null != mainHandler) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    } catch (Exception e) {
                        Logger.debug(TAG, "弹起奖励票失败！");
                    }
                }

            });
        } else {
            finish();
        }
    }

    @Override
    public boolean onError(Object mediaPlayer, int what, int extra, boolean end) {
        Logger.warn(TAG, "onError() what=" + what + " extra=" + extra);

        try {
            // Only a final error, with end set to true, rebuilds playback: the view is released
            // and the player re-initialised with videoUrl, else finalVideoUrl. isPreparedFlag
            // keeps its earlier value, and an empty url is passed as is.
            if (end && player != null) {
                videoView.release(false);

                String url = "";
                if (!TextUtils.isEmpty(videoUrl)) {
                    url = videoUrl;
                } else if (!TextUtils.isEmpty(finalVideoUrl)) {
                    url = finalVideoUrl;
                }
                // Unlike playVideo, this passes true as the seventh argument and sends no start
                // report.
                player.initAndPlay(ArmVideoActivity.this, videoView, ArmVideoActivity.this, url, false, "", true, 0);
            }
        } catch (IOException e) {
            Logger.warn(TAG, "initAndPlay IOException ", e);
        }
        return false;
    }

    @Override
    public boolean onInfo(Object mediaPlayer, int what, int extra) {
        Logger.info(TAG, "onInfo() " + what + " " + extra);
        return false;
    }

    @Override
    public void onPrepared(Object mediaPlayer) {
        JSONObject params = buildReportObject();
        try {
            params.putOpt("start_time", "" + System.currentTimeMillis());
            reportVideo(VIDEO_PLAYER_PREPARE, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Once this is set, resumePlay and onResume may resume the player.
        isPreparedFlag = true;
        scheduleHideControls();
        // From here on, progress, lyric times and seekTo all use ms.
        seekbar.setMax((int) player.getDuration());
        refreshDuration();
        scheduleProgressUpdate();

        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (playpausebtn != null) {
                    playpausebtn.setBackgroundResource(R.drawable.player_stop);
                }
                if (centerBtn != null) {
                    centerBtn.setVisibility(View.GONE);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // The bars are shown only when the bottom bar is hidden and the centre button is gone at
        // this point, before the runnable posted above runs.
        if (bottomLayer.getVisibility() != View.VISIBLE && centerBtn.getVisibility() == View.GONE) {
            // 显示控件
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setControlsVisible(true);
                }
            });
        }

        // Posted, so the mobile-data dialog can pause the freshly prepared video right after the
        // icon update.
        if (!noMoreMobileAlert && NetworkUtils.isMobileConnected(this)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkMobileNetwork();// 检查是否为移动网络,给出流量提醒
                }
            });
        }

        // The JS scenes' background music is disabled once the video is ready. exitPage turns it
        // back on for CourseList and PetPark.
        Cocos2dxHelper.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString("window.CourseList && window.CourseList.disableBgMusic()");
                    Cocos2dxJavascriptJavaBridge.evalString("window.PetPark && window.PetPark.disableBgMusic()");
                } catch (Exception e1) {
                    Logger.error(TAG, "禁用背景音乐失败！");
                }
            }
        });
    }

    @Override
    public void onSeekComplete(Object mediaPlayer) {
        Logger.verbose(TAG, "onSeekComplete");
        scheduleHideControls();// 延时隐藏控制控件

        // Reports resume or pause to match the player's state after the seek, and sets the icon to
        // match.
        updatePlayStatus(player.isPlaying());// 显示播放状态

        scheduleProgressUpdate();
        refreshDuration();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private int currentPositionMs;
    /**
     * Re-runs scheduleProgressUpdate, which posts this runnable again. This forms a 1 s loop that
     * ends once getMediaPlayer() is false or onDestroy clears the handler.
     */
    private Runnable refreshProgressRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleProgressUpdate();
        }
    };

    /**
     * Each pass moves the seek bar and, on the UI thread, updates both time labels, then queues
     * the next pass.
     */
    protected void scheduleProgressUpdate() {
        if (player.getMediaPlayer()) {
            // 如果视频已播放，设置当前进度
            if (seekbar.getMax() == 100 || seekbar.getMax() == 1) {
                seekbar.setMax((int) player.getDuration());
            }

            // When the value changes, this calls onProgressChanged, which moves the spinner and
            // updates the subtitle.
            seekbar.setProgress((int) player.getCurrentPosition());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 设置当前播放位置
                    if (player.getMediaPlayer()) {
                        currentPositionMs = (int) player.getCurrentPosition();
                        if (videoDuration1 != null) {
                            videoDuration1.setText(formatTime(currentPositionMs));
                        }
                        if (videoDuration2 != null) {
                            videoDuration2.setText(formatTime((int) player.getDuration()));
                        }
                    }
                }
            });

            // Removing first keeps only one pending refresh, even when onPrepared and
            // onSeekComplete both start the loop.
            mainHandler.removeCallbacks(refreshProgressRunnable);
            mainHandler.postDelayed(refreshProgressRunnable, 1000);
        }
    }

    // 监听播放网络状态变化
    class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    default:
                        break;
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // mNetWorksStatus starts at 0, which matches neither constant, so the first
                // connectivity broadcast never resumes playback or schedules a check.
                int lastStatus = mNetWorksStatus;
                NetworkInfo mNetworkInfo = connectivityManager != null ? connectivityManager
                        .getActiveNetworkInfo() : null;
                if (mNetworkInfo != null) {
                    if (mNetworkInfo.isConnected()) {
                        mNetWorksStatus = NET_STATUS_CONNECT;
                        // On Wi-Fi the toast flag is cleared. An open mobile-data dialog is
                        // dismissed and playback resumed, and the method returns before the
                        // transition check.
                        if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            ABCApplicationLike.sHasTipFreelow = false;
                            if (!noMoreMobileAlert && mobileNetDialog != null
                                    && mobileNetDialog.isShowing()) {
                                mobileNetDialog.dismiss();
                                resumePlay();
                                return;
                            }
                        } else if (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            // On mobile data the method always returns before the transition
                            // check. Without the opt-out the data check runs; with it, only a
                            // reconnect after a disconnect resumes playback.
                            if (!noMoreMobileAlert) {
                                checkMobileNetwork();// 检查是否为移动网络,给出流量提醒
                            } else if (lastStatus == NET_STATUS_DISCONNECT
                                    && mNetWorksStatus == NET_STATUS_CONNECT) { // 如果之前是断网，现在恢复，自动恢复播放
                                resumePlay();
                            }
                            Logger.info(TAG, "mobileNet lastStatus = " + lastStatus
                                    + " mNetWorksStatus = " + mNetWorksStatus);
                            return; // 移动网络，不用检测切换，直接退出
                        }
                    } else {
                        mNetWorksStatus = NET_STATUS_DISCONNECT;
                    }
                } else {
                    mNetWorksStatus = NET_STATUS_DISCONNECT;
                }

                // 判断网络切换
                Logger.info(TAG, "lastStatus = " + lastStatus + " mNetWorksStatus = "
                        + mNetWorksStatus);

                // A change from disconnected to connected resumes playback. A change from
                // connected to disconnected waits 1000 ms and shows the error only if the device
                // is still offline, so a short gap while switching networks shows nothing.
                if (lastStatus == NET_STATUS_DISCONNECT && mNetWorksStatus == NET_STATUS_CONNECT) { // 网络恢复
                    resumePlay();
                } else if (lastStatus == NET_STATUS_CONNECT
                        && mNetWorksStatus == NET_STATUS_DISCONNECT) {
                    mainHandler.removeCallbacks(checkNetworkRunnable);
                    mainHandler.postDelayed(checkNetworkRunnable, 1000);
                }

            }
        }
    }

    protected String sceneStack;

    // 延时检查网络，仍无网络时显示错误
    private Runnable checkNetworkRunnable = new Runnable() {
        @Override
        public void run() {
            if (!NetworkUtils.isNetworkAvailable(ArmVideoActivity.this)) {
                showNetError("");
            }
        }
    };
    private final static int NET_STATUS_CONNECT = 1; // 网络恢复
    private final static int NET_STATUS_DISCONNECT = 2; // 网络断开
    private int mNetWorksStatus = 0;
    /**
     * Starts as "" and is overwritten by parseIntent, with null if the extra is missing.
     * TextUtils.isEmpty treats both as activity mode.
     */
    private String videoUrl = "";

    @Override
    public void onVideoSizeChanged(Object mediaPlayer, final int iWidth, final int iHeight) {
        Logger.info(TAG, "width:" + iWidth + " height:" + iHeight);
        // 调整视频的宽度和高度设置

        if (iWidth > 0 && iHeight > 0) {

            // Resizing touches layout params, so it runs on the UI thread whatever thread the
            // player calls from.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        int screenHeight = 0;
                        if (wm != null) {
                            // The height comes from the default display, while the width comes
                            // from getScreenWidth's real size.
                            screenHeight = wm.getDefaultDisplay().getHeight(); // 全屏像素
                        }

                        int screenWidth = getScreenWidth();
                        // 取屏幕与视频比例差较大的方向作为基准
                        boolean baseHeight = iHeight * screenWidth > iWidth * screenHeight;

                        // 扩大到屏幕大小
                        float targetWidth = (iWidth * (screenHeight * 1f / iHeight));
                        // Both candidates are computed, and baseHeight picks the one that fits the
                        // screen while keeping the aspect ratio.
                        float targetHeight = (iHeight * (screenWidth * 1f / iWidth));
                        Logger.info(TAG, "displayWidth:" + screenWidth + " displayHeight:"
                                + screenHeight + "  iHeight:" + iHeight + " iWidth:" + iWidth
                                + " baseHeight=" + baseHeight + "  targetWidth:" + targetWidth
                                + " targetHeight:" + targetHeight);

                        if (videoView != null) {
                            android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) videoView
                                    .getLayoutParams();
                            // For a 1280x720 video on a 2000x1000 screen, 720×2000 is greater than
                            // 1280×1000, so the video is fitted by height: 1000 px high and
                            // 1280×1000/720 = 1777 px wide.
                            if (baseHeight) {
                                params.height = screenHeight;
                                params.width = (int) targetWidth;
                            } else {
                                params.height = (int) targetHeight;
                                params.width = screenWidth;
                            }
                            videoView.setLayoutParams(params);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

        }

    }

    /**
     * 获取屏幕真实宽度
     */
    public int getScreenWidth() {
        // Starts from the metrics width, which can exclude system bars.
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        defaultDisplay.getMetrics(dm);
        int w = dm.widthPixels;

        try {
            Point sRealSize = new Point();
            // getRealSize is called by reflection. On success the width becomes the full physical
            // width; if any exception occurs the metrics width is kept.
            Display.class.getMethod("getRealSize", Point.class).invoke(defaultDisplay,
                    sRealSize);
            w = sRealSize.x;
        } catch (Exception e) {
            Logger.warn(TAG, "", e);
        }
        return w;
    }

    // lyrics: 字幕文本，多行
    private ArrayList<ShowLineModel> lyricLines = new ArrayList<ShowLineModel>();

    @Override
    public void onDataSourceUrl(String url) {
        // Empty addresses are ignored. The key is videoUrl when it is non-empty (fixed mode), else
        // activityId. parseIntent and showNetError read these entries back.
        if (!TextUtils.isEmpty(url)) {
            if (!TextUtils.isEmpty(videoUrl)) {
                SharePreferencesUtils
                        .setStringSharePreference(ArmVideoActivity.this, PREFRENCE_NAME, videoUrl,
                                url);
            } else if (!TextUtils.isEmpty(activityId)) {
                SharePreferencesUtils
                        .setStringSharePreference(ArmVideoActivity.this, PREFRENCE_NAME, activityId,
                                url);
            }
        }
    }

    @Override
    public void onSwitch() {
        Logger.info(TAG, "onSwitch()");
    }

    @Override
    public void onHttpError(String method, String url, Map headers,
            long downloadRetCode, long downloadSubRetCode) {
        Logger.warn(TAG, "uuid=" + method + "  url=" + url + " downloadRetCode=" + downloadRetCode
                + " downloadSubRetCode=" + downloadSubRetCode);
    }

    /**
     * Prefix given to AoflAnalyticsNative.setProduction in onCreate; subclasses may override it.
     */
    public String getReportPrefix() {
        return "abc";
    }
}
