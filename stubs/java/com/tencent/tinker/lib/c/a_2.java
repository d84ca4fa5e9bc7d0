// Stand-in for Tinker's DefaultLoadReporter (obfuscated a_2; field a = the context). Tinker calls
// these at install with what the loader found: a(file, code) = the patch listener refused a patch,
// a(dir, code, cost) = load result, a(throwable, code) = load exception, b(file, type) = md5
// mismatch, a(file, type, isDirectory) = file not found, c(file, code) = package check failed,
// a(old, new, infoFile) = patch info corrupted, a(type, throwable) = interpret (never: no dex),
// a(old, new, dir, process) = patch version changed. Each one logs.
package com.tencent.tinker.lib.c;

import android.content.Context;

import java.io.File;

public class a_2 {
    private static final String TAG = "Tinker.DefaultLoadReporter";
    protected final Context a;

    public a_2(Context context) {
        this.a = context;
    }

    public void a(File patchFile, int errorCode) {
        com.tencent.tinker.lib.e.a_2.c(TAG, "patch refused: %s, code %d", patchFile, errorCode);
    }

    public void a(File patchDirectory, int loadCode, long cost) {
        com.tencent.tinker.lib.e.a_2.c(TAG, "load result: %s, code %d, cost %d ms", patchDirectory, loadCode, cost);
    }

    public void a(Throwable e, int errorCode) {
        com.tencent.tinker.lib.e.a_2.a(TAG, e, "load exception, code %d", errorCode);
    }

    public void b(File file, int fileType) {
        com.tencent.tinker.lib.e.a_2.c(TAG, "md5 mismatch: %s", file);
    }

    public void a(File file, int fileType, boolean isDirectory) {
        com.tencent.tinker.lib.e.a_2.c(TAG, "file not found: %s", file);
    }

    public void c(File patchFile, int errorCode) {
        com.tencent.tinker.lib.e.a_2.c(TAG, "package check failed: %s, code %d", patchFile, errorCode);
    }

    public void a(String oldVersion, String newVersion, File patchInfoFile) {
        com.tencent.tinker.lib.e.a_2.c(TAG, "patch info corrupted: %s", patchInfoFile);
    }

    public void a(int type, Throwable e) {
        com.tencent.tinker.lib.e.a_2.a(TAG, e, "interpret, type %d", type);
    }

    public void a(String oldVersion, String newVersion, File patchDirectory, String processName) {
        com.tencent.tinker.lib.e.a_2.c(TAG, "patch version changed: %s -> %s in %s", oldVersion, newVersion, processName);
    }
}
