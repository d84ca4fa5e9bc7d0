package com.tencent.abcmouse.media;

import com.tencent.abcmouse.log.Logger;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * What the Cocos media classes log through (MediaLogProxy): each line goes to the app's Logger.
 */
public class CocosMediaProxy implements Cocos2dxHelper.MediaProxy {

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
