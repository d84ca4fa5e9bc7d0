package org.cocos2dx.lib;

/**
 * Receives the playback events of an audio player of type T; onError and onInfo return a boolean to
 * their caller, and onError says whether the player may retry.
 */
public interface AudioListenerCallback<T> {

    void onBufferingUpdate(T mediaPlayer, int percent);

    void onCompletion(T mediaPlayer);

    boolean onError(T mediaPlayer, int what, int extra, boolean needRetry);

    boolean onInfo(T mediaPlayer, int what, int extra);

    void onPrepared(T mediaPlayer);

    void onSeekComplete(T mediaPlayer);
}
