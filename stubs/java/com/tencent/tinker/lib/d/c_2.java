// Stand-in for Tinker's TinkerInstaller (obfuscated c_2): a(applicationLike, ...) = install,
// a(log) = set the log implementation, a(context, path) = receive an upgrade patch (handed to the
// patch listener, which checks it and has it run).
package com.tencent.tinker.lib.d;

import android.content.Context;

import com.tencent.tinker.entry.ApplicationLike;
import com.tencent.tinker.lib.b.f;
import com.tencent.tinker.lib.service.DefaultTinkerResultService;

public class c_2 {

    public static a_2 a(ApplicationLike applicationLike, com.tencent.tinker.lib.c.a_2 loadReporter,
                        com.tencent.tinker.lib.c.b_2 patchReporter, com.tencent.tinker.lib.a.a_2 patchListener,
                        Class<? extends DefaultTinkerResultService> resultServiceClass, f upgradePatch) {
        a_2 tinker = a_2.a(applicationLike.getApplication());
        tinker.install(applicationLike.getTinkerFlags(), applicationLike.getTinkerResultIntent(), loadReporter,
                patchReporter, patchListener, resultServiceClass, upgradePatch);
        return tinker;
    }

    public static void a(com.tencent.tinker.lib.e.a_2.a_3 imp) {
        com.tencent.tinker.lib.e.a_2.setImpl(imp);
    }

    public static void a(Context context, String patchLocation) {
        a_2.a(context).patchListener.onPatchReceived(patchLocation);
    }
}
