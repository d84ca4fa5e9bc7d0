/*
 * Extends the library's patch reporter base b_2. Every override passes its arguments to the
 * superclass first and only then logs a fixed event name through com.tencent.tinker.lib.e.a_2.d
 * under the ABCTinkerPatchReporter tag. Nothing here alters what the superclass does; the class
 * only adds log lines. An instance is handed to the library in ABCTinkerUtils.installTinker.
 */
package com.tencent.abcmouse.tinkerhotfix;

import android.content.Context;
import android.content.Intent;

import com.tencent.tinker.lib.e.a_2;
import com.tencent.tinker.loader.shareutil.SharePatchInfo;

import java.io.File;
import java.util.List;

public class TinkerPatchReporter extends com.tencent.tinker.lib.c.b_2 {
    private final String tag = "ABCTinkerPatchReporter";

    public TinkerPatchReporter(Context context) {
        super(context);
    }

    @Override
    public void a(Intent intentResult) {
        super.a(intentResult);
        a_2.d(tag, "onPatchServiceStart");
    }

    @Override
    public void a(File dexDir, List<File> oatFiles, Throwable throwable) {
        super.a(dexDir, oatFiles, throwable);
        a_2.d(tag, "onPatchDexOptFail");
    }

    @Override
    public void a(File patchFile, Throwable e) {
        super.a(patchFile, e);
        a_2.d(tag, "onPatchException");
    }

    @Override
    public void a(File patchFile, String oldVer, String newVer) {
        super.a(patchFile, oldVer, newVer);
        a_2.d(tag, "onPatchInfoCorrupted");
    }

    @Override
    public void a(File patchFile, int errorCode) {
        super.a(patchFile, errorCode);
        a_2.d(tag, "onPatchPackageCheckFail");
    }

    @Override
    public void a(File patchFile, boolean success, long cost) {
        super.a(patchFile, success, cost);
        // This is the only override that logs its arguments: the patch path, the success flag and
        // the cost value.
        a_2.d(tag, "onPatchResult " + patchFile.getAbsolutePath() + " " + success + " " + cost);
    }

    @Override
    public void a(File patchFile, File extractTo, String desMd5, int fileType) {
        super.a(patchFile, extractTo, desMd5, fileType);
        a_2.d(tag, "onPatchTypeExtractFail");
    }

    @Override
    public void a(File patchFile, SharePatchInfo oldInfo, String newVer) {
        super.a(patchFile, oldInfo, newVer);
        a_2.d(tag, "onPatchVersionCheckFail");
    }
}
