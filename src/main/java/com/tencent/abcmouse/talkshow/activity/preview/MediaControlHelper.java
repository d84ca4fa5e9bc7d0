/*
 * Sets the player view's size once, gives it a local-file play cache and listens for prepare and
 * completion. load sets the path and starts playback, and onCompletion rewinds and starts again,
 * so the video loops. release stops playback, detaches the listeners and drops the view.
 */
package com.tencent.abcmouse.talkshow.activity.preview;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.abcmouse.log.Logger;
import com.tencent.edu.arm.player.IMediaPlayer;
import com.tencent.edu.arm.player.proxy.LocalFilePlayCache;
import com.tencent.edu.arm.player.view.ARMVideoView;

/**
 * Plays the preview's video in its player view (an ARMVideoView), sized to the largest 16:9 box
 * on the screen, over and over until released.
 */
public class MediaControlHelper implements IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener {
    /**
     * null after release, which turns every other method into a no-op.
     */
    private ARMVideoView videoView;

    /**
     * playerView must be an ARMVideoView, or the cast throws ClassCastException.
     */
    public MediaControlHelper(View playerView, Point screenSize) {
        videoView = (ARMVideoView) playerView;
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        // With no layout params or no positive screen size, the view keeps its size.
        if (params != null && screenSize != null && screenSize.x > 0 && screenSize.y > 0) {
            // For a 2400x1080 screen, width is min(2400, 1920) = 1920 and height is 1080. For a
            // 1080x1920 screen, width is 1080 and height is 1080*9/16 = 607 after integer
            // division.
            params.width = Math.min(screenSize.x, screenSize.y * 16 / 9);
            params.height = params.width * 9 / 16;
            videoView.setLayoutParams(params);
        }
        videoView.setPlayProxy(new LocalFilePlayCache());
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
    }

    public void load(String url) {
        Logger.info("MediaControlHelper", "load " + url);
        // Playback starts right after the path is set, without waiting for onPrepared.
        if (videoView != null) {
            videoView.setVideoPath(url);
            videoView.start();
        }
    }

    public boolean isPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    public void pause() {
        if (videoView != null) {
            videoView.pause();
        }
    }

    public void resume() {
        if (videoView != null) {
            videoView.start();
        }
    }

    public void release() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.setOnPreparedListener(null);
            videoView.setOnCompletionListener(null);
            videoView.release(true);
            // Clearing the field makes a second release do nothing.
            videoView = null;
        }
    }

    @Override
    public void onPrepared(IMediaPlayer player) {
        Logger.info("MediaControlHelper", "prepared " + player.getDataSource());
    }

    @Override
    public void onCompletion(IMediaPlayer player) {
        // Rewinding and restarting on each completion is what makes the video loop.
        if (videoView != null) {
            videoView.seekTo(0);
            videoView.start();
        }
    }
}
