// Robolectric shadow standing in for the qmsp native library (libqmp) behind
// com.tencent.qmsp.sdk.u.U's native method; named in robolectric.properties. The library's answer
// is opaque and no caller reads it: the stand-in answers an empty string.
package com.tencent.qmsp.sdk.shadows;

import android.app.Activity;
import android.content.Context;

import com.tencent.qmsp.sdk.u.U;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = U.class, isInAndroidSdk = false)
public class ShadowU {
    @Implementation
    protected static String a(Context context, int caller, Activity activity, String arg) {
        return "";
    }
}
