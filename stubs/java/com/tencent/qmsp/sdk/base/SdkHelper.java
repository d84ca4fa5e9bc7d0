// Stand-in for the qmsp security SDK's SdkHelper. getSdkInfo answers what the stand-in core was
// started with; the cleaning flags and requests serve the native core, which isn't here.
package com.tencent.qmsp.sdk.base;

import android.content.Context;

import com.tencent.qmsp.sdk.core.SdkCore;

public class SdkHelper {
    public static String getSdkInfo(Context context, String key, int flags) {
        return SdkCore.info();
    }

    public static void setFlags(Context context, boolean cleanTypeB, boolean cleanTables) {
    }

    public void process(SdkRequest request) {
    }
}
