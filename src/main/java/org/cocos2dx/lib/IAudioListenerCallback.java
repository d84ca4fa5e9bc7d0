/*
 * Declares an audio player that is also its own IMediaPlayer listener for buffering, completion,
 * error, info, prepared and seek-complete events. One implementation both drives playback and
 * receives the player's events. Calls to start, pause, seekTo and the other playback methods come
 * after initAndPlay has set up the source.
 */
package org.cocos2dx.lib;

import android.content.Context;

import com.tencent.edu.arm.player.IMediaPlayer;

import java.io.IOException;
import java.util.Map;

public interface IAudioListenerCallback<T> extends IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnPreparedListener
        , IMediaPlayer.OnSeekCompleteListener {

    /**
     * The callback receives the forwarded player events, and localFile marks whether path names a
     * local file rather than a remote one.
     */
    void initAndPlay(Context context, AudioListenerCallback callback, String path, boolean localFile, String extra) throws IOException;

    void start();

    void stop();

    void pause();

    void reset();

    boolean isPlaying();

    void seekTo(long position);

    boolean isLooping();

    void setDataSource(String path, Map<String, String> headers);

    void prepareAsync();

    void release();

    long getDuration();

    long getCurrentPosition();

    void setVolume(float leftVolume, float rightVolume);

    boolean isPlayLocalFile();
}
