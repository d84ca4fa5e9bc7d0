/*
 * Adapts the upload SDK's logging interface to the opensdk Log class, and every method returns 0.
 * The overloads that take both a message and a Throwable log only the message and drop the
 * throwable. w(tag, tr) is the exception: it logs the throwable's message.
 */
package com.tencent.abcmouse.upload;

import com.tencent.mm.opensdk.utils.Log;
import com.tencent.upload.uinterface.IUploadLog;

public class UploadLogger implements IUploadLog {
    @Override
    public int v(String tag, String message) {
        Log.v(tag, message);
        return 0;
    }

    @Override
    public int v(String tag, String message, Throwable tr) {
        Log.v(tag, message);
        return 0;
    }

    @Override
    public int d(String tag, String message) {
        Log.d(tag, message);
        return 0;
    }

    @Override
    public int d(String tag, String message, Throwable tr) {
        Log.d(tag, message);
        return 0;
    }

    @Override
    public int i(String tag, String message) {
        Log.i(tag, message);
        return 0;
    }

    @Override
    public int i(String tag, String message, Throwable tr) {
        Log.i(tag, message);
        return 0;
    }

    @Override
    public int w(String tag, String message) {
        Log.w(tag, message);
        return 0;
    }

    @Override
    public int w(String tag, Throwable tr) {
        // tr must be non-null because its message is read. That message is logged at warning level.
        Log.w(tag, String.valueOf(tr.getMessage()));
        return 0;
    }

    @Override
    public int w(String tag, String message, Throwable tr) {
        Log.w(tag, message);
        return 0;
    }

    @Override
    public int e(String tag, String message) {
        Log.e(tag, message);
        return 0;
    }

    @Override
    public int e(String tag, String message, Throwable tr) {
        Log.e(tag, message);
        return 0;
    }

}
