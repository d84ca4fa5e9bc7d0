package com.tencent.abcmouse.log;

import android.util.Log;

import com.tencent.edu.arm.player.log.ARMLog;

/**
 * The ARM player's log printer: each line of the player goes to the app's Logger at its level,
 * with the stack trace of its Throwable, if any.
 */
public class ArmLogPrinter implements ARMLog.ILogPrinter {

    @Override
    public void print(int priority, String tag, String msg, Throwable tr) {
        if (tr != null) {
            msg = msg + '\n' + Log.getStackTraceString(tr);
        }
        switch (priority) {
            case Log.VERBOSE:
                Logger.verbose(tag, msg);
                break;
            case Log.DEBUG:
                Logger.debug(tag, msg);
                break;
            case Log.INFO:
                Logger.info(tag, msg);
                break;
            case Log.WARN:
                Logger.warn(tag, msg);
                break;
            default:
                Logger.error(tag, msg);
                break;
        }
    }
}
