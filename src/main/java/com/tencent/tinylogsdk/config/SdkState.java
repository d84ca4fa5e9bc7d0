/*
 * Holds process-wide switches and identity values read by the logging code; pid and uid are fixed
 * at class load.
 */
package com.tencent.tinylogsdk.config;

import android.os.Process;

public class SdkState {

    public static boolean enabled = true;
    public static String logTag = "";
    public static String processName = "";
    public static final int pid = Process.myPid();
    public static final int uid = Process.myUid();

}
