/*
 * Receives playback events from a video player of type T, including errors flagged as coming from
 * a backup IP and HTTP failures reported with the response headers and two long values.
 */
package org.cocos2dx.lib;

import java.util.List;
import java.util.Map;

public interface VideoListenerCallback<T> {

    void onSwitch();

    void onCompletion(T mediaPlayer);

    void onBufferingUpdate(T mediaPlayer, int percent);

    void onSeekComplete(T mediaPlayer);

    /**
     * The return value is the handler's answer to whether the error was dealt with.
     */
    boolean onError(T mediaPlayer, int error, int extra, boolean isBackupIP);

    boolean onInfo(T mediaPlayer, int what, int time);

    void onDataSourceUrl(String url);

    void onPrepared(T mediaPlayer);

    void onVideoSizeChanged(T mediaplayer, int width, int height);

    void onHttpError(String backImpl, String reason, Map<String, List<String>> headersMap, long dataSource, long file);
}
