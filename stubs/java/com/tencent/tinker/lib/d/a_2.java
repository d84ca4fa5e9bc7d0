// Stand-in for Tinker's Tinker (obfuscated a_2: a(Context) = with, a() = the load result). Holds
// what TinkerInstaller installed, reports this start's load outcome to the load reporter, and runs
// a received patch on a thread: UpgradePatch checks and stores it, the patch reporter hears each
// step, and the PatchResult goes to the installed result service. No dex is patched.
package com.tencent.tinker.lib.d;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.tencent.tinker.lib.b.f;
import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.loader.TinkerLoader;
import com.tencent.tinker.loader.shareutil.SharePatchInfo;

import java.io.File;
import java.io.IOException;

public class a_2 {
    private static a_2 instance;
    final Context context;
    private final TinkerLoadResult loadResult = new TinkerLoadResult();
    private int tinkerFlags;
    public com.tencent.tinker.lib.c.a_2 loadReporter;
    private com.tencent.tinker.lib.c.b_2 patchReporter;
    com.tencent.tinker.lib.a.a_2 patchListener;
    private Class<? extends DefaultTinkerResultService> resultService;
    private f upgradePatch;
    private volatile boolean patching;

    private a_2(Context context) {
        this.context = context;
        loadResult.loadCode = TinkerLoader.LOAD_NO_PATCH;
    }

    /**
     * Tinker's with() builds its instance with default reporters, a default listener and a default
     * result service. Here they all stay null until install runs, so a reporter call,
     * onPatchReceived or runPatch made before install fails on null.
     */
    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2(context);
        }
        return instance;
    }

    public TinkerLoadResult a() {
        return loadResult;
    }

    public boolean isTinkerEnabled() {
        return tinkerFlags != 0;
    }

    public com.tencent.tinker.lib.c.b_2 patchReporter() {
        return patchReporter;
    }

    public boolean isPatching() {
        return patching;
    }

    void install(int flags, Intent result, com.tencent.tinker.lib.c.a_2 loadReporter,
                 com.tencent.tinker.lib.c.b_2 patchReporter, com.tencent.tinker.lib.a.a_2 patchListener,
                 Class<? extends DefaultTinkerResultService> resultService, f upgradePatch) {
        this.tinkerFlags = flags;
        this.loadReporter = loadReporter;
        this.patchReporter = patchReporter;
        this.patchListener = patchListener;
        this.resultService = resultService;
        this.upgradePatch = upgradePatch;
        if (result != null) {
            reportLoad(result);
        }
    }

    private void reportLoad(Intent result) {
        File directory = SharePatchInfo.patchDirectory(context);
        String version = result.getStringExtra(TinkerLoader.EXTRA_VERSION);
        String oldVersion = result.getStringExtra(TinkerLoader.EXTRA_OLD_VERSION);
        File patch = version == null ? directory : SharePatchInfo.patchFile(directory, version);
        loadResult.loadCode = result.getIntExtra(TinkerLoader.EXTRA_CODE, TinkerLoader.LOAD_EXCEPTION);
        loadResult.costTime = result.getLongExtra(TinkerLoader.EXTRA_COST, 0);
        switch (loadResult.loadCode) {
            case TinkerLoader.LOAD_OK:
                loadResult.currentVersion = version;
                try {
                    loadResult.packageConfig = SharePatchInfo.readPackageMeta(patch);
                } catch (IOException e) {
                    loadReporter.a(e, loadResult.loadCode);
                }
                if (!version.equals(oldVersion)) {
                    loadReporter.a(oldVersion, version, directory, Application.getProcessName());
                }
                break;
            case TinkerLoader.LOAD_FILE_NOT_FOUND:
                loadReporter.a(patch, 0, false);
                break;
            case TinkerLoader.LOAD_MD5_MISMATCH:
                loadReporter.b(patch, 0);
                break;
            case TinkerLoader.LOAD_PACKAGE_CHECK_FAIL:
                loadReporter.c(patch, loadResult.loadCode);
                break;
            case TinkerLoader.LOAD_INFO_CORRUPTED:
                loadReporter.a(oldVersion, version, new File(directory, "patch.info"));
                break;
            case TinkerLoader.LOAD_EXCEPTION:
                Throwable e = (Throwable) result.getSerializableExtra(TinkerLoader.EXTRA_EXCEPTION);
                loadReporter.a(e != null ? e : new IllegalStateException("load failed"), loadResult.loadCode);
                break;
            default:
                break;
        }
        loadReporter.a(directory, loadResult.loadCode, loadResult.costTime);
    }

    /** Runs a patch that the listener's check let through. */
    public void runPatch(final String path) {
        // Tinker hands the patch to its patch service, which runs in a separate process. Here the
        // patch runs on a thread of the calling process, and isPatching reads only this instance's
        // flag.
        patching = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File patch = new File(path);
                com.tencent.tinker.lib.e.c_2 retry = com.tencent.tinker.lib.e.c_2.a(context);
                retry.onPatchStart(path);
                patchReporter.a(new Intent().putExtra("patch_path", path));
                PatchResult result = new PatchResult();
                result.rawPatchFilePath = path;
                long begin = SystemClock.elapsedRealtime();
                try {
                    result.isSuccess = upgradePatch.tryPatch(context, path, result);
                } catch (Throwable t) {
                    result.e = t;
                    patchReporter.a(patch, t);
                }
                result.costTime = SystemClock.elapsedRealtime() - begin;
                patchReporter.a(patch, result.isSuccess, result.costTime);
                retry.onPatchEnd();
                patching = false;
                context.startService(new Intent(context, resultService)
                        .putExtra(DefaultTinkerResultService.RESULT_EXTRA, result));
            }
        }, "tinker-patch").start();
    }
}
