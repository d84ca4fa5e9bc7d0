/*
 * Plays talk-show clips in an ARMVideoView and routes player events to per-clip callbacks.
 * playVideo posts to the main thread, chooses a local cached path or the URL, and stores the
 * caller's PlaybackCallback under that same string. The IMediaPlayer listener methods look
 * callbacks up by the player's reported data source. A snapshot of the last frame is shown in
 * preImageView whenever a clip is paused for a switch or completes. It is hidden again once onInfo
 * reports what == 3. release() stops the player and nulls videoView, so runnables already posted
 * return early.
 */
package com.tencent.abcmouse.talkshow.controller;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.talkshow.store.TalkShowStore;
import com.tencent.edu.arm.player.IMediaPlayer;
import com.tencent.edu.arm.player.view.ARMVideoView;

import java.util.HashMap;
import java.util.Map;

public class TalkshowVideoController implements IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnPreparedListener {
    private ARMVideoView videoView;
    private ImageView preImageView;

    /**
     * Keyed by the exact string passed to setVideoPath, because the listeners look entries up with
     * getDataSource(); replaying the same source overwrites the earlier callback.
     */
    private Map<String, TalkshowVideoController.PlaybackCallback> pendingCallbacks;
    /**
     * Bound to the main looper so every view change runs on the UI thread whatever thread the
     * player calls back on.
     */
    private Handler mainHandler;


    public TalkshowVideoController(ARMVideoView videoView, ImageView preImageView) {
        this.videoView = videoView;
        this.preImageView  = preImageView;
        this.pendingCallbacks = new HashMap<>();
        this.mainHandler = new Handler(Looper.getMainLooper());

    }

    /**
     * Does nothing if release() has already run; otherwise the switch happens later on the main
     * thread, not before this returns.
     */
    public void playVideo(String url, TalkshowVideoController.PlaybackCallback callback) {
        Logger.info("TalkshowVideoController", "playVideo url=" + url);
        if (this.videoView != null) {

            mainHandler.post(() -> {
                // Rechecked because release() may have run between posting and running this
                // runnable.
                if (this.videoView == null) {
                    return;
                }
                // Freezing the outgoing clip's current frame in preImageView covers the view until
                // the new clip renders its first frame.
                if (this.videoView.isPlaying()) {
                    this.videoView.pause();
                    Bitmap bmp = this.videoView.snapshot();
                    if (bmp != null && this.preImageView != null) {
                        Logger.info("TalkshowVideoController", "pause set preImage ");
                        this.preImageView.setImageBitmap(bmp);
                        this.preImageView.setVisibility(View.VISIBLE);
                    }
                }

                // prefer a locally cached copy of the video when one exists
                String dataSource = TalkShowStore.getLocalCachePath(url);

                if (!TextUtils.isEmpty(dataSource)) {
                    Logger.info("TalkshowVideoController", "use localCache=" + dataSource);
                    this.videoView.setVideoPath(dataSource);
                    // Registering under dataSource rather than url keeps the key equal to what the
                    // player will report, so events from a cached file still reach the caller.
                    this.pendingCallbacks.put(dataSource, callback);
                } else {
                    videoView.setVideoPath(url);
                    this.pendingCallbacks.put(url, callback);
                }

                videoView.setAspectRatio(1);
                // Listeners are re-registered on every play, after setVideoPath and before
                // start().
                videoView.setOnCompletionListener(this);
                videoView.setOnInfoListener(this);
                videoView.setOnPreparedListener(this);
                videoView.setOnErrorListener(this);
                videoView.start();
            });
        }

    }

    /**
     * Callback delivery runs synchronously on the player's thread, while the snapshot is deferred
     * to the main thread. The entry is removed after the call, so a clip completes at most once
     * per registration.
     */
    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        if (this.videoView != null) {
            mainHandler.post(() -> {
                if (videoView == null) {
                    return;
                }
                // Leaves the final frame on screen after playback ends.
                Bitmap bmp = videoView.snapshot();
                if (bmp != null && preImageView != null) {
                    Logger.info("TalkshowVideoController", "updatePreImage()");
                    preImageView.setImageBitmap(bmp);
                    preImageView.setVisibility(View.VISIBLE);
                }
            });
        }

        String url = iMediaPlayer.getDataSource();
        if (this.pendingCallbacks.containsKey(url)) {
            this.pendingCallbacks.get(url).onVideoCompleted();
            this.pendingCallbacks.remove(url);
        }

    }

    /**
     * Like completion, an error consumes the registered callback. Returning false leaves the error
     * unhandled at this level.
     */
    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        Logger.warn("TalkshowVideoController", "onError what=" + what + " extra=" + extra);
        String url = iMediaPlayer.getDataSource();
        if (this.pendingCallbacks.containsKey(url)) {
            this.pendingCallbacks.get(url).onVideoError(iMediaPlayer,what, extra);
            this.pendingCallbacks.remove(url);
        }

        return false;
    }

    /**
     * Info and prepared events keep the callback registered, since completion or error still has
     * to follow.
     */
    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        Logger.info("TalkshowVideoController", "what=" + what + " extra=" + extra);
        // 3: first video frame rendered
        if (what == 3) {
            mainHandler.post(() -> {
                if (this.preImageView != null && this.preImageView.getVisibility() != View.GONE) {
                    Logger.info("TalkshowVideoController", "set PreImage gone");
                    this.preImageView.setVisibility(View.GONE);
                }

            });
        }
        String url = iMediaPlayer.getDataSource();
        if (this.pendingCallbacks.containsKey(url)) {
            this.pendingCallbacks.get(url).onVideoInfo(iMediaPlayer, what, extra);
        }
        return false;
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        Logger.info("TalkshowVideoController", "onPrepared()");
        String url = iMediaPlayer.getDataSource();
        if (this.pendingCallbacks.containsKey(url)) {
            this.pendingCallbacks.get(url).onVideoPrepared();
        }

    }

    /**
     * Listeners are cleared before release(true) so no further events reach this controller.
     * Calling this twice is harmless because videoView is then null.
     */
    public void release() {
        if (this.videoView != null) {
            this.videoView.stopPlayback();
            this.videoView.setOnCompletionListener(null);
            this.videoView.setOnInfoListener(null);
            this.videoView.setOnPreparedListener(null);
            this.videoView.setOnErrorListener(null);
            this.videoView.release(true);
            this.videoView = null;
        }

    }

    /**
     * One instance per playVideo call; onVideoCompleted and onVideoError each fire at most once
     * for it, while onVideoInfo can fire many times.
     */
    public interface PlaybackCallback {
        void onVideoCompleted();

        void onVideoInfo(IMediaPlayer player, int what, int extra);

        void onVideoError(IMediaPlayer player, int what, int extra);

        void onVideoPrepared();
    }
}
