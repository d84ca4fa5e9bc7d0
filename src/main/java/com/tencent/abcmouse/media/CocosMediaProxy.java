package com.tencent.abcmouse.media;

import com.tencent.abcmouse.audio.player.CocoArmAudioController;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.video.controller.CocoArmVideoController;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.IAudioListenerCallback;
import org.cocos2dx.lib.IVideoListenerCallback;

/**
 * The app's media side as the Cocos engine sees it: the game's audio and video play through the
 * ARM player's controllers, and what the Cocos media classes log (MediaLogProxy) goes to the app's
 * Logger.
 */
public class CocosMediaProxy implements Cocos2dxHelper.MediaProxy {

    @Override
    public IAudioListenerCallback createAudioController() {
        return new CocoArmAudioController();
    }

    @Override
    public IVideoListenerCallback createVideoController() {
        return new CocoArmVideoController();
    }

    @Override
    public void i(String tag, String msg) {
        Logger.info(tag, msg);
    }

    @Override
    public void v(String tag, String msg) {
        Logger.verbose(tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        Logger.warn(tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        Logger.error(tag, msg);
    }

    @Override
    public void e(String tag, String msg, Throwable throwable) {
        Logger.error(tag, msg, throwable);
    }

    @Override
    public void w(String tag, String msg, Throwable throwable) {
        Logger.warn(tag, msg, throwable);
    }
}
