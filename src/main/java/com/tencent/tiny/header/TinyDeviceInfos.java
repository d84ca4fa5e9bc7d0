package com.tencent.tiny.header;

import android.content.Context;
import android.os.Build;

/**
 * The device fields the channel sends with its connection: IMSI (empty, since the app does not
 * read the SIM), phone model, OS and the caller's custom info.
 */
public class TinyDeviceInfos {

    private final String customInfo;

    public TinyDeviceInfos(Context context, String customInfo) {
        this.customInfo = customInfo == null ? "" : customInfo;
    }

    public String getImsi() {
        return "";
    }

    public String getPhoneModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    public String getOs() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public String getCustomInfo() {
        return customInfo;
    }
}
