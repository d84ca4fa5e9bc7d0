/*
 * Routes sound requests to six long-lived players, one per type, created when the class loads.
 * addAudio picks the player by exact type string and hands it the new sound. stop finds the player
 * whose last sound id equals the requested id and runs the requested action on it. A player keeps
 * its last id after it stops.
 */
package com.tencent.abcmouse.jsbridge;

import android.text.TextUtils;
import android.util.Log;

public class AbcMediaPlayerManager {

    private final static String TAG = "AbcMediaPlayerManager";

    static AbcMediaPlayer contentInstance = new AbcMediaPlayer(AbcMediaPlayer.TYPE_CONTENT);

    static AbcMediaPlayer bgInstance = new AbcMediaPlayer(AbcMediaPlayer.TYPE_BACKGROUND);

    static AbcMediaPlayer rolloverInstance = new AbcMediaPlayer(AbcMediaPlayer.TYPE_ROLLOVER);

    static AbcMediaPlayer buttonInstance = new AbcMediaPlayer(AbcMediaPlayer.TYPE_BUTTON);

    static AbcMediaPlayer effectInstance = new AbcMediaPlayer(AbcMediaPlayer.TYPE_EFFECT);

    static AbcMediaPlayer ticketInstance = new AbcMediaPlayer(AbcMediaPlayer.TYPE_TICKET);

    public static void addAudio(String audioPath, String type, int soundId, String action){

        Log.i(TAG, "addAudio()");

        // A null or empty type is dropped without a log; matching is case-sensitive, so a type of
        // Content reaches the default branch.
        if (!TextUtils.isEmpty(type)){
            switch (type){
                case AbcMediaPlayer.TYPE_BACKGROUND:
                    bgInstance.handleData(audioPath, soundId, action);
                    break;

                case AbcMediaPlayer.TYPE_CONTENT:
                    contentInstance.handleData(audioPath, soundId, action);
                    break;

                case AbcMediaPlayer.TYPE_ROLLOVER:
                    rolloverInstance.handleData(audioPath, soundId, action);
                    break;

                case AbcMediaPlayer.TYPE_BUTTON:
                    buttonInstance.handleData(audioPath, soundId, action);
                    break;

                case AbcMediaPlayer.TYPE_EFFECT:
                    effectInstance.handleData(audioPath, soundId, action);
                    break;

                case AbcMediaPlayer.TYPE_TICKET:
                    ticketInstance.handleData(audioPath, soundId, action);
                    break;

                default:
                    Log.w(TAG, "other audio type ,please handle it !!!!");
                    break;
            }
        }
    }

    public static void stop(int playId, String action, String isVideo){
        // Players are checked in the order background, content, rollover, button, effect, ticket,
        // and only the first whose mSoundId equals playId is acted on; an id matching none does
        // nothing. Before any sound is added every mSoundId is 0, so playId 0 reaches bgInstance.
        if (playId == bgInstance.mSoundId){
            Log.i(TAG, "stop bg mediaplayer");

            // Any action passes through unchanged: stop halts the player, addSound resets it and
            // replays its stored url, and anything else is only logged.
            bgInstance.mAction = action;
            bgInstance.handleAction();

        } else if (playId == contentInstance.mSoundId) {
            Log.i(TAG, "stop content mediaplayer");

            contentInstance.mAction = action;
            contentInstance.handleAction();

        } else if (playId == rolloverInstance.mSoundId) {
            Log.i(TAG, "stop rollover mediaplayer");

            rolloverInstance.mAction = action;
            rolloverInstance.handleAction();

        } else if (playId == buttonInstance.mSoundId) {
            Log.i(TAG, "stop button mediaplayer");

            buttonInstance.mAction = action;
            buttonInstance.handleAction();

        } else if (playId == effectInstance.mSoundId) {
            Log.i(TAG, "stop effect mediaplayer");

            effectInstance.mAction = action;
            effectInstance.handleAction();

        } else if (playId == ticketInstance.mSoundId) {
            Log.i(TAG, "stop ticket mediaplayer");

            ticketInstance.mAction = action;
            ticketInstance.handleAction();
        }
    }
}
