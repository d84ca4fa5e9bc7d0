// Stand-in for Tinker's UpgradePatch (obfuscated f). No dex is patched: the patch must be a zip
// with a package config and a new version (its md5); it is copied into the patch directory and
// recorded there as the patch to load from the next start. Each refusal reaches the patch reporter.
package com.tencent.tinker.lib.b;

import android.content.Context;

import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.loader.shareutil.SharePatchInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class f {
    public static final int CHECK_NOT_ZIP = -1;
    public static final int CHECK_NO_PACKAGE_CONFIG = -2;

    public boolean tryPatch(Context context, String path, PatchResult result) throws IOException {
        com.tencent.tinker.lib.c.b_2 reporter = com.tencent.tinker.lib.d.a_2.a(context).patchReporter();
        File patch = new File(path);
        String version = SharePatchInfo.md5(patch);
        try {
            if (SharePatchInfo.readPackageMeta(patch) == null) {
                reporter.a(patch, CHECK_NO_PACKAGE_CONFIG);
                return false;
            }
        } catch (IOException e) {
            reporter.a(patch, CHECK_NOT_ZIP);
            return false;
        }
        File directory = SharePatchInfo.patchDirectory(context);
        SharePatchInfo oldInfo;
        try {
            oldInfo = SharePatchInfo.read(directory);
        } catch (IOException e) {
            reporter.a(patch, "", version);
            return false;
        }
        if (oldInfo != null && version.equals(oldInfo.newVersion)) {
            reporter.a(patch, oldInfo, version);
            return false;
        }
        result.patchVersion = version;
        directory.mkdirs();
        Files.copy(patch.toPath(), SharePatchInfo.patchFile(directory, version).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        new SharePatchInfo(oldInfo == null ? "" : oldInfo.oldVersion, version).write(directory);
        return true;
    }
}
