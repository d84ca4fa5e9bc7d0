/*
 * Plays one video at a time in a centred TextureView and builds a new ARMPlayer for every URI. The
 * Surface and the player can appear in either order, because whichever comes second attaches the
 * Surface to the other. Two flags drive playback: mTargetPlaying is what the caller asked for and
 * mPrepared is what the player allows. The prepared listener starts playback once both hold. The
 * user's listeners are read from their fields as each event arrives, after the view has updated
 * its own state, so they may be set before or after opening a video.
 */
package com.tencent.edu.arm.player.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.tencent.edu.arm.player.ARMPlayer;
import com.tencent.edu.arm.player.IMediaPlayer;
import com.tencent.edu.arm.player.config.ARMConfig;
import com.tencent.edu.arm.player.log.ARMLog;
import com.tencent.edu.arm.player.proxy.IPlayCache;
import com.tencent.edu.arm.player.proxy.LocalFilePlayCache;

import java.io.IOException;
import java.util.Map;

/**
 * A View that plays one video, as Android's VideoView does: setVideoPath or setVideoURI opens an
 * ARMPlayer that draws on a TextureView inside this layout, and start() plays it once prepared.
 * The listeners set here hear the player's events on the main thread.
 */
public class ARMVideoView extends FrameLayout {
    private static final String TAG = "ARMVideoView";

    private final TextureView mTextureView;
    private Surface mSurface;
    /**
     * Null before the first setVideoURI and after release; every public call checks it.
     */
    private ARMPlayer mPlayer;
    private ARMConfig mConfig;
    private IPlayCache mPlayProxy;
    /**
     * Set by the prepared listener and cleared by release; start() reaches the player only while
     * it is true.
     */
    private boolean mPrepared;
    /**
     * Set by start(). Cleared by pause, completion, errors and release(true), but kept by
     * release(false).
     */
    private boolean mTargetPlaying;
    /**
     * Kept so that each new player made in setVideoURI gets the last speed set.
     */
    private float mSpeed = 1f;
    /** 0 fits the video inside the view, 1 fills the view with it. */
    private int mAspectRatio;
    private int mVideoWidth;
    private int mVideoHeight;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private IMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private IMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    public ARMVideoView(Context context) {
        this(context, null);
    }

    public ARMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // Attaches to a player that already exists; otherwise setVideoURI attaches
                // mSurface when it builds the player.
                mSurface = new Surface(texture);
                if (mPlayer != null) {
                    mPlayer.setSurface(mSurface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // The player is detached before the Surface is released. Returning true lets the
                // TextureView release its SurfaceTexture.
                if (mPlayer != null) {
                    mPlayer.setSurface(null);
                }
                mSurface.release();
                mSurface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /** Players keep what they play in the play cache from now on. */
    public static void enablePlayCache() {
        // Process-wide: LocalFilePlayCache.getCacheFile returns null until this runs, for every
        // view whose proxy is a LocalFilePlayCache.
        LocalFilePlayCache.enable();
    }

    public static void setPlayCachePath(String path) {
        LocalFilePlayCache.setCachePath(path);
    }

    /**
     * Read only in setVideoURI, like mPlayProxy, so it must be set before a video is opened to
     * apply to it.
     */
    public void setConfig(ARMConfig config) {
        mConfig = config;
    }

    public void setPlayProxy(IPlayCache playProxy) {
        mPlayProxy = playProxy;
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path), null);
    }

    public void setVideoURI(Uri uri, Map<String, String> headers) {
        // false keeps mTargetPlaying, so a start() asked for earlier still plays the new video
        // once it is prepared.
        release(false);
        mPlayer = new ARMPlayer(Looper.getMainLooper());
        // Sets start-on-prepared to 0; starting is left to the prepared listener below, which acts
        // on mTargetPlaying.
        mPlayer.setOption(4, "start-on-prepared", 0);
        if (mConfig != null) {
            // Without a config, dns_cache_clear is not set at all.
            mPlayer.setOption(1, "dns_cache_clear", mConfig.dnsCacheClear() ? 1 : 0);
        }
        mPlayer.setPlayProxy(mPlayProxy);
        mPlayer.setOnPreparedListener(mp -> {
            // mPrepared is set before the user's listener runs, so a start() called from that
            // listener reaches the player at once.
            mPrepared = true;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            if (mTargetPlaying) {
                start();
            }
        });
        mPlayer.setOnCompletionListener(mp -> {
            // Clearing the request keeps a later preparation from starting playback by itself.
            mTargetPlaying = false;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        });
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            mTargetPlaying = false;
            // With no user listener the error counts as unhandled.
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        });
        mPlayer.setOnInfoListener((mp, what, extra) -> mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra));
        mPlayer.setOnBufferingUpdateListener((mp, percent) -> {
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
            }
        });
        mPlayer.setOnSeekCompleteListener(mp -> {
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete(mp);
            }
        });
        mPlayer.setOnVideoSizeChangedListener((mp, width, height, sarNum, sarDen) -> {
            mVideoWidth = width;
            mVideoHeight = height;
            fitVideo();
            if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(mp, width, height, sarNum, sarDen);
            }
        });
        if (mSurface != null) {
            mPlayer.setSurface(mSurface);
        }
        mPlayer.setScreenOnWhilePlaying(true);
        mPlayer.setSpeed(mSpeed);
        try {
            mPlayer.setDataSource(getContext(), uri, headers);
            mPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // The exception is the last argument, so ARMLog fills %s with uri and logs the stack
            // trace too.
            ARMLog.e(TAG, "can't open %s", uri, e);
            mTargetPlaying = false;
            if (mOnErrorListener != null) {
                // The failed player stays in mPlayer unprepared, so a later start() only records
                // the request.
                mOnErrorListener.onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    public void start() {
        mTargetPlaying = true;
        if (mPlayer != null && mPrepared) {
            mPlayer.start();
        }
    }

    public void pause() {
        // Also stops a pending preparation from starting playback.
        mTargetPlaying = false;
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    public void seekTo(int msec) {
        if (mPlayer != null) {
            mPlayer.seekTo(msec);
        }
    }

    public void stopPlayback() {
        release(true);
    }

    /** Ends the player; with clearTargetState, a start() asked for before is dropped too. */
    public void release(boolean clearTargetState) {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // Cleared even when no player existed, so start() waits for the next preparation.
        mPrepared = false;
        if (clearTargetState) {
            mTargetPlaying = false;
        }
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    public boolean isPlayLocalFile() {
        return mPlayer != null && mPlayer.isPlayLocalFile();
    }

    public int getCurrentPosition() {
        return mPlayer != null ? (int) mPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mPlayer != null ? (int) mPlayer.getDuration() : 0;
    }

    /** The decoded video's width, 0 while none is known. */
    public int getVideoWidth() {
        return mPlayer != null ? mPlayer.getVideoWidth() : 0;
    }

    /** The decoded video's height, 0 while none is known. */
    public int getVideoHeight() {
        return mPlayer != null ? mPlayer.getVideoHeight() : 0;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
        if (mPlayer != null) {
            mPlayer.setSpeed(speed);
        }
    }

    public void setAspectRatio(int aspectRatio) {
        mAspectRatio = aspectRatio;
        fitVideo();
    }

    /** The frame shown now, or null while nothing is drawn. */
    public Bitmap snapshot() {
        return mTextureView.getBitmap();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so that the texture's new layout params are set after the current size change has
        // been handled.
        post(this::fitVideo);
    }

    /** Sizes the texture to the video's shape, centred: inside the view, or filling it. */
    private void fitVideo() {
        // Nothing to fit until both the video size and the view size are known.
        if (mVideoWidth == 0 || mVideoHeight == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scaleX = getWidth() / (float) mVideoWidth;
        float scaleY = getHeight() / (float) mVideoHeight;
        // Example: a 1080x1920 view and a 1920x1080 video give scaleX 0.5625 and scaleY about
        // 1.778. Fitting, which is any value but 1, uses 0.5625 for a 1080x608 texture. Filling
        // uses 1.778 for 3413x1920, centred so that the sides fall outside the view.
        float scale = mAspectRatio == 1 ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        mTextureView.setLayoutParams(new LayoutParams(Math.round(mVideoWidth * scale),
                Math.round(mVideoHeight * scale), Gravity.CENTER));
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }
}
