// Stand-in for Tinker's TinkerServiceInternals (obfuscated b_2; a = kill the patch service's
// process). The stand-in patches on a thread of the app's own process, so there is no such
// process, and nothing is killed.
package com.tencent.tinker.lib.e;

import android.content.Context;

public class b_2 {
    public static void a(Context context) {
    }
}
