package com.tencent.abcmouse.util;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.tinylogsdk.util.CommonUtil;

/**
 * The name of the process this code runs in; the main process carries the application's process
 * name (by default the package name), the others a suffix such as ":wns".
 */
public class ProcessUtils {

    /** Null without a context or when the system does not list this process. */
    public static String myProcessName(Context context) {
        return context == null ? null : CommonUtil.getProcessName(context);
    }

    public static boolean isMainProcess(Context context) {
        String name = myProcessName(context);
        return !TextUtils.isEmpty(name) && name.equals(context.getApplicationInfo().processName);
    }
}
