/*
 * Extends the library's load reporter base a_2. Each override calls the superclass first and then
 * logs a fixed event name with some of its arguments under the ABCTinkerLoadReporter tag. The
 * override taking a patch type and version also registers a one-shot idle handler on the current
 * thread's message queue. That handler queries c_2 for the inherited field a and logs a retry line
 * when the query returns true.
 */
package com.tencent.abcmouse.tinkerhotfix;

import android.content.Context;
import android.os.Looper;
import android.os.MessageQueue;

import com.tencent.tinker.lib.c.a_2;
import com.tencent.tinker.lib.e.c_2;

import java.io.File;

public class TinkerLoadReporter extends a_2 {
    private final String tag = "ABCTinkerLoadReporter";

    public TinkerLoadReporter(Context context) {
        super(context);
    }

    @Override
    public void a(File patchFile, int loadReturnCode) {
        super.a(patchFile, loadReturnCode);
        com.tencent.tinker.lib.e.a_2.d(tag, "onLoadPatchListenerReceiveFail");
    }

    @Override
    public void a(File patchFile, int patchType, long patchVersion) {
        super.a(patchFile, patchType, patchVersion);
        com.tencent.tinker.lib.e.a_2.d(tag, "onLoadResult " + patchType + " " + patchVersion);

        // Only patch type 0 gets the extra log line; every other type does nothing more here.
        switch (patchType) {
            case 0:
                com.tencent.tinker.lib.e.a_2.d(tag, "onLoadResult " + patchType + " " + patchVersion);
                break;
            default:
                break;
        }

        Looper.getMainLooper();
        // Looper.myQueue() is the calling thread's queue, so this needs a thread with a Looper.
        // The check is deferred until that queue runs out of pending messages.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {

                // a is a field inherited from a_2, not a local variable.
                c_2 ts = c_2.a(a);
                if (ts.a()) {
                    com.tencent.tinker.lib.e.a_2.d(tag, "onPatchRetryLoad " + patchType + " " + patchVersion);
                }
                // Returning false removes the handler after its first run, so the check runs once
                // per load result.
                return false;
            }
        });
    }

    @Override
    public void a(Throwable t, int loadReturnCode) {
        super.a(t, loadReturnCode);
        com.tencent.tinker.lib.e.a_2.d(tag, "onLoadException " + t.toString());
    }

    @Override
    public void b(File patchFile, int loadReturnCode) {
        super.b(patchFile, loadReturnCode);
        com.tencent.tinker.lib.e.a_2.d(tag, "onLoadFileMd5Mismatch");
    }

    @Override
    public void a(File patchFile, int fileType, boolean isDirectory) {
        super.a(patchFile, fileType, isDirectory);
        com.tencent.tinker.lib.e.a_2.d(tag, "onLoadFileNotFound");
    }

    @Override
    public void c(File patchFile, int loadReturnCode) {
        super.c(patchFile, loadReturnCode);
        com.tencent.tinker.lib.e.a_2.d(tag, "onLoadPackageCheckFail");
    }

    @Override
    public void a(String patchFilePath, String patchFileVersion, File patchDirectory) {
        super.a(patchFilePath, patchFileVersion, patchDirectory);
        com.tencent.tinker.lib.e.a_2.d(tag, "onLoadPatchInfoCorrupted");
    }

    @Override
    public void a(int loadExceptionCode, Throwable t) {
        super.a(loadExceptionCode, t);
        com.tencent.tinker.lib.e.a_2.d(tag, "onLoadInterpret");
    }

    @Override
    public void a(String oldVer, String newVer, File patchDirectory, String name) {
        super.a(oldVer, newVer, patchDirectory, name);
        com.tencent.tinker.lib.e.a_2.d(tag, "onLoadPatchVersionChanged " + oldVer + " " + newVer);
    }
}
