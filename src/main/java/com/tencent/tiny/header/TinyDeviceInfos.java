package com.tencent.tiny.header;

import android.content.Context;
import android.os.Build;

/**
 * The device fields the channel sends in its header.
 */
public class TinyDeviceInfos {

    private final String customInfo;

    public TinyDeviceInfos(Context context, String customInfo) {
        this.customInfo = customInfo == null ? "" : customInfo;
    }

    // The subscriber id needs a phone permission the channel does not ask for, so it stays empty.
    public String getImsi() {
        return "";
    }

    public String getPhoneModel() {
        return Build.MODEL;
    }

    public String getOs() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public String getCustomInfo() {
        return customInfo;
    }
}
