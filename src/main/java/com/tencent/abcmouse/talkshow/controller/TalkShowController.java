/*
 * Runs a talk-show lesson as a state machine. An incoming call opens into a teacher welcome video.
 * Then, for each teaching card, a question video, a teaching video and a follow-along recording
 * play; the recording is scored, gets positive or negative feedback, and may be retried once. A
 * teacher goodbye video ends the lesson, and the recorded clips are composed into a preview.
 * Progress is chained through the video completion callback, which reads the public state field (1
 * to 7) set by whichever method last started a video; currentStatus (0 to 24) tracks finer stages
 * for logging and for onPause/onResume. Camera recordings are started and stopped around those
 * videos, and each stop files the returned path under the current recordType. setCameraView must
 * be called before any recording can start.
 */
package com.tencent.abcmouse.talkshow.controller;

import static com.tencent.abcmouse.talkshow.controller.TalkShowAudioController.AudioType.BGM;
import static com.tencent.abcmouse.talkshow.controller.TalkShowAudioController.AudioType.BLING;
import static com.tencent.abcmouse.talkshow.controller.TalkShowAudioController.AudioType.CALLING;
import static com.tencent.abcmouse.talkshow.controller.TalkShowAudioController.AudioType.LEARNED;
import static com.tencent.abcmouse.talkshow.controller.TalkShowAudioController.AudioType.RECORDING_HINT;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.abcmouse.audio.ArmAudioPlayerController;
import com.tencent.abcmouse.audio.recorder.ScoreCallback2;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.talkshow.activity.MultiVideoRender;
import com.tencent.abcmouse.talkshow.activity.TalkShowView;
import com.tencent.abcmouse.talkshow.activity.preview.PreviewManager;
import com.tencent.abcmouse.talkshow.bean.AllComposeData;
import com.tencent.abcmouse.talkshow.bean.RecordDataBean;
import com.tencent.abcmouse.talkshow.bean.ServerBean;
import com.tencent.abcmouse.talkshow.bean.TeachCardBean;
import com.tencent.abcmouse.talkshow.report.TalkShowReport;
import com.tencent.abcmouse.talkshow.store.SettingsStore;
import com.tencent.abcmouse.talkshow.store.TalkShowStore;
import com.tencent.abcmouse.wslive.ws.StreamLiveCameraView;
import com.tencent.edu.arm.player.IMediaPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The controller is itself the score callback: follow-along scores enter the flow only through
 * onSuccess and onError, and both return early while paused.
 */
public class TalkShowController implements ScoreCallback2 {
    /**
     * 课程信息
     */
    private ServerBean serverBean;
    /**
     * 视频播放器
     */
    private TalkshowVideoController videoPlayer;
    /**
     * 视图
     */
    private TalkShowView view;
    /**
     * 音频控制器
     */
    private TalkShowAudioController audioController;
    /**
     * 录制控制器
     */
    private RecordController recordHelper;
    /**
     * 摄像头预览视图
     */
    private WeakReference<StreamLiveCameraView> cameraViewRef;

    /**
     * The constructor starts downloading the CDN teacher videos and the background music into this
     * instance, and openPreview later hands it every recorded path, so one object is both download
     * target and compose input.
     */
    private AllComposeData composeData = new AllComposeData();
    /**
     * Holds one entry per finished teaching card, appended by finishSingleWork; openPreview does
     * nothing while the list is empty.
     */
    private ArrayList<RecordDataBean> recordDataList = new ArrayList<>();
    /**
     * 当前状态
     */
    private int currentStatus = 0;
    /**
     * 当前是否进入重试状态
     */
    private boolean hasRetry = false;
    /**
     * 当前的课程教学卡片索引
     */
    private int teachIndex = 0;
    /**
     * 录制类型1-欢迎视频录制路径
     */
    private String recordPathState1 = null;
    /**
     * 录制类型2-听题录制路径
     */
    private String recordPathState2 = null;
    /**
     * 录制类型3-跟读录制路径
     */
    private String recordPathFollow = null;
    /**
     * 录制类型3-重试跟读录制路径
     */
    private String recordPathFollowRetry = null;
    /**
     * 录制类型4-听再见录制路径
     */
    private String recordPathState4 = null;
    /**
     * 再见环节最后的录制路径
     */
    private String recordPathState5 = null;
    /**
     * 第一次跟读评分
     */
    private int firstScore = -1;
    /**
     * 重试评分
     */
    private int secondScore = -1;
    /**
     * 是否已经安排打开预览
     */
    private boolean previewScheduled = false;
    /**
     * 录制文件名前缀
     */
    private String recordPrefix = "";
    /**
     * 录制类型: 1-欢迎视频，2-听题，3-跟读，4-听再见，5-跟读再见
     */
    private int recordType = 0;
    /**
     * 是否处于暂停状态
     */
    private boolean paused = false;
    /**
     * 暂停时的状态，-1表示未暂停
     */
    private int pauseStatus = -1;
    /**
     * 是否需要播放引导
     */
    private boolean needGuide = false;
    /**
     * 评测失败只走一遍流程
     */
    private boolean scoreFailed = false;
    /**
     * 当前视频播放阶段，决定播放结束后的流转
     */
    public int state;

    private JSONObject params;

    /**
     * Reads whether the one-time follow-along guide is still needed, clears the shared store,
     * reports a view event with replay as 1 or 0, and resets the status to 0. When params is null,
     * the ServerBean is left uninitialised, no download starts and audioController stays null.
     */
    public TalkShowController(JSONObject params, boolean replay, TalkShowView tsView, TalkshowVideoController talkshowVideoController) {
        Logger.i("TalkShowController", "init TalkShowController");
        view = tsView;
        videoPlayer = talkshowVideoController;
        needGuide = (boolean) SettingsStore.getInstance().get("isNeedGuide", false);
        TalkShowStore.clearStore();
        JSONObject reportParams = new JSONObject();
        try {
            reportParams.putOpt("replay", replay ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TalkShowReport.reportEvent("view", "", reportParams);
        setStatus(0);
        this.params = params;
        serverBean = new ServerBean();
        if (params != null) {
            serverBean.init(params);
            // 先去下载CDN视频
            composeData.downloadVideo(serverBean.mCDN + serverBean.mTeacherStartMp4,
                    serverBean.mCDN + serverBean.mTeacherEndMp4,
                    serverBean.mCDN + serverBean.mTeacherListenMp4,
                    serverBean.mCDN + serverBean.mAbcmosueEndMp4,
                    serverBean.mCDN + serverBean.mBgmMp3);
            audioController = new TalkShowAudioController(serverBean);
        }
        teachIndex = 0;
        // The handler is bound to the main looper, so the call answer, the delayed preview and the
        // final activity finish all run on the UI thread whichever thread posted them. Message 1,
        // the pending "answer the call" action, is the only message it handles.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        startCalling();
                        break;
                }
            }
        };
    }

    public ServerBean getServerBean() {
        return serverBean;
    }

    /**
     * 设置摄像头预览视图，并创建录制控制器
     *
     * @param cameraView 摄像头预览视图
     */
    public void setCameraView(StreamLiveCameraView cameraView) {
        // Each call replaces the RecordController that startRecordWithAnimation hands to the
        // camera view. The camera view is held weakly, and every recording method returns early
        // when that reference is missing or cleared.
        recordHelper = new RecordController(this);
        cameraViewRef = new WeakReference<>(cameraView);
    }

    /**
     * 设置当前状态
     *
     * @param status
     */
    public void setStatus(int status) {
        // currentStatus is the value onPause saves and onResume branches on; the names below only
        // feed the log line. Status 18 has no case and logs as "default".
        currentStatus = status;
        String statusName = "default";
        switch (status) {
            case 0:
                statusName = "初始化";
                break;
            case 1:
                statusName = "电话开场";
                break;
            case 2:
                statusName = "开场欢迎视频";
                break;
            case 3:
                statusName = "开始录制欢迎视频";
                break;
            case 4:
                statusName = "录制欢迎视频结束";
                break;
            case 5:
                statusName = "提问题";
                break;
            case 6:
                statusName = "开始录制听题视频";
                break;
            case 7:
                statusName = "录制听题视频结束";
                break;
            case 8:
                statusName = "开始教学";
                break;
            case 9:
                statusName = "开始跟读录制";
                break;
            case 10:
                statusName = "录制静音";
                break;
            case 11:
                statusName = "跟读录制结束";
                break;
            case 12:
                statusName = "打分成功";
                break;
            case 13:
                statusName = "打分失败";
                break;
            case 14:
                statusName = "重试";
                break;
            case 15:
                statusName = ">=60分:正反馈";
                break;
            case 16:
                statusName = "<60分:负反馈";
                break;
            case 17:
                statusName = "老师结束视频";
                break;
            case 19:
                statusName = "开始录制听再见视频";
                break;
            case 20:
                statusName = "结束录制听再见视频";
                break;
            case 21:
                statusName = "开始录制跟读再见视频";
                break;
            case 22:
                statusName = "跟读再见视频静音";
                break;
            case 23:
                statusName = "结束录制跟读再见视频";
                break;
            case 24:
                statusName = "预览结果视频";
                break;
        }
        Logger.i("TalkShowController", "第" + (teachIndex + 1) + "个跟读，当前状态：" + statusName);
    }

    public TeachCardBean getCurrentTeachCard() {
        // Returns null when the card list is missing or teachIndex is past its end, for example
        // three cards with teachIndex 3; every caller treats null as nothing to play and returns.
        if (serverBean.mTeachCardBeanList == null || serverBean.mTeachCardBeanList.size() <= teachIndex) {
            return null;
        }
        return serverBean.mTeachCardBeanList.get(teachIndex);
    }

    /**
     * Assigned in the constructor; message 1 on it is the pending call-answer check.
     */
    private Handler handler;

    public void postCallDelayed(long delay) {
        // Removing first keeps at most one pending answer. Calling with 3000 and then 5000 leaves
        // only the 5000 ms message, because the delay is in milliseconds as Handler defines.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, delay);
    }

    public void cancelCallCheck() {
        handler.removeMessages(1);
    }

    /**
     * 开始通话：停止铃声，播放背景音乐，播放老师开场视频
     */
    private void startCalling() {
        // Reached only from handler message 1. The ringtone is stopped before the background music
        // starts, and then the welcome stage begins.
        audioController.stop(CALLING);
        audioController.play(BGM);
        if (view != null) {
            view.getCallingView().setCallText("Waiting...");
        }
        playTeacherStart();
    }

    /**
     * 播放老师开场视频，同时开始录制
     */
    public void playTeacherStart() {
        // The status is set before the view and URL checks, so a pause taken here still records
        // stage 2 even if no video starts.
        setStatus(2);
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(serverBean.mTeacherStartMp4) || TextUtils.isEmpty(serverBean.mCDN)) {
            Logger.w("TalkShowController", "teacherStartVideo() mTeacherStartMp4 is empty ");
            return;
        }
        // state 1 routes this video's completion to stopRecord and startAskQuestion, which closes
        // the type 1 welcome recording started just below.
        videoPlayer.playVideo(serverBean.getTeacherStartMp4(), videoListener);
        state = 1;
        // 音频录制，以Listen为开头
        startRecord(1, "ListenWelcome");
    }

    /**
     * 提问环节
     */
    public void startAskQuestion() {
        // Plays the current card's question video under state 2 while recording the child as type
        // 2. When the video completes, stopRecord files the clip as recordPathState2 and
        // startTeaching follows. Also entered from finishSingleWork for the next card and from
        // onResume for saved statuses 5 to 16.
        setStatus(5);
        if (view == null) {
            return;
        }
        TeachCardBean cardData = getCurrentTeachCard();
        if (cardData == null) {
            Logger.w("TalkShowController", "startAskQuestion() data is empty ");
            return;
        }
        state = 2;
        // 视频
        String askVideo = cardData.getAskVideo();
        // 文字
        String word = cardData.getWord();
        String img = cardData.getImg();
        videoPlayer.playVideo(askVideo, videoListener);
        // 音频录制，以Listen为开头
        startRecord(2, "ListenQuestion");
        // 显示当前单词与图片
        view.getStickerLayer().showTopicBoard(word, img);
        // hasRetry is cleared by resetRoundState before finishSingleWork moves to the next card,
        // so repeat is reported as 1 here only when onResume restarts a card during its retry.
        JSONObject params = new JSONObject();
        try {
            params.putOpt("teach_word", cardData.getWord());
            params.putOpt("teach_index", teachIndex + 1);
            params.putOpt("repeat", hasRetry ? 1 : 0);
            TalkShowReport.reportEvent("teach", "", params);
        } catch (JSONException e) {
            Logger.i("TalkShowController", "startAskQuestion report json exception", e);
        }
    }

    /**
     * 教学环节
     */
    public void startTeaching() {
        // Reached from the question video's completion and from retry. Under state 3, completion
        // starts the follow-along recording and the guide video.
        setStatus(8);
        if (view == null) {
            return;
        }
        TeachCardBean cardData = getCurrentTeachCard();
        if (cardData == null) {
            Logger.w("TalkShowController", "startTeaching() data is empty ");
            return;
        }
        videoPlayer.playVideo(cardData.getTeachVideo(), videoListener);
        state = 3;
    }

    /**
     * 跟读引导
     */
    public void startGuide() {
        // Sets no status of its own. The caller starts the type 3 recording just before this, so
        // the guide video and the recording run together, and state 4 completion only stops the
        // recording.
        if (view == null) {
            return;
        }
        TeachCardBean cardData = getCurrentTeachCard();
        if (cardData == null) {
            Logger.w("TalkShowController", "startTeaching() data is empty ");
            return;
        }
        videoPlayer.playVideo(cardData.getGuideVideo(), videoListener);
        state = 4;
    }

    /**
     * 开始录制
     *
     * @param type        录制类型
     * @param prefixName  录制文件名前缀
     */
    public void startRecord(int type, String prefixName) {
        // Always uses animation index 1. For a follow-along recording, that mutes the background
        // music and plays the recording hint.
        startRecordWithAnimation(type, prefixName, 1);
    }

    public void startRecordWithAnimation(int type, String prefixName, int index) {
        // Cleared on every start attempt, including ones that return early below, so onError
        // handles at most one failure per attempt.
        scoreFailed = false;
        if (cameraViewRef == null || cameraViewRef.get() == null) {
            return;
        }
        if (cameraViewRef.get().isRecording()) {
            // 正在录制过程中收到开始录制消息就丢弃
            return;
        }
        // recordType and recordPrefix change only once a recording really starts. They keep their
        // values after it stops, which is what saveRecordPath, isFollowWordState, isRecordingState
        // and getCurrentStatus read.
        recordType = type;
        recordPrefix = prefixName;
        // Logs the start stage for the type, for example type 3 gives status 9.
        setStatusByResult(false);
        // 听再见与跟读再见不播放麦克风动画
        if (recordType != 4 && recordType != 5) {
            // Combined with the type check inside playMicAnimation, only type 3 animates from
            // here: types 1, 2 and 4 pass this test but are rejected there, and type 5 is rejected
            // here.
            playMicAnimation(index);
        }
        // The file name prefix gets a trailing dash, for example "FollowWord-", and the camera
        // view reports recording events to recordHelper.
        cameraViewRef.get().startRecord(recordPrefix + "-", recordHelper);
    }

    /**
     * 播放麦克风表情动画，只在跟读与跟读再见录制时生效
     *
     * @param index 动画索引
     */
    private void playMicAnimation(int index) {
        // Skipped while paused and for every type except 3 and 5. Index 1 is sent when recording
        // starts, 2 by onSilentTimeout, 3 by stopRecord, and 4 by the guide path.
        if (paused || recordType != 3
                && recordType != 5) {
            return;
        }
        // Only indexes 1 and 3 touch the volume, and only 1 plays the hint, so the guide path's
        // index 4 changes neither; that path plays the hint itself.
        if (index == 1 || index == 3) {
            // 开始录制时背景音乐静音，录制停止时调低音量
            audioController.setVolume(BGM,
                    index == 1 ? 0.0F : 0.2F);
        }
        if (view != null) {
            Logger.i("TalkShowController", "playMicSticker() animationIndex=" + index);
            view.getStickerLayer().playMicSticker(index);
            if (index == 1) {
                // 开始录制，播放提示音
                audioController.play(RECORDING_HINT);
            }
        }
    }

    /**
     * 从说话到停顿，停止录制
     */
    public void onSpeakToSilent() {
        Logger.i("TalkShowController", "onSpeakToSlient");
        // This status is usually short-lived: when a recording was active, stopRecord overwrites
        // it at once with 11 or 23 through setStatusByResult.
        setStatus(recordType == 5 ? 22 : 10);
        stopRecord();
        // For type 5 the preview opens right after the stop; goPreviewVideo guards against opening
        // it more than once.
        if (recordType == 5) {
            // 跟读再见结束后进入预览
            goPreviewVideo();
        }
    }

    /**
     * 静音超时，录制中播放麦克风动画
     *
     * @param duration 时长
     */
    public void onSilentTimeout(long duration) {
        Logger.i("TalkShowController", "onSlientOverTime");
        // Only swaps the sticker to index 2 while the camera is still recording. For types other
        // than 3 and 5, playMicAnimation ignores it.
        if (cameraViewRef == null || cameraViewRef.get() == null) {
            return;
        }
        if (!cameraViewRef.get().isRecording()) {
            // 只有录制状态下展示此默认动画
            return;
        }
        playMicAnimation(2);
    }

    /**
     * 停止录制并保存录制文件路径
     */
    public void stopRecord() {
        // Does nothing unless a recording is active. Video completions, onSpeakToSilent, onError
        // and onPause may all call it for the same recording, but only the first call files a
        // path.
        if (cameraViewRef == null || cameraViewRef.get() == null) {
            return;
        }
        if (!cameraViewRef.get().isRecording()) {
            // 没有录制不需要此处结束
            return;
        }
        Logger.i("TalkShowController", "stopRecord() recordType=" + recordType + " recordPrefixName=" + recordPrefix);
        // Logs the end stage, for example 11 for type 3. onPause has already captured
        // currentStatus before this call rewrites it.
        setStatusByResult(true);
        // 结束录制
        String fileName = cameraViewRef.get().stopRecord();
        // The returned path is filed under the current recordType unless paused.
        saveRecordPath(fileName);
        Logger.i("TalkShowController", "save mp4 path=" + fileName);
        // Brings the background music back to 0.2 after a follow-along recording; this is skipped
        // while paused, when onPause stops the music anyway.
        playMicAnimation(3);
    }

    /**
     * 评分成功回调，根据分数返回正反馈或负反馈
     *
     * @param content String json
     */
    @Override
    public void onSuccess(String content) {
        // Expects JSON whose "score" array starts with an integer. When the array is missing or
        // empty, the method returns with no saved score and no feedback video.
        Logger.i("TalkShowController", "onScoreSuccess=" + content);
        if (paused) {
            return;
        }
        setStatus(12);
        TeachCardBean cardData = getCurrentTeachCard();
        if (cardData == null) {
            return;
        }
        int score;
        int realScore = 0;
        try {
            JSONObject data = new JSONObject(content);
            JSONArray scoreArray = data.optJSONArray("score");
            if (scoreArray == null || scoreArray.length() <= 0) {
                return;
            }
            // The score is saved before score_detail is read. A malformed score_detail therefore
            // keeps this score but still takes the exception path to negative feedback.
            score = (int) scoreArray.get(0);
            // 保存每次打分结果
            saveScore(score);
            if (data.has("score_detail")) {
                JSONObject scoreDetailJO = data.getJSONObject("score_detail");
                realScore = scoreDetailJO.getInt("real_score");
            }
        } catch (JSONException e) {
            Logger.i("TalkShowController", "onScoreSuccess exception = ", e);
            feedback(false, cardData.getBadVideo());
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.putOpt("teach_word", cardData.getWord());
            params.putOpt("teach_index", teachIndex + 1);
            params.putOpt("repeat", hasRetry ? 1 : 0);
            params.putOpt("score", score);
            params.putOpt("real_score", realScore);
            TalkShowReport.reportEvent("follow_speak", "", params);
        } catch (JSONException e) {
            Logger.i("TalkShowController", "startAskQuestion report json exception", e);
        }
        // 60 or more counts as positive: 60 plays the good video, while 59 plays the bad one.
        if (score >= 60) {
            feedback(true, cardData.getGoodVideo());
        } else {
            feedback(false, cardData.getBadVideo());
        }
    }

    /**
     * 评分失败回调
     * 评分按0分处理，直接给负反馈
     *
     * @param content string
     */
    @Override
    public void onError(String content) {
        Logger.i("TalkShowController", "onScoreFail=" + content);
        // scoreFailed makes repeated error callbacks for one recording count once; only the next
        // startRecordWithAnimation clears it.
        if (paused || scoreFailed) {
            return;
        }
        Logger.i("TalkShowController", "handle score fail");
        scoreFailed = true;
        setStatus(13);
        // The interrupted recording is filed first, and 0 is then saved as this attempt's score. A
        // failed first attempt (0) followed by a retry scoring 30 therefore keeps the retry clip.
        stopRecord();
        // 评测失败的给相应的0分
        saveScore(0);
        TeachCardBean cardData = getCurrentTeachCard();
        if (cardData == null) {
            return;
        }
        // 评分失败给负反馈
        feedback(false, cardData.getBadVideo());
    }

    /**
     * 存放评分结果，第一次存为首次评分，之后存为重试评分
     *
     * @param score int
     */
    public void saveScore(int score) {
        // resetRoundState sets both scores to -1 for each card, so the first score on a card lands
        // in firstScore. Every later score on that card overwrites secondScore.
        if (firstScore == -1) {
            firstScore = score;
        } else {
            secondScore = score;
        }
    }

    /**
     * 反馈：根据评分结果播放正反馈或负反馈视频
     *
     * @param isPositive 是否正反馈
     * @param videoUrl   给定的视频地址
     */
    public void feedback(boolean isPositive, String videoUrl) {
        // A negative result after the retry skips the feedback video and closes the card straight
        // away.
        Logger.i("TalkShowController", "feedback() isCorrect=" + isPositive);
        // 停止麦克风动画
        stopMicAnimation();
        // 重试后仍是负反馈，直接结束本轮
        if (hasRetry && !isPositive) {
            finishSingleWork();
            return;
        }
        setStatus(isPositive ? 15 : 16);
        if (view == null) {
            return;
        }
        videoPlayer.playVideo(videoUrl, videoListener);
        if (isPositive) {
            // 正反馈
            view.getStickerLayer().showPositiveFeedback();
            audioController.play(BLING);
        }
        // State 5 completion goes to finishSingleWork, and state 6 completion goes to retry.
        state = isPositive ? 5 : 6;
    }

    /**
     * 重试一轮
     * 当负反馈的时候，重新播放一轮教学
     */
    public void retry() {
        Logger.i("TalkShowController", "retry() hasRetry=" + hasRetry);
        // The first negative result replays the teaching video, not the question, with the topic
        // board restored. A later call closes the card instead.
        if (!hasRetry) {
            hasRetry = true;
            setStatus(14);
            TeachCardBean cardData = getCurrentTeachCard();
            if (cardData != null) {
                state = 2;
                // 文字
                String word = cardData.getWord();
                String img = cardData.getImg();
                view.getStickerLayer().showTopicBoard(word, img);
            }
            // startTeaching sets state to 3, so it is state 3 that routes this video's completion.
            startTeaching();
        } else {
            finishSingleWork();
        }
    }

    /**
     * 结束当前跟读环节
     * 保存本轮录制数据，进入下一个单词或播放老师结束视频
     */
    public void finishSingleWork() {
        // Builds the card's record from the listen clip and the better follow-along clip. It then
        // resets per-card fields and either moves to the next card's question or plays the goodbye
        // video.
        if (recordDataList != null) {
            // 第一次跟读与重试跟读中取分数较高的一次
            String followPath = firstScore <= secondScore ? recordPathFollowRetry : recordPathFollow;
            TeachCardBean cardData = getCurrentTeachCard();
            RecordDataBean dataBean = new RecordDataBean(teachIndex, recordPathState2, followPath, cardData);
            Logger.i("TalkShowController", "完成单次作品数据:" + dataBean.toString());
            recordDataList.add(dataBean);
        }
        Logger.w("TalkShowController", "------------分割线------------");
        // Must run after the record is built, because it clears the paths and scores that the
        // record just read.
        resetRoundState();
        boolean finish = false;
        // With mTeachNum 3, cards 0, 1 and 2 are played. After card 2, 3 < 3 is false, so the
        // goodbye video plays.
        if (teachIndex + 1 < serverBean.mTeachNum) {
            teachIndex++;
        } else {
            finish = true;
        }
        if (finish) {
            playTeacherEnd();
        } else {
            startAskQuestion();
        }
    }

    /**
     * 播放老师结束视频，同时开始录制
     */
    public void playTeacherEnd() {
        // Under state 7, completion stops the type 4 recording and opens the preview.
        // saveRecordPath stores that clip in both recordPathState4 and recordPathState5.
        setStatus(17);
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(serverBean.mTeacherEndMp4) || TextUtils.isEmpty(serverBean.mCDN)) {
            Logger.w("TalkShowController", "teacherEndVideo() mTeacherStartMp4 is empty " + serverBean.mCDN +
                    serverBean.mTeacherEndMp4);
            return;
        }
        videoPlayer.playVideo(serverBean.getTeacherEndMp4(), videoListener);
        state = 7;
        startRecord(4, "ListenBye");
    }

    /**
     * 结果页-打开预览视频
     * 加一道保护防止多次打开结果页
     */
    public synchronized void goPreviewVideo() {
        Logger.i("TalkShowController", "goPreviewVideo");
        setStatus(24);
        // Both routes here, the state 7 completion and a type 5 silence, pass this flag. Nothing
        // in this class resets it, so one controller opens the preview at most once.
        if (view == null || previewScheduled) {
            return;
        }
        previewScheduled = true;
        // The preview opens on the main handler 100 ms later.
        handler.postDelayed(() -> openPreview(), 100);
    }

    public void openPreview() {
        // With no finished card, no preview opens and the activity is not finished.
        if (recordDataList == null || recordDataList.size() <= 0) {
            return;
        }
        // Besides the per-card records, the preview gets the welcome clip, both goodbye clips, and
        // the activity and child names.
        composeData.setData(recordDataList, recordPathState1,
                recordPathState4, recordPathState5, serverBean.mActivityName, serverBean.mChildName);
        MultiVideoRender render = new MultiVideoRender(composeData);
        if (view != null) {
            // The camera is disabled before the preview starts, and the reward scene is then
            // requested.
            view.setCameraEnabled(false);
            PreviewManager.getInstance().openPreview(render, (int) serverBean.mActivityId);
            showTicketFlash();
        }
    }

    /**
     * 弹起奖励弹框，之后关闭当前页面
     */
    public void showTicketFlash() {
        // The scene switch is evaluated on the Cocos GL thread. Whether it succeeds or throws, the
        // finally block posts an activity finish back to the main thread, so the page always
        // closes once this runs.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject config = new JSONObject();
                    config.put("url", "TicketFlash");
                    JSONObject data = new JSONObject();
                    // The ticket count equals the number of teaching cards, and startMode_data is
                    // a fixed 5.
                    data.put("ticketNum", serverBean.mTeachNum);
                    data.put("game_result_id", serverBean.mGameResultId);
                    data.put("activity_id", serverBean.mActivityId);
                    data.put("startMode_data", 5);
                    data.put("activitySessionTime", TalkShowReport.sessionTime);
                    config.put("data", data);
                    // The JSON text is inserted as the literal argument of the scene call.
                    Cocos2dxJavascriptJavaBridge.evalString(String.format("window.Scheme.goNormalScene(%s)", config.toString()));
                } catch (Exception e) {
                    Logger.i("TalkShowController", "弹起奖励票失败！", e);
                } finally {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Activity activity = view != null ? view.getActivity() : null;
                                if (activity != null) {
                                    activity.finish();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 停止显示麦克风动画
     */
    private void stopMicAnimation() {
        if (view == null) {
            return;
        }
        // Called at the start of feedback, before the positive sticker is shown.
        view.getStickerLayer().hideAll();
    }

    /**
     * 跟读环节结束
     * 复位状态
     */
    private void resetRoundState() {
        // Clears only per-card fields: the welcome and goodbye paths, teachIndex and
        // recordDataList are kept.
        hasRetry = false;
        recordPathState2 = null;
        recordPathFollow = null;
        recordPathFollowRetry = null;
        firstScore = -1;
        secondScore = -1;
    }

    /**
     * 当前是否是跟读状态
     *
     * @return 是否处于跟读状态
     */
    public boolean isFollowWordState() {
        // Reads the last started recording type, so it stays true after a follow-along recording
        // stops until another recording starts.
        return recordType == 3;
    }

    /**
     * 当前是否进行录音
     *
     * @return true-正在录音
     */
    public boolean isRecordingState() {
        // Like isFollowWordState, this reflects the last started type, 3 or 5, not whether the
        // camera is recording now.
        return recordType == 3
                || recordType == 5;
    }

    public void release() {
        // Clearing cameraViewRef and view makes the later recording methods, and any method with a
        // view check, return early.
        audioController.stop(BGM);
        if (cameraViewRef != null && cameraViewRef.get() != null) {
            cameraViewRef.get().release();
            cameraViewRef = null;
        }
        videoPlayer.release();
        TalkShowStore.clearStore();
        if (recordHelper != null) {
            recordHelper.release();
        }
        view = null;
    }

    /**
     * 录制状态按结果更新
     *
     * @param isStop true表示结束，否则是开始
     */
    private void setStatusByResult(boolean isStop) {
        // Start and end statuses pair up by type, for example type 2 maps to 6 and then 7. A
        // recordType of 0 maps to status 0.
        int status = 0;
        switch (recordType) {
            case 1:
                status = isStop ? 4 : 3;
                break;
            case 2:
                status = isStop ? 7 : 6;
                break;
            case 3:
                status = isStop ? 11 : 9;
                break;
            case 4:
                status = isStop ? 20 : 19;
                break;
            case 5:
                status = isStop ? 23 : 21;
                break;
        }
        setStatus(status);
    }

    /**
     * 保存录制mp4的路径
     *
     * @param path mp4完整路径，含后缀
     */
    public void saveRecordPath(String path) {
        // While paused the file name is discarded, so a recording cut short by onPause never
        // becomes part of the work.
        if (paused) {
            return;
        }
        switch (recordType) {
            case 1:
                recordPathState1 = path;
                break;
            case 2:
                recordPathState2 = path;
                break;
            case 3:
                // The first follow-along clip on a card fills recordPathFollow. Any later clip,
                // such as the retry, goes to recordPathFollowRetry, until resetRoundState clears
                // both.
                if (TextUtils.isEmpty(recordPathFollow)) {
                    recordPathFollow = path;
                } else {
                    recordPathFollowRetry = path;
                }
                break;
            // There is no break, so the type 4 goodbye clip is also stored as recordPathState5.
            case 4:
                recordPathState4 = path;
                // 同时作为最后的录制路径
            case 5:
                recordPathState5 = path;
                break;
        }
    }

    /**
     * 获取跟读词数组
     *
     * @return 词列表
     */
    public ArrayList<String> getWordList() {
        // Returns a one-word list for the current card, or an empty list when there is no card.
        ArrayList<String> wordList = new ArrayList<>();
        TeachCardBean cardBean = getCurrentTeachCard();
        if (cardBean != null) {
            wordList.add(cardBean.getWord());
        }
        return wordList;
    }

    /**
     * 获取评分参数
     *
     * @return 评测所需的数据
     */
    public JSONObject getScoreParams() {
        // Returns null when there is no current card. The card and game result ids are sent as
        // strings, the activity id as is, and evalMode and duration are fixed values.
        JSONObject object = null;
        try {
            TeachCardBean cardBean = getCurrentTeachCard();
            if (cardBean != null) {
                object = new JSONObject();
                JSONArray array = new JSONArray();
                array.put(cardBean.getWord());
                object.putOpt("wordList", array);
                object.put("cardId", String.valueOf(cardBean.getCardId()));
                object.put("gameResultId", String.valueOf(serverBean.mGameResultId));
                object.put("activityId", serverBean.mActivityId);
                object.put("evalMode", 0);
                object.put("duration", 6);
            }
        } catch (JSONException e) {
            Logger.i("TalkShowController", "JSONException = ", e);
        }
        Logger.i("TalkShowController", "getScoreJSONObjectParams = " + object);
        return object;
    }

    /**
     * 暂停：停止音频播放与录制
     */
    public void onPause() {
        // Cancels a pending call answer so the welcome stage cannot start while paused.
        cancelCallCheck();
        // Set before stopRecord so that saveRecordPath drops the interrupted recording and later
        // score callbacks are ignored.
        paused = true;
        // Capture the status before stopRecord, because stopRecord rewrites currentStatus
        // through setStatusByResult and onResume would then restart the wrong stage.
        pauseStatus = currentStatus;
        Logger.i("TalkShowController", "onPause() pauseStatus=" + pauseStatus);
        // Statuses 0 and 1 mean the call has not been answered, so only the ringtone stops. Every
        // later stage stops the music, the recording and the stickers.
        if (pauseStatus < 2) {
            audioController.stop(CALLING);
        } else if (pauseStatus >= 2) {
            audioController.stop(BGM);
            stopRecord();
            if (view != null) {
                view.getStickerLayer().hideAll();
            }
        }
    }

    /**
     * 恢复：根据暂停时的状态重新开始对应环节
     */
    public void onResume() {
        // paused is cleared first so the restarted stage's recordings are filed again. A
        // pauseStatus of -1 means no pause was recorded, and nothing happens.
        paused = false;
        if (pauseStatus <= -1) {
            return;
        }
        Logger.i("TalkShowController", "onResume() pauseStatus=" + pauseStatus);
        audioController.play(BGM);
        // A pause at 0 to 4, even during ringing, restarts the welcome video without the call. A
        // pause at 9 during a follow-along recording restarts the current card's question. A pause
        // at 17 or later, including preview status 24, replays the goodbye video.
        if (pauseStatus <= 4) {
            playTeacherStart();
        } else if (pauseStatus < 17) {
            startAskQuestion();
        } else if (pauseStatus >= 17) {
            playTeacherEnd();
        }
        // Reset so that a second resume without a new pause does nothing.
        pauseStatus = -1;
    }

    /**
     * 获取当前的录制类型
     *
     * @return
     */
    public int getCurrentStatus() {
        // Returns recordType, not currentStatus.
        return recordType;
    }

    /**
     * 播放来电铃声并显示来电界面
     */
    public void showCalling() {
        if (audioController != null) {
            audioController.play(CALLING);
        }
        if (view != null) {
            view.getCallingView().show();
        }
    }

    /**
     * 视频播放回调，状态流转主要靠这个
     * 1.播放开场视频
     * 2.提问环节
     * 3.教学
     * 4.跟读
     * 5.正反馈
     * 6.负反馈
     * 7.老师结束视频
     */
    private TalkshowVideoController.PlaybackCallback videoListener = new TalkshowVideoController.PlaybackCallback() {
        @Override
        public void onVideoPrepared() {

        }

        @Override
        public void onVideoCompleted() {
            // Each case closes the stage that set this state and starts the next one; a state
            // without a case does nothing.
            switch (state) {
                case 1:
                    // 开场视频结束
                    stopRecord();
                    startAskQuestion();
                    break;
                case 2:
                    // 问题结束
                    stopRecord();
                    startTeaching();
                    break;
                case 3:
                    // 教学结束
                    if (needGuide && teachIndex == 0) {
                        view.setGuiderVisible(true);
                        view.getStickerLayer().playMicStickerWithCallback(1);
                        audioController.play(LEARNED, new ArmAudioPlayerController.AudioCallback() {
                            @Override
                            public void onComplete() {
                                // Runs 500 ms after the learned audio. If the view was released
                                // meanwhile, view is null and the resulting exception is caught
                                // here.
                                handler.postDelayed(() -> {
                                    try{
                                        view.setGuiderVisible(false);
                                        needGuide = false;
                                        SettingsStore.getInstance().put("isNeedGuide", false);
                                        audioController.play(RECORDING_HINT);
                                        // Index 4 neither mutes the music nor plays the hint,
                                        // which is why the hint is played just above.
                                        startRecordWithAnimation(3, "FollowWord", 4);
                                        startGuide();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }, 500);
                            }

                            @Override
                            public void onError() {

                            }
                        });
                    } else {
                        startRecord(3,
                                "FollowWord");
                        startGuide();
                    }
                    break;
                case 4:
                    // 跟读结束
                    stopRecord();
                    break;
                case 5:
                    // 正反馈结束，准备后续操作
                    finishSingleWork();
                    break;
                case 6:
                    // 负反馈结束，开始重试
                    retry();
                    break;
                case 7:
                    // 老师结束视频播放结束
                    stopRecord();
                    // The goodbye recording is filed before the preview is scheduled.
                    goPreviewVideo();
                    break;
            }
        }

        @Override
        public void onVideoError(IMediaPlayer mediaPlayer, int what, int extra) {
            // Errors are only forwarded to the view; state is unchanged and no further stage
            // starts here.
            if (view != null) {
                view.onPlayError(what, extra);
            }
        }

        @Override
        public void onVideoInfo(IMediaPlayer mediaPlayer, int code, int extra) {
            // 开场视频开始渲染后隐藏来电界面
            if (code == 3 && state == 1) {
                view.getCallingView().hide();
            }
        }
    };
}
