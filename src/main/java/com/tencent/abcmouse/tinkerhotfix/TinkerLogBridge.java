/*
 * Adapts the library's logger interface a_3 to the app's Logger, mapping a, b, c and d to verbose,
 * debug, info and error in that order. The objects arguments are not passed on, so only msg
 * reaches Logger.
 */
package com.tencent.abcmouse.tinkerhotfix;

import com.tencent.abcmouse.log.Logger;
import com.tencent.tinker.lib.e.a_2;

public class TinkerLogBridge implements a_2.a_3
{
    @Override
    public void a(String tag, String msg, Object... objects) {
        Logger.verbose(tag, msg);
    }

    @Override
    public void b(String tag, String msg, Object... objects) {
        Logger.debug(tag, msg);
    }

    @Override
    public void c(String tag, String msg, Object... objects) {
        Logger.info(tag, msg);
    }

    @Override
    public void d(String tag, String msg, Object... objects) {
        Logger.error(tag, msg);
    }

    /**
     * The overload that takes a Throwable logs nothing at all.
     */
    @Override
    public void a(String tag, Throwable tr, String msg, Object... objects) {
    }

}
