/*
 * Runs the bobblehead video flow on one screen: a background task parses the frame data, builds
 * the head images and composes the audio track. When that task succeeds, startOnlinePreview starts
 * on-screen playback and an offscreen compose at the same time, from the same frames and frame
 * rate. The two sides finish independently and report through the listener callbacks, which share
 * playFinished, composeFinished and the BobbleHeadCommon upload and preview paths under lock.
 * Whichever side ends second hands the finished video and preview to notifyComposeEnd, and any
 * failure resets the shared state and closes the screen.
 */
package com.tencent.abcmouse.bobblehead.video;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.bobblehead.BobbleHeadCommon;
import com.tencent.abcmouse.bobblehead.BobbleheadDataParser;
import com.tencent.abcmouse.bobblehead.audio.AudioComposer;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.lipsanimation.LipsAnimation;
import com.tencent.abcmouse.report.ActivityReportTimer;
import com.tencent.abcmouse.util.AppUtils;
import com.tencent.abcmouse.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class VideoComposeActivity extends AppCompatActivity
        implements MediaRenderSurfaceView.PlaybackListener, MediaComposeManager.ComposeListener {
    /**
     * Set in ComposeTask.onPreExecute on the UI thread before the background work starts; every
     * output file of this screen (head images, music, result video, preview PNG) is written under
     * it.
     */
    private String cacheDir;
    BobbleheadDataParser bobbleData;
    /**
     * Sentinel results of composeInBackground; any other returned string, including an empty one,
     * is treated by onComposeResult as the composed audio path.
     */
    private final String errorResult = "error";
    private final String canceledResult = "canceled";
    private float frameRate;
    /**
     * Each flag turns true once its side has ended in any way (success, error, cancel or stopAll).
     * Both are reset to false in onResume and are read and written under lock by the callbacks.
     */
    private boolean playFinished;
    private boolean composeFinished;
    /**
     * Guards the two flags and the upload and preview paths, because playback and compose
     * callbacks may arrive on threads other than the UI thread.
     */
    private Object lock = new Object();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the report that onCreate opens with startReport.
        reportTimer.endReport(true);
    }

    /**
     * Raw AsyncTask: doInBackground only forwards to composeInBackground, and onPostExecute, which
     * runs on the UI thread, forwards to onComposeResult.
     */
    class ComposeTask extends AsyncTask {

        private String audioInputPath;
        private String bgMusicOutputPath;
        AudioComposer audioMixer = new AudioComposer();

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast holds because startComposeTask executes with an empty Void array, which
            // reaches here as that same array.
            return composeInBackground((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            onComposeResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoadingVisible(true);
            // Assigned here, on the UI thread before doInBackground, so that the background steps
            // below can build their output paths from it.
            cacheDir = BobbleHeadCommon.getBobbleHeadDir(VideoComposeActivity.this);
        }

        /**
         * Returns canceledResult, errorResult, or whatever audioMixer.compose returns.
         * Cancellation is checked twice: once before parsing and once after the frame rate is
         * settled, so a cancel arriving mid-parse skips the image and audio work.
         */
        protected String composeInBackground(Void... values) {
            String result = "";
            if (this.isCancelled()) {
                result = canceledResult;
            } else {
                Logger.debug("VideoComposeActivity", "doInBackground dataanalysis");
                bobbleData = new BobbleheadDataParser();
                // A failed parse of the cached frame data ends the task with errorResult, and
                // onComposeResult then closes the screen.
                if (!bobbleData.analyzeFile(BobbleHeadCommon.cachePath + BobbleHeadCommon.frameDataName)) {
                    Logger.error("VideoComposeActivity", "analysisData failed!!!");
                    result = errorResult;
                } else {

                    String videoPath = BobbleHeadCommon.cachePath + BobbleHeadCommon.sourceVideoName;
                    float fps = bobbleData.getUnitsPerSecond();
                    // A unit rate of 0 means the frame data gave none, so the video's own metadata
                    // is tried. If that metadata is null, fps stays 0 and the parser is not
                    // updated.
                    if (fps == 0) {
                        MediaMetadataUtils.VideoMetadata videoMetadata = MediaMetadataUtils.getMetadata(videoPath);
                        if (videoMetadata != null) {
                            fps = videoMetadata.fps;
                            bobbleData.setUnitsPerSecond(fps);
                        }
                    }
                    // frameRate is passed to playback and offscreen compose, and
                    // used to pick the preview frame. It stays 0 if neither the frame data nor the
                    // video metadata provide one.
                    frameRate = fps;
                    if (this.isCancelled()) {
                        result = canceledResult;
                    } else {
                        Logger.debug("VideoComposeActivity", "doInBackground createTargetBigHead");
                        String capPath = BobbleHeadCommon.cachePath + BobbleHeadCommon.capImageName;
                        BobbleHeadCommon.bigHeadImagePath = cacheDir + "bobble_head.png";
                        BobbleHeadCommon.bigMouthHeadImagePath = cacheDir + "bobble_head_mouth.png";
                        // Per-word head images are built only with the optimized flag and at least
                        // 6 cached entries. Each output path is stored in composeResultMap under the
                        // same word key.
                        if (BobbleHeadCommon.useOptimizedWav && BobbleHeadCommon.avatarMouthPathMap != null && BobbleHeadCommon.avatarMouthPathMap.size() >= 6) {
                            Logger.debug("VideoComposeActivity", "mix 6 picture");
                            for (String word : BobbleHeadCommon.avatarMouthPathMap.keySet()) {
                                String wordHeadPic = BobbleHeadCommon.avatarMouthPathMap.get(word);
                                String mixPath = cacheDir + word + "_u_head.png";
                                // The boolean result is not checked for these per-word images, so
                                // a word's path is put in composeResultMap whether or not the file
                                // was created.
                                BobbleHeadCommon.createTargetBigHead(wordHeadPic, capPath, mixPath, 168, 178, 1.1);
                                BobbleHeadCommon.composeResultMap.put(word, mixPath);
                            }
                        }

                        // Both the plain head and the mouth head must be built. With short-circuit
                        // &&, the mouth head is not attempted if the first call fails, and either
                        // failure yields errorResult.
                        if (BobbleHeadCommon.createTargetBigHead(BobbleHeadCommon.userHeadPath, capPath, BobbleHeadCommon.bigHeadImagePath, 168, 178)
                                && BobbleHeadCommon.createTargetBigHead(BobbleHeadCommon.userMouthHeadPath, capPath, BobbleHeadCommon.bigMouthHeadImagePath, 168, 178)) {
                            Logger.debug("VideoComposeActivity", "doInBackground composeaudio");
                            audioInputPath = BobbleHeadCommon.cachePath + BobbleHeadCommon.bgMusicName;
                            bgMusicOutputPath = cacheDir + "bobble_bg_music.mp4";
                            try {
                                // The mixer's return value becomes the task result unchanged; any
                                // exception it throws is turned into errorResult.
                                result = audioMixer.compose(16000, 2, 1, audioInputPath, bgMusicOutputPath, bobbleData, BobbleHeadCommon.wordsAndAudioPathMap);
                                Logger.debug("VideoComposeActivity", "doInBackground end");

                            } catch (Exception e) {
                                e.printStackTrace();
                                result = errorResult;
                            }
                        } else {
                            Logger.error("VideoComposeActivity", "create big head failed!!!");
                            result = errorResult;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Branch order matters: cancellation is checked first, so a task cancelled after its
         * background work returned never starts the preview. composeTask is cleared at the end of
         * every branch.
         */
        protected void onComposeResult(String music) {
            super.onPostExecute(music);
            setLoadingVisible(false);
            if (isCancelled() || canceledResult.equals(music)) {
                Logger.error("VideoComposeActivity", "canceled !!!");
            } else if (errorResult.equals(music)) {
                Logger.error("VideoComposeActivity", "相关数据准备失败");
                // Sends the reset notification and clears the paths before closing the screen.
                resetComposeState();
                finish();
            } else {
                // An empty audio path only shows a toast; the preview and offscreen compose still
                // start, and composedAudioPath is stored empty.
                if (TextUtils.isEmpty(music)) {
                    Toast.makeText(VideoComposeActivity.this, "声音合成异常", Toast.LENGTH_SHORT).show();
                    Logger.error("VideoComposeActivity", "音频合成失败");
                }
                BobbleHeadCommon.composedAudioPath = music;
                startOnlinePreview();
            }
            // Cleared so that a later startComposeTask or stopAll does not try to cancel a task
            // that has already delivered its result.
            composeTask = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Logger.error("VideoComposeActivity", "onCancelled");
        }
    }

    ImageView closeButton;
    private ProgressBar progressBar;
    private MediaRenderSurfaceView surfaceView;
    private ComposeTask composeTask;
    private RelativeLayout loadingLayout;
    private AnimationDrawable loadingAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bobblehead_activity_video_compose);

        loadingLayout = findViewById(R.id.loading_layout);
        ImageView imageViewAnimation = findViewById(R.id.loading_view);
        loadingAnimation = (AnimationDrawable) imageViewAnimation.getDrawable();

        surfaceView = findViewById(R.id.media_surfaceview);
        progressBar = findViewById(R.id.progress_bar);
        closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button makes repeated taps during finish() do nothing;
                // exitWithReport then clears the paths and sends the exit notification.
                closeButton.setEnabled(false);
                finish();
                Logger.info("VideoComposeActivity", "click close");
                exitWithReport();
            }
        });
        // Created once per activity instance; startOnlinePreview starts it and stopAll stops it.
        mediaComposeManager = new MediaComposeManager();
        reportTimer.startReport(true, "bobble_head", BobbleHeadCommon.scene + "", BobbleHeadCommon.cid + "");

        // Lip animation setup runs only with the optimized flag set and a sphinx folder present in
        // the external cache; otherwise the screen continues without it and only logs.
        if (BobbleHeadCommon.useOptimizedWav) {
            File sphinxDir = new File(getExternalCacheDir(), "sphinx");
            if (sphinxDir.exists()) {
                LipsAnimation.init(sphinxDir.getPath());
                LipsAnimation.setLogger((tag, msg) -> Logger.debug("VideoComposeActivity" + tag, msg));
            } else {
                Logger.error("VideoComposeActivity", "the sphinx not exist,use the origin process");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Logger.debug("VideoComposeActivity", "onResume");
        // Both flags are cleared on every resume because onPause's stopAll sets them to true.
        // Without the reset, callbacks from the new run would return early.
        playFinished = false;
        composeFinished = false;
        // Each resume restarts the whole pipeline from the background task; nothing from a paused
        // run is reused.
        startComposeTask();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing them keeps a pending timeout from closing the screen after it is paused.
        handler.removeMessages(MSG_FINISH);
        handler.removeMessages(MSG_SHOW_LOADING);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Logger.debug("VideoComposeActivity", "onPause");
        // Cancels the task, stops the offscreen compose and hides the playback surface; see
        // stopAll.
        stopAll();

    }

    private ActivityReportTimer reportTimer = new ActivityReportTimer();

    //异步任务
    private void startComposeTask() {
        // Any earlier task still running is cancelled before a new one replaces it, so only one
        // task delivers results.
        if (composeTask != null && !composeTask.isCancelled()) {
            composeTask.cancel(true);
        }
        composeTask = new ComposeTask();
        // Empty parameter array; the task reads all of its inputs from BobbleHeadCommon.
        Void[] params = new Void[0];
        composeTask.execute(params);
    }

    /**
     * Runs on the UI thread from onComposeResult. The same video, metadata, head images, per-word
     * map, frames and frameRate are given both to the surface view for playback and to
     * mediaComposeManager for the offscreen file, so the preview and the saved video match.
     */
    private void startOnlinePreview() {
        Logger.debug("VideoComposeActivity", "startOnlinePreview");
        String videoPath = BobbleHeadCommon.cachePath + BobbleHeadCommon.sourceVideoName;
        HashMap<String, String> data = new HashMap<>();
        //Cocos数字3代表进入预览阶段
        data.put("type", "3");
        BobbleHeadCommon.notifyCocos(data);
        // Stale paths from an earlier run are cleared first, because onCompleted treats a non-null
        // uploadVideoPath as a finished compose.
        BobbleHeadCommon.uploadVideoPath = null;
        BobbleHeadCommon.lastImagePath = null;
        // The bar's maximum is the frame count, so the frame index passed to onFrameRendered maps
        // directly onto progress.
        progressBar.setMax(bobbleData.getFrameCount());
        surfaceView.setVisibility(View.VISIBLE);
        MediaMetadataUtils.VideoMetadata videoMetadata =
                MediaMetadataUtils.getMetadata(videoPath);

        surfaceView.setMediaData(videoPath, videoMetadata, BobbleHeadCommon.composedAudioPath,
                BobbleHeadCommon.bigHeadImagePath, BobbleHeadCommon.bigMouthHeadImagePath, BobbleHeadCommon.composeResultMap,
                bobbleData.getFrames(), frameRate);

        surfaceView.startPlay(this);

        // Target of the offscreen compose; onComposeFinish receives a result path, adds the audio,
        // and writes the final bobblehead.mp4.
        String videoResultPath = cacheDir + "bobblehead_result.mp4";

        mediaComposeManager.start(VideoComposeActivity.this, videoPath, videoMetadata, videoResultPath, BobbleHeadCommon.bigHeadImagePath, BobbleHeadCommon.bigMouthHeadImagePath, BobbleHeadCommon.composeResultMap, bobbleData.getFrames(), frameRate, this);
    }

    /**
     * The no-argument Handler binds to the thread that creates the activity, so both messages are
     * handled on the UI thread. MSG_FINISH is the timeout that onCompleted posts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FINISH:
                    Logger.info("VideoComposeActivity", "handle message MSG_FINISH");
                    finish();
                    resetComposeState();
                    break;
                case MSG_SHOW_LOADING:
                    setLoadingVisible(true);
                    break;
                default:
            }
        }
    };

    //底层合成回调
    @Override
    public void onComposeStart() {
        Logger.debug("VideoComposeActivity", "onComposeOffScreenStart");
    }

    @Override
    public void onComposeFinish(String hideResultPath) {
        Logger.debug("VideoComposeActivity", "onComposeOffScreenEnd");
        String resultPath = cacheDir + "bobblehead.mp4";
        handler.removeMessages(MSG_FINISH);
        handler.removeMessages(MSG_SHOW_LOADING);
        //添加声音
        if (mergeMediaTracks(hideResultPath, BobbleHeadCommon.composedAudioPath, resultPath)) {
            // The intermediate file is removed once the merged copy exists.
            FileUtils.delete(hideResultPath);
            synchronized (lock) {
                // composeFinished is already true if stopAll or an error has ended this run, so
                // the result is dropped rather than published.
                if (composeFinished) {
                    return;
                }
                composeFinished = true;
                BobbleHeadCommon.uploadVideoPath = resultPath;
                // A timestamp in the file name gives each run its own preview file.
                BobbleHeadCommon.lastImagePath = cacheDir + System.currentTimeMillis() + "-preveiw.png";
                savePreviewPng(BobbleHeadCommon.lastImagePath);
                // If playback has already ended, this callback is the second to finish and sends
                // the result; otherwise onCompleted sends it when playback ends.
                if (playFinished) {
                    notifyComposeEnd();
                }
            }
        } else if (FileUtils.isPathValid(hideResultPath)) {
            Logger.error("VideoComposeActivity", "onComposeOffScreenEnd use oldvideo");
            // Falls back to publishing the video without the merged audio.
            FileUtils.reNameFile(hideResultPath, resultPath);
            synchronized (lock) {
                if (composeFinished) {
                    return;
                }
                composeFinished = true;
                BobbleHeadCommon.uploadVideoPath = resultPath;
                BobbleHeadCommon.lastImagePath = cacheDir + System.currentTimeMillis() + "-preveiw.png";
                savePreviewPng(BobbleHeadCommon.lastImagePath);
                if (playFinished) {
                    notifyComposeEnd();
                }
            }
        } else {
            Logger.error("VideoComposeActivity", "onComposeOffScreenEnd can not get final video");
            onComposeError();
        }
    }


    @Override
    public void onComposeError() {
        Logger.debug("VideoComposeActivity", "onComposeOffScreenError");
        handler.removeMessages(MSG_FINISH);
        handler.removeMessages(MSG_SHOW_LOADING);
        synchronized (lock) {
            if (!composeFinished) {
                BobbleHeadCommon.uploadVideoPath = null;
                BobbleHeadCommon.lastImagePath = null;
                // The toast is posted to the UI thread because this callback may arrive on another
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(VideoComposeActivity.this, "合成失败，请重新合成", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
                resetComposeState();
                finish();
            }
            composeFinished = true;
        }
    }

    @Override
    public void onPlayStart() {
        Logger.debug("VideoComposeActivity", "onPlayStart");
    }

    @Override
    public void onFrameRendered(int frameIndex) {
        // Frame callbacks are posted to the UI thread before touching the progress bar.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(frameIndex);
            }
        });
    }

    //底层播放回调
    @Override
    public void onCompleted() {
        Logger.debug("VideoComposeActivity", "onPlayFinished " + composeFinished);
        synchronized (lock) {
            // uploadVideoPath is set only by a successful onComposeFinish, so a non-null value here
            // means the final video is ready. composeFinished without a value means compose ended
            // in error.
            if (BobbleHeadCommon.uploadVideoPath != null) {
                notifyComposeEnd();
            } else if (composeFinished) {
                resetComposeState();
                finish();
            } else {
                // Compose is still running: the loading view is shown, and MSG_FINISH is posted
                // MIN_WAITTING later so the screen closes if compose never reports.
                // onComposeFinish and onComposeError remove this pending message.
                handler.removeMessages(MSG_SHOW_LOADING);
                handler.sendEmptyMessage(MSG_SHOW_LOADING);
                handler.sendEmptyMessageDelayed(MSG_FINISH, MIN_WAITTING);
            }
            // Set after the branch but still inside the lock, so onComposeFinish sees it as soon
            // as it gets the lock and sends the result itself.
            playFinished = true;
        }


    }

    @Override
    public void onDecodeError() {
        Logger.debug("VideoComposeActivity", "onPlayError");
        synchronized (lock) {
            if (!playFinished) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(VideoComposeActivity.this, "合成失败，请重新合成", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
                BobbleHeadCommon.uploadVideoPath = null;
                BobbleHeadCommon.lastImagePath = null;
                resetComposeState();
                finish();
            }
            playFinished = true;
        }
    }

    @Override
    public void onPlayCancel() {
        Logger.debug("VideoComposeActivity", "onPlayCancel");
        synchronized (lock) {
            if (!playFinished) {
                BobbleHeadCommon.uploadVideoPath = null;
                BobbleHeadCommon.lastImagePath = null;
                resetComposeState();
                finish();
            }
            playFinished = true;
        }
    }

    /**
     * Marks both sides as finished under the lock, so late callbacks return early: onComposeFinish
     * drops its result, and the error and cancel handlers skip their work. The compose manager is
     * stopped only if compose had not already ended.
     */
    private void stopAll() {
        synchronized (lock) {
            Logger.debug("VideoComposeActivity", "stopAll");
            if (composeTask != null && !composeTask.isCancelled()) {
                composeTask.cancel(true);
            }

            if (!composeFinished) {
                mediaComposeManager.stop();
            }
            playFinished = true;
            composeFinished = true;
            surfaceView.setVisibility(View.GONE);

        }
    }

    /**
     * Sends type 5 through notifyCocos and clears the upload and preview paths; the pending
     * messages are removed first so a queued timeout cannot close the screen again.
     */
    private void resetComposeState() {
        handler.removeMessages(MSG_FINISH);
        handler.removeMessages(MSG_SHOW_LOADING);
        HashMap<String, String> data = new HashMap<>();
        data.put("type", "5");
        BobbleHeadCommon.notifyCocos(data);
        synchronized (lock) {
            BobbleHeadCommon.uploadVideoPath = null;
            BobbleHeadCommon.lastImagePath = null;
        }

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity; the button is then disabled and the exit
        // notification sent, as for the close button.
        super.onBackPressed();
        closeButton.setEnabled(false);
        Logger.info("VideoComposeActivity", "click back btn");
        exitWithReport();
    }

    private void exitWithReport() {
        handler.removeMessages(MSG_FINISH);
        handler.removeMessages(MSG_SHOW_LOADING);
        HashMap<String, String> data = new HashMap<>();
        //cocos数字8代表用户退出
        data.put("type", "8");
        BobbleHeadCommon.notifyCocos(data);
        synchronized (lock) {
            BobbleHeadCommon.uploadVideoPath = null;
            BobbleHeadCommon.lastImagePath = null;
        }
    }

    /**
     * 1000 * 60 = 60,000 ms, the time playback waits for compose before the screen closes.
     */
    private final static int MIN_WAITTING = 1000 * 60;//1分钟
    private final static int MSG_FINISH = 1;
    private final static int MSG_SHOW_LOADING = 2;
    private MediaComposeManager mediaComposeManager;

    /**
     * Grabs one frame of the published video at a position derived from frameRate and writes it to
     * previewPngPath as PNG. Returns the file, or null if no frame could be read or writing
     * failed.
     */
    private File savePreviewPng(String previewPngPath) {
        long position = 10000000;
        if (frameRate > 0) {
            // The seek position is in microseconds and scales inversely with the frame rate. At 25
            // fps, 500 * 100000 / 25 = 2,000,000 µs (2 s); at 30 fps it is about 1,666,666 µs.
            // When frameRate is 0 (no fps found), it falls back to 10,000,000 µs.
            position = (long) (500 * 100000 / frameRate);
        }
        Bitmap bitmap = BobbleHeadCommon.getVideoFrame(BobbleHeadCommon.uploadVideoPath, position);
        if (bitmap != null) {
            File postFile = new File(previewPngPath);
            // An existing file at the path is removed first so that createNewFile starts from an
            // empty file.
            if (postFile.exists()) {
                postFile.delete();
            }

            FileOutputStream outStream = null;
            try {
                postFile.createNewFile();
                outStream = new FileOutputStream(postFile);
                // PNG is lossless, so Android's compress ignores the quality value of 90.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                outStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.error("VideoComposeActivity", "save preview png failed " + e.toString());
                // A partially written file is deleted on IO failure, so a failed save leaves no
                // file behind.
                postFile.delete();
                return null;
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return postFile;
        } else {
            return null;
        }

    }

    /**
     * 音频视频合成
     */
    private boolean mergeMediaTracks(String videoPath, String audioPath, String mergePath) {
        boolean isSuccess = false;
        // Both inputs must pass FileUtils.isPathValid before any media object is created;
        // otherwise false is returned at once.
        if (!FileUtils.isPathValid(videoPath) || !FileUtils.isPathValid(audioPath)) {
            Logger.info("VideoComposeActivity", "genVideoUsingMuxerHardware invalid " + " videoPath:" + videoPath + " audioPath:" + audioPath);
            return false;
        }
        int videoTrackIndex = -1;
        int audioTrackIndex = -1;
        String mime = "";
        MediaExtractor videoExtractor = null;
        MediaExtractor audioExtractor = null;
        MediaMuxer mediaMuxer = null;
        try {
            // MediaMuxer exists only from API 18 (JELLY_BEAN_MR2), so older devices return false
            // here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Logger.info("VideoComposeActivity", "onVideoMergeError(ERROR_UNSATIFIED_SDK_INT)");
                return isSuccess;
            }
            Logger.info("VideoComposeActivity", "genVideoUsingMuxerHardware start!" + " videoPath:" + videoPath + " audioPath:" + audioPath);
            int videoInputBufferSize = 0;
            int audioInputBufferSize = 0;
            videoExtractor = new MediaExtractor();
            File videofile = new File(videoPath);
            File audiofile = new File(audioPath);
            if (!videofile.exists() || !audiofile.exists()) {
                Logger.warn("VideoComposeActivity", "videofile or audiofile is not exist");
                return isSuccess;
            }
            // A null return means the output file could not be created, and the merge stops with
            // false.
            File outputFile = FileUtils.createNewFile(mergePath);
            if (outputFile == null) {
                Logger.info("VideoComposeActivity", "genVideoUsingMuxerHardware invalid " + " can not create file " + mergePath);
                return isSuccess;
            }

            FileInputStream videoFis = null;
            try {
                videoFis = new FileInputStream(videofile);
                videoExtractor.setDataSource(videoFis.getFD());
            } catch (Exception e) {
                Logger.warn("VideoComposeActivity", "MediaExtractor setDataSourceFD error", e);
                return isSuccess;
            } finally {
                if (videoFis != null) {
                    try {
                        videoFis.close();
                    } catch (Exception e) {
                        Logger.warn("VideoComposeActivity", "close FileInputStream error", e);
                    }
                }
            }

            MediaFormat videoFormat = null;
            int videoTrackCount = videoExtractor.getTrackCount();
            // Picks the first track whose MIME type begins with "video/" and keeps its maximum
            // sample size; a value of 0 or less is stored as 0.
            for (int i = 0; i < videoTrackCount; ++i) {
                videoFormat = videoExtractor.getTrackFormat(i);
                mime = videoFormat.getString(MediaFormat.KEY_MIME);
                if (!TextUtils.isEmpty(mime) && mime.startsWith("video/")) {
                    videoTrackIndex = i;
                    if (videoFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        videoInputBufferSize = videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                        if (videoInputBufferSize <= 0) {
                            videoInputBufferSize = 0;
                        }
                    }
                    Logger.info("VideoComposeActivity", "video format:" + videoFormat.toString());
                    break;
                }
            }

            audioExtractor = new MediaExtractor();
            FileInputStream audioFis = null;
            try {
                audioFis = new FileInputStream(audiofile);
                audioExtractor.setDataSource(audioFis.getFD());
            } catch (Exception e) {
                Logger.warn("VideoComposeActivity", "MediaExtractor setDataSourceFD error", e);
                return isSuccess;
            } finally {
                if (audioFis != null) {
                    try {
                        audioFis.close();
                    } catch (Exception e) {
                        Logger.warn("VideoComposeActivity", "close FileInputStream error", e);
                    }
                }
            }

            MediaFormat audioFormat = null;
            int audioTrackCount = audioExtractor.getTrackCount();
            // Picks the first "audio/" track. Because one buffer is shared by both read loops, its
            // size is raised to at least the video's: for example, video 200,000 and audio 8,192
            // give 200,000.
            for (int i = 0; i < audioTrackCount; ++i) {
                audioFormat = audioExtractor.getTrackFormat(i);
                mime = audioFormat.getString(MediaFormat.KEY_MIME);
                if (!TextUtils.isEmpty(mime) && mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    if (audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        audioInputBufferSize = audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                        if (audioInputBufferSize <= videoInputBufferSize) {
                            audioInputBufferSize = videoInputBufferSize;
                        }
                    } else {
                        audioInputBufferSize = videoInputBufferSize;
                    }
                    Logger.info("VideoComposeActivity", "audio format:" + audioFormat.toString());
                    break;
                }
            }

            // Without both a video and an audio track there is nothing to mux. The logged mime is
            // whatever was read last.
            if ((videoTrackIndex == -1) || (audioTrackIndex == -1)) {
                Logger.error("VideoComposeActivity", "videoTrackIndex " + videoTrackIndex + " audioTrackIndex = " + audioTrackIndex + " " + mime);
                return isSuccess;
            }

            videoExtractor.selectTrack(videoTrackIndex);
            audioExtractor.selectTrack(audioTrackIndex);

            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            videoBufferInfo.presentationTimeUs = 0;

            MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();

            mediaMuxer = new MediaMuxer(mergePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Tracks are added before start(), as MediaMuxer requires; the indexes it returns are
            // the ones used for writing.
            int writeVideoTrackIndex = mediaMuxer.addTrack(videoFormat);
            int writeAudioTrackIndex = mediaMuxer.addTrack(audioFormat);
            mediaMuxer.start();

            // If neither format gave a sample size, the buffer falls back to 1 * 1024 * 1024 =
            // 1,048,576 bytes.
            if (audioInputBufferSize <= 0) {
                audioInputBufferSize = 1 * 1024 * 1024;
            }
            ByteBuffer byteBuffer = ByteBuffer.allocate(audioInputBufferSize);
            while (true) {
                // A negative size means the selected track has no more samples, which ends the
                // loop.
                int readVideoSampleSize = videoExtractor.readSampleData(byteBuffer, 0);
                if (readVideoSampleSize < 0) {
                    break;
                }
                videoBufferInfo.size = readVideoSampleSize;
                videoBufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                videoBufferInfo.offset = 0;
                videoBufferInfo.flags = videoExtractor.getSampleFlags();
                mediaMuxer.writeSampleData(writeVideoTrackIndex, byteBuffer, videoBufferInfo);
                videoExtractor.advance();
            }

            while (true) {
                int readAudioSampleSize = audioExtractor.readSampleData(byteBuffer, 0);
                if (readAudioSampleSize < 0) {
                    break;
                }

                audioBufferInfo.size = readAudioSampleSize;
                audioBufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                audioBufferInfo.offset = 0;
                mediaMuxer.writeSampleData(writeAudioTrackIndex, byteBuffer, audioBufferInfo);
                audioExtractor.advance();
            }

            mediaMuxer.stop();
            isSuccess = true;
            Logger.info("VideoComposeActivity", "onVideoMergeComplete");
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error("VideoComposeActivity", "genVideoUsingMuxerHardware failed!" + e.toString());
        } finally {
            // The muxer and both extractors are released on every exit from the try block,
            // including the early returns.
            if (mediaMuxer != null) {
                try {
                    mediaMuxer.release();
                } catch (Exception e) {
                    Logger.warn("VideoComposeActivity", "release MediaMuxer error", e);
                }
            }
            if (videoExtractor != null) {
                videoExtractor.release();
            }
            if (audioExtractor != null) {
                audioExtractor.release();
            }
        }
        return isSuccess;
    }

    /**
     * Called from onPreExecute, onComposeResult and the handler, all on the UI thread; the layout
     * and its frame animation are shown and hidden together.
     */
    private void setLoadingVisible(boolean visible) {
        if (visible) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingAnimation.start();
        } else {
            loadingAnimation.stop();
            loadingLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Call this only after uploadVideoPath and lastImagePath are set. It starts the upload, keeps
     * the thread in BobbleHeadCommon.uploadThread, sends type 4 with both paths, and closes the
     * screen.
     */
    private void notifyComposeEnd() {
        VideoUploadThread videoUploadThread = new VideoUploadThread(BobbleHeadCommon.lastImagePath, BobbleHeadCommon.uploadVideoPath);
        videoUploadThread.start();
        // Keeps the thread in BobbleHeadCommon.uploadThread so that code outside this screen can
        // reach it after finish().
        BobbleHeadCommon.uploadThread = videoUploadThread;
        HashMap<String, String> data = new HashMap<>();
        data.put("type", "4");
        data.put("videopath", BobbleHeadCommon.uploadVideoPath);
        data.put("previewpath", BobbleHeadCommon.lastImagePath);
        BobbleHeadCommon.notifyCocos(data);
        Logger.debug("VideoComposeActivity", "notifyEnd");

        finish();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Hides the system bars each time the window regains focus.
            AppUtils.hideSystemUI(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

}
