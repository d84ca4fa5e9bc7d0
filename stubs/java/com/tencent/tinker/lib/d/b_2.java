// Stand-in for Tinker's TinkerApplicationHelper (obfuscated b_2; a = the current patch version):
// the version that the patch record names (TinkerLoader puts it in its result before checking the
// patch, so also when the load then fails), or "" without a patch.
package com.tencent.tinker.lib.d;

import com.tencent.tinker.entry.ApplicationLike;
import com.tencent.tinker.loader.TinkerLoader;

public class b_2 {
    public static String a(ApplicationLike applicationLike) {
        String version = applicationLike.getTinkerResultIntent() == null ? null
                : applicationLike.getTinkerResultIntent().getStringExtra(TinkerLoader.EXTRA_VERSION);
        return version == null ? "" : version;
    }
}
