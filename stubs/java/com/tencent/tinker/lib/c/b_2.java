// Stand-in for Tinker's DefaultPatchReporter (obfuscated b_2). The patch run calls:
// a(intent) = service start, a(file, code) = package check failed, a(file, oldInfo, version) =
// version check failed, a(file, old, new) = patch info corrupted, a(file, throwable) = exception,
// a(file, success, cost) = result; a(dir, files, throwable) = dex opt failed and
// a(file, to, md5, type) = extract failed never happen (no dex). Each one logs.
package com.tencent.tinker.lib.c;

import android.content.Context;
import android.content.Intent;

import com.tencent.tinker.loader.shareutil.SharePatchInfo;

import java.io.File;
import java.util.List;

public class b_2 {
    private static final String TAG = "Tinker.DefaultPatchReporter";
    public b_2(Context context) {
    }

    public void a(Intent intent) {
        com.tencent.tinker.lib.e.a_2.c(TAG, "patch started: %s", intent.getStringExtra("patch_path"));
    }

    public void a(File patchFile, List<File> dexFiles, Throwable t) {
        com.tencent.tinker.lib.e.a_2.a(TAG, t, "dex opt failed: %s", patchFile);
    }

    public void a(File patchFile, Throwable e) {
        com.tencent.tinker.lib.e.a_2.a(TAG, e, "patch exception: %s", patchFile);
    }

    public void a(File patchFile, String oldVersion, String newVersion) {
        com.tencent.tinker.lib.e.a_2.c(TAG, "patch info corrupted: %s", patchFile);
    }

    public void a(File patchFile, int errorCode) {
        com.tencent.tinker.lib.e.a_2.c(TAG, "package check failed: %s, code %d", patchFile, errorCode);
    }

    public void a(File patchFile, boolean success, long cost) {
        com.tencent.tinker.lib.e.a_2.c(TAG, "patch result: %s, success %b, cost %d ms", patchFile, success, cost);
    }

    public void a(File patchFile, File extractTo, String fileName, int fileType) {
        com.tencent.tinker.lib.e.a_2.c(TAG, "extract failed: %s", patchFile);
    }

    public void a(File patchFile, SharePatchInfo oldInfo, String newVersion) {
        com.tencent.tinker.lib.e.a_2.c(TAG, "version check failed: %s is already %s", patchFile, newVersion);
    }
}
