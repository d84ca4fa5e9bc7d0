/*
 * Declares a video player that is also its own IMediaPlayer listener for buffering, completion,
 * error, info, prepared, video-size and seek-complete events. Events are forwarded to the
 * VideoListenerCallback given to initAndPlay. The video width and height getters serve layout
 * after a size-change event.
 */
package org.cocos2dx.lib;

import android.content.Context;

import com.tencent.edu.arm.player.IMediaPlayer;

import java.io.IOException;
import java.util.Map;

public interface IVideoListenerCallback<T> extends IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnVideoSizeChangedListener, IMediaPlayer.OnSeekCompleteListener {

    /**
     * The surface is typed Object so each implementation can accept its own render target;
     * autoPlay and startPosition decide whether and where playback begins once prepared.
     */
    void initAndPlay(Context context, Object surface, VideoListenerCallback callback, String path, boolean localFile, String extra, boolean autoPlay, long startPosition) throws IOException;

    void start();

    void stop();

    void pause();

    void reset();

    boolean isPlaying();

    void seekTo(long position);

    void setSpeed(float speed);

    void setDataSource(String path, Map<String, String> headers);

    void prepareAsync();

    void release();

    boolean getMediaPlayer();

    long getDuration();

    long getCurrentPosition();

    void setVolume(float leftVolume, float rightVolume);

    boolean isPlayLocalFile();

    int getVideoWidth();

    int getVideoHeight();
}
