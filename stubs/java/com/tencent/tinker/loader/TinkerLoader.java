// Stand-in for Tinker's TinkerLoader, which TinkerApplication names by class and runs before the
// delegate exists. No dex is loaded: it finds the patch applied last, checks it, records it as
// loaded and returns the outcome as the result Intent that Tinker hands to the load reporter.
package com.tencent.tinker.loader;

import android.content.Intent;
import android.os.SystemClock;

import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.SharePatchInfo;

import java.io.File;
import java.io.IOException;

public class TinkerLoader {
    public static final int LOAD_OK = 0;
    public static final int LOAD_DISABLED = -1;
    public static final int LOAD_NO_PATCH = -2;
    public static final int LOAD_FILE_NOT_FOUND = -3;
    public static final int LOAD_MD5_MISMATCH = -4;
    public static final int LOAD_PACKAGE_CHECK_FAIL = -5;
    public static final int LOAD_INFO_CORRUPTED = -6;
    public static final int LOAD_EXCEPTION = -7;

    public static final String EXTRA_CODE = "tinker_load_code";
    public static final String EXTRA_VERSION = "tinker_version";
    public static final String EXTRA_OLD_VERSION = "tinker_old_version";
    public static final String EXTRA_COST = "tinker_cost";
    public static final String EXTRA_EXCEPTION = "tinker_exception";

    public Intent tryLoad(TinkerApplication app) {
        long begin = SystemClock.elapsedRealtime();
        Intent result = new Intent();
        result.putExtra(EXTRA_CODE, load(app, result));
        result.putExtra(EXTRA_COST, SystemClock.elapsedRealtime() - begin);
        return result;
    }

    private int load(TinkerApplication app, Intent result) {
        if (app.getTinkerFlags() == 0) {
            return LOAD_DISABLED;
        }
        File directory = SharePatchInfo.patchDirectory(app);
        try {
            SharePatchInfo info = SharePatchInfo.read(directory);
            if (info == null || info.newVersion.isEmpty()) {
                return LOAD_NO_PATCH;
            }
            result.putExtra(EXTRA_VERSION, info.newVersion);
            result.putExtra(EXTRA_OLD_VERSION, info.oldVersion);
            File patch = SharePatchInfo.patchFile(directory, info.newVersion);
            if (!patch.isFile()) {
                return LOAD_FILE_NOT_FOUND;
            }
            if (!info.newVersion.equals(SharePatchInfo.md5(patch))) {
                return LOAD_MD5_MISMATCH;
            }
            // Any patch that carries assets/package_meta.txt passes here, whatever the file holds,
            // whereas Tinker also compares the patch's TINKER_ID with the installed base and fails
            // the load on a mismatch.
            if (SharePatchInfo.readPackageMeta(patch) == null) {
                return LOAD_PACKAGE_CHECK_FAIL;
            }
            if (!info.newVersion.equals(info.oldVersion)) {
                new SharePatchInfo(info.newVersion, info.newVersion).write(directory);
            }
            return LOAD_OK;
        } catch (IOException e) {
            return LOAD_INFO_CORRUPTED;
        } catch (RuntimeException e) {
            result.putExtra(EXTRA_EXCEPTION, e);
            return LOAD_EXCEPTION;
        }
    }
}
