/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper (the engine is not rebuilt): the GL thread is
 * a plain thread of its own, native init completes once the Cocos2dxActivity has started, custom
 * events are kept beside the scripts of Cocos2dxJavascriptJavaBridge.evalString. The app's media
 * proxy creates the players of the game's audio and video (createAudioPlayer, Cocos2dxVideoView).
 */
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Cocos2dxHelper {
    static final ScheduledExecutorService GL_THREAD = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "GLThread");
        thread.setDaemon(true);
        sGLThread = thread;
        return thread;
    });
    static volatile Thread sGLThread;
    private static Activity sActivity;
    private static volatile boolean sNativeInitCompleted;
    private static NativeInitCompletedCallback sNativeInitCompletedCallback;
    private static MediaProxy sMediaProxy;

    /** The app's media side (set at start by the app): the players it creates, and its log. */
    public interface MediaProxy {
        /** The app's player behind one of the engine's audio players. */
        IAudioListenerCallback createAudioController();

        /** The app's player behind one of the engine's video views. */
        IVideoListenerCallback createVideoController();

        void i(String tag, String msg);

        void v(String tag, String msg);

        void w(String tag, String msg);

        void e(String tag, String msg);

        void e(String tag, String msg, Throwable throwable);

        void w(String tag, String msg, Throwable throwable);
    }

    public interface NativeInitCompletedCallback {
        void callback();
    }

    /** Called by Cocos2dxActivity.onCreate; the engine's native side starts on the GL thread. */
    static void init(final Activity activity) {
        sActivity = activity;
        runOnGLThread(() -> {
            Cocos2dxLocalStorage.init(activity);
            NativeInitCompletedCallback callback;
            synchronized (Cocos2dxHelper.class) {
                sNativeInitCompleted = true;
                callback = sNativeInitCompletedCallback;
                sNativeInitCompletedCallback = null;
            }
            if (callback != null) {
                callback.callback();
            }
        });
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void runOnGLThread(Runnable runnable) {
        GL_THREAD.execute(runnable);
    }

    public static void postGLRunnableDelay(Runnable runnable, long delayMillis) {
        GL_THREAD.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    public static void dispatchCustomEvent(String eventName, String data) {
        Cocos2dxJavascriptJavaBridge.keep("dispatchCustomEvent " + eventName + " " + data);
    }

    public static boolean isNativeInitCompleted() {
        return sNativeInitCompleted;
    }

    /** Runs the callback once native init has completed (at once when it already has). */
    public static void setNativeInitCompleted(NativeInitCompletedCallback callback) {
        synchronized (Cocos2dxHelper.class) {
            if (!sNativeInitCompleted) {
                sNativeInitCompletedCallback = callback;
                return;
            }
        }
        callback.callback();
    }

    /**
     * The engine's side of one of the game's audio players, playing through the app's media proxy;
     * its events (Cocos2dxAudioPlayer's codes) go to the game, kept as "audioEvent tag event".
     */
    public static Cocos2dxAudioPlayer createAudioPlayer(int tag) {
        Cocos2dxAudioPlayer player = new Cocos2dxAudioPlayer(sActivity, tag, sMediaProxy.createAudioController());
        player.setOnAudioEventListener((playerTag, event) ->
                Cocos2dxJavascriptJavaBridge.keep("audioEvent " + playerTag + " " + event));
        return player;
    }

    public static MediaProxy getMediaProxy() {
        return sMediaProxy;
    }

    public static void setMediaProxy(MediaProxy mediaProxy) {
        sMediaProxy = mediaProxy;
    }
}
