// Stand-in for Tinker's DefaultPatchListener (obfuscated a_2; a(path, md5) = the patch check).
// A received patch runs only when the check answers 0; otherwise the load reporter hears the code.
package com.tencent.tinker.lib.a;

import android.content.Context;

import com.tencent.tinker.loader.shareutil.SharePatchInfo;

import java.io.File;

public class a_2 {
    public static final int ERROR_DISABLED = -1;
    public static final int ERROR_PATCH_FILE = -2;
    public static final int ERROR_PATCH_RUNNING = -3;

    protected final Context context;

    public a_2(Context context) {
        this.context = context;
    }

    public int onPatchReceived(String path) {
        com.tencent.tinker.lib.d.a_2 tinker = com.tencent.tinker.lib.d.a_2.a(context);
        int code = a(path, SharePatchInfo.md5(new File(path)));
        if (code == 0) {
            tinker.runPatch(path);
        } else {
            tinker.loadReporter.a(new File(path), code);
        }
        return code;
    }

    public int a(String path, String patchMd5) {
        com.tencent.tinker.lib.d.a_2 tinker = com.tencent.tinker.lib.d.a_2.a(context);
        if (!tinker.isTinkerEnabled()) {
            return ERROR_DISABLED;
        }
        if (patchMd5 == null || !new File(path).isFile()) {
            return ERROR_PATCH_FILE;
        }
        if (tinker.isPatching()) {
            return ERROR_PATCH_RUNNING;
        }
        return 0;
    }
}
