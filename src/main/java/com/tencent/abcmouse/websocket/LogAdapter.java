/*
 * Forwards each of TinyChannel's five log levels unchanged to the matching Logger method, so
 * channel logs go to the app's own log output.
 */
package com.tencent.abcmouse.websocket;

import com.tencent.abcmouse.log.Logger;
import com.tencent.tiny.TinyChannel;

public class LogAdapter implements TinyChannel.TinyLogger {

    @Override
    public void i(String tag, String msg) {
        Logger.i(tag, msg);
    }

    @Override
    public void v(String tag, String msg) {
        Logger.v(tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
        Logger.d(tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        Logger.w(tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        Logger.e(tag, msg);
    }
}
