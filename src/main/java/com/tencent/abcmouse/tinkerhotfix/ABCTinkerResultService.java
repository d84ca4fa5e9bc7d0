/*
 * Receives Tinker patch results. A null result is logged and reported to ABCTinkerUtils as a
 * failure. A successful result has its raw patch file deleted and logs whether a process restart
 * is needed. Every non-null result ends by passing isSuccess to
 * ABCTinkerUtils.tinkerHotfixCallback.
 */
package com.tencent.abcmouse.tinkerhotfix;

import com.tencent.tinker.lib.e.a_2;
import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;

import java.io.File;

public class ABCTinkerResultService extends DefaultTinkerResultService {
    private final String logTag = "ABCTinkerResultService";

    @Override
    public void onPatchResult(final PatchResult result) {
        if (result == null) {
            a_2.a(logTag, "DefaultTinkerResultService received null result!!!!");
            ABCTinkerUtils.tinkerHotfixCallback(false);
            return;
        }

        a_2.c(logTag, "DefaultTinkerResultService received a result: " + result.toString());

        com.tencent.tinker.lib.e.b_2.a(getApplicationContext());

        if (result.isSuccess) {
            File file = new File(result.rawPatchFilePath);
            deleteRawPatchFile(file);

            // The restart decision is only logged here; this method does not stop the process.
            if (checkIfNeedKill(result)) {
                a_2.d(logTag, "kill process");
            } else {
                a_2.c(logTag, "I have already install the newly patch version!");
            }
        }
        // Failed patches reach this line too, so the callback receives false.
        ABCTinkerUtils.tinkerHotfixCallback(result.isSuccess);
    }
}
