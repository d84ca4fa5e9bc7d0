// Stand-in for Tinker's UpgradePatchRetry (obfuscated c_2: a(Context) = the instance,
// a(boolean) = enable retry, a() = retry at load). A patch that was started and never finished
// (the process died) is started again at the next start, when retry is enabled.
package com.tencent.tinker.lib.e;

import android.content.Context;

import com.tencent.tinker.loader.shareutil.SharePatchInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class c_2 {
    private static c_2 instance;
    private final Context context;
    private final File record;
    private boolean retryEnable;

    private c_2(Context context) {
        this.context = context;
        this.record = new File(SharePatchInfo.patchDirectory(context), "patch.retry");
    }

    public static synchronized c_2 a(Context context) {
        if (instance == null) {
            instance = new c_2(context);
        }
        return instance;
    }

    public void a(boolean enable) {
        retryEnable = enable;
    }

    /** Starts the unfinished patch again; true when one was started. */
    public boolean a() {
        if (!retryEnable || !record.isFile()) {
            return false;
        }
        String path;
        try {
            path = new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return false;
        }
        record.delete();
        if (!new File(path).isFile()) {
            return false;
        }
        com.tencent.tinker.lib.d.c_2.a(context, path);
        return true;
    }

    public void onPatchStart(String path) {
        record.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(record)) {
            out.write(path.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            a_2.a("Tinker.UpgradePatchRetry", e, "can't record the patch");
        }
    }

    public void onPatchEnd() {
        record.delete();
    }
}
