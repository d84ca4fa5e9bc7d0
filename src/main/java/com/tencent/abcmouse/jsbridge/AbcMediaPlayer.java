/*
 * A MediaPlayer that remembers one sound's url, id and action and acts on them. addSound resets
 * the player, sets looping by its type and prepares the url asynchronously, and stop halts it.
 * AbcMediaPlayerManager keeps one instance per type and passes new sounds through handleData; for
 * a stop it writes mAction directly and then calls handleAction.
 */
package com.tencent.abcmouse.jsbridge;

import android.media.MediaPlayer;
import android.text.TextUtils;

import com.tencent.abcmouse.log.Logger;

import java.io.IOException;

public class AbcMediaPlayer extends MediaPlayer{
    private final static String TAG = "AbcMediaPlayer";

    //Actions
    private static final String ACTION_ADD_SOUND = "addSound";
    private static final String ACTION_STOP = "stop";

    /**
     * Package-private so AbcMediaPlayerManager can match mSoundId against a stop request and
     * overwrite mAction.
     */
    String mUrl;
    int mSoundId;
    String mAction;
    String mType;

    public static final String TYPE_BACKGROUND = "background";
    public static final String TYPE_CONTENT = "content";
    public static final String TYPE_ROLLOVER = "rollover";
    public static final String TYPE_BUTTON = "button";
    public static final String TYPE_EFFECT = "effect";
    public static final String TYPE_TICKET = "ticket";

    /**
     * The type stays fixed for the player's life and decides only whether added sounds loop.
     */
    public AbcMediaPlayer(String type){
        this.mType = type;
    }

    /**
     * Each call replaces the previous url, id and action, so with addSound a new sound cuts off
     * whatever this player was playing.
     */
    public void handleData(String url, int soundId, String action){
        this.mUrl = url;
        this.mSoundId = soundId;
        this.mAction = action;

        handleAction();
    }

    public void handleAction(){
        // Switching on a null mAction throws NullPointerException.
        switch (mAction){
            case ACTION_ADD_SOUND:
                Logger.info(TAG,"play audio ,url =" + mUrl);

                // reset() clears looping, so it comes before the looping is set.
                reset();
                // 只有背景音乐循环播放
                if (!TextUtils.isEmpty(mType) && mType.equalsIgnoreCase(TYPE_CONTENT)){
                    setLooping(false);
                } else if (!TextUtils.isEmpty(mType) && mType.equalsIgnoreCase(TYPE_BACKGROUND)){
                    setLooping(true);
                } else if (!TextUtils.isEmpty(mType) && mType.equalsIgnoreCase(TYPE_ROLLOVER)) {
                    setLooping(false);
                } else if (!TextUtils.isEmpty(mType) && mType.equalsIgnoreCase(TYPE_BUTTON)) {
                    setLooping(false);
                } else if (!TextUtils.isEmpty(mType) && mType.equalsIgnoreCase(TYPE_EFFECT)) {
                    setLooping(false);
                } else if (!TextUtils.isEmpty(mType) && mType.equalsIgnoreCase(TYPE_TICKET)) {
                    setLooping(false);
                } else {
                    Logger.warn(TAG,"other type ~!!!please handle it ! Type=" + mType);
                }

                try {
                    // Only IOException is caught; an IllegalArgumentException or
                    // IllegalStateException from these calls reaches the caller.
                    setDataSource(mUrl);
                    // prepareAsync leaves the page's thread free while the url loads; the sound starts
                    // once prepared, unless the page stopped it meanwhile.
                    setOnPreparedListener(mp -> {
                        if (ACTION_ADD_SOUND.equals(mAction)) {
                            start();
                        }
                    });
                    prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                break;

            case ACTION_STOP:
                Logger.info(TAG,"stop audio ,url=" + mUrl);

                // Keeps the stored url and id, so the manager can still match this id later.
                stop();

                break;

            default:
                Logger.warn(TAG,"other action ~!!!please handle it ! Action=" + mAction);
                break;
        }
    }

    @Override
    public String toString() {
        return "AbcMediaPlayer{" +
                "mUrl='" + mUrl + '\'' +
                ", mType='" + mType + '\'' +
                ", mSoundId=" + mSoundId +
                ", mAction='" + mAction + '\'' +
                '}';
    }
}
