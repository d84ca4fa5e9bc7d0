/*
 * Handles notification button presses on the IntentService worker thread. The "action" extra of
 * each intent is mapped to a remote event for the script-side player controller, which is queued
 * onto the Cocos2d-x GL thread. For "next", "pre" and "love" it also broadcasts the same action to
 * MusicHallReceiver so the notification is redrawn. "pauseOrPlay" only flips the static playing
 * flag, which the receiver also sets from status reports.
 */
package com.tencent.abcmouse.system;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.tencent.abcmouse.log.Logger;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class MusicHallService extends IntentService
{
    /** Whether the music plays: the game reports it (MusicHallReceiver), and each play/pause press turns it. */
    static boolean playing = true;
    private static boolean enabled = true;

    private final IBinder binder = new LocalBinder();

    public MusicHallService()
    {
        super("MusicHallService");
    }

    public MusicHallService(String name)
    {
        super(name);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String type = intent.getStringExtra("action");
        Logger.debug("MusicHallService", "type=" + type);
        // Null, empty and unrecognised actions fall through without any effect.
        if (!TextUtils.isEmpty(type)) {
            if (type.equals("next")) {
                Logger.debug("MusicHallService", "next...");
                sendAction("next");
                // The guard in the script makes it do nothing when the controller is not defined.
                evaluateScript("window.musicHallPlayerController && window.musicHallPlayerController.onRemoteEvent('next')");
            } else if (type.equals("pre")) {
                Logger.debug("MusicHallService", "pre...");
                sendAction("pre");
                // The Java action "pre" reaches the script as the event 'prev'.
                evaluateScript("window.musicHallPlayerController && window.musicHallPlayerController.onRemoteEvent('prev')");
            } else if (type.equals("pauseOrPlay")) {
                // Sends no broadcast, so the notification icon is not changed here. The event is
                // the state the press turns to: 'pause' while the music plays, else 'play'.
                playing = !playing;
                // Starting from the initial true, the first press sends 'pause' and the second
                // sends 'play'.
                evaluateScript("window.musicHallPlayerController && window.musicHallPlayerController.onRemoteEvent('" + (playing ? "play" : "pause") + "')");
            } else if (type.equals("love")) {
                Logger.debug("MusicHallService", "love...");
                sendAction("love");
                evaluateScript("window.musicHallPlayerController && window.musicHallPlayerController.onRemoteEvent('love')");
            }
        }

    }

    /**
     * onBind hands this back, but it exposes no methods to bound clients.
     */
    public class LocalBinder extends Binder
    {

    }

    public void sendAction(String action) {
        // An explicit intent naming the receiver class, so it is delivered only to
        // MusicHallReceiver.
        Intent intent = new Intent(this, MusicHallReceiver.class);
        intent.putExtra("action", action);
        sendBroadcast(intent);
    }

    public void evaluateScript(final String script) {
        // The script is posted to run later on the GL thread instead of being evaluated on this
        // worker thread.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }

}
