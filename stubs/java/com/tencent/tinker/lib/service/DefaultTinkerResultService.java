// Stand-in for Tinker's DefaultTinkerResultService: the service a patch run starts with its
// PatchResult (extra RESULT_EXTRA); each start hands the result to onPatchResult.
package com.tencent.tinker.lib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tencent.tinker.lib.d.a_2;

import java.io.File;

public class DefaultTinkerResultService extends Service {
    public static final String RESULT_EXTRA = "tinker_patch_result";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onPatchResult(intent == null ? null : (PatchResult) intent.getSerializableExtra(RESULT_EXTRA));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onPatchResult(PatchResult result) {
        com.tencent.tinker.lib.e.a_2.c("Tinker.DefaultTinkerResultService", "patch result: %s", result);
    }

    /** The patch was copied into the patch directory, so the file it came from can go. */
    public void deleteRawPatchFile(File rawFile) {
        if (rawFile != null && rawFile.isFile()) {
            rawFile.delete();
        }
    }

    /** True when the patch applied is not the one running now: it takes effect after a restart. */
    public boolean checkIfNeedKill(PatchResult result) {
        return result.isSuccess && result.patchVersion != null
                && !result.patchVersion.equals(a_2.a(getApplicationContext()).a().currentVersion);
    }
}
