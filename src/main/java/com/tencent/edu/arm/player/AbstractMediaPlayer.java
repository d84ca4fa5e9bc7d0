/*
 * Holds one listener per player event and lets subclasses fire them through the final notify
 * methods, each of which passes this player as the source. Each setter replaces the previous
 * listener of its kind, so there is at most one per event, and passing null clears it. Every
 * notify method copies its field into a local once, tests that local for null and calls through
 * it. A listener cleared by another thread between the test and the call therefore cannot cause a
 * NullPointerException. Without a listener the void notifications do nothing.
 */
package com.tencent.edu.arm.player;

/**
 * Keeps the listeners of a player and calls them through the notify methods.
 */
public abstract class AbstractMediaPlayer implements IMediaPlayer {
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private OnTimedTextListener mOnTimedTextListener;

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void setOnTimedTextListener(OnTimedTextListener listener) {
        mOnTimedTextListener = listener;
    }

    /**
     * Clears all eight fields. Until a setter runs again, every notify call is a no-op and
     * notifyOnError and notifyOnInfo return false.
     */
    @Override
    public void resetListeners() {
        mOnPreparedListener = null;
        mOnCompletionListener = null;
        mOnBufferingUpdateListener = null;
        mOnSeekCompleteListener = null;
        mOnVideoSizeChangedListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnTimedTextListener = null;
    }

    protected final void notifyOnPrepared() {
        OnPreparedListener listener = mOnPreparedListener;
        if (listener != null) {
            listener.onPrepared(this);
        }
    }

    protected final void notifyOnCompletion() {
        OnCompletionListener listener = mOnCompletionListener;
        if (listener != null) {
            listener.onCompletion(this);
        }
    }

    protected final void notifyOnBufferingUpdate(int percent) {
        OnBufferingUpdateListener listener = mOnBufferingUpdateListener;
        if (listener != null) {
            listener.onBufferingUpdate(this, percent);
        }
    }

    protected final void notifyOnSeekComplete() {
        OnSeekCompleteListener listener = mOnSeekCompleteListener;
        if (listener != null) {
            listener.onSeekComplete(this);
        }
    }

    protected final void notifyOnVideoSizeChanged(int width, int height, int sarNum, int sarDen) {
        OnVideoSizeChangedListener listener = mOnVideoSizeChangedListener;
        if (listener != null) {
            listener.onVideoSizeChanged(this, width, height, sarNum, sarDen);
        }
    }

    /**
     * Tells the subclass whether the error was handled. It is false when no listener is set or
     * when the listener returns false, and the && skips the call when the field is null.
     */
    protected final boolean notifyOnError(int what, int extra) {
        OnErrorListener listener = mOnErrorListener;
        return listener != null && listener.onError(this, what, extra);
    }

    /**
     * Same rule as notifyOnError: false with no listener, otherwise whatever the listener returns.
     */
    protected final boolean notifyOnInfo(int what, int extra) {
        OnInfoListener listener = mOnInfoListener;
        return listener != null && listener.onInfo(this, what, extra);
    }

    protected final void notifyOnTimedText(String text) {
        OnTimedTextListener listener = mOnTimedTextListener;
        if (listener != null) {
            listener.onTimedText(this, text);
        }
    }
}
