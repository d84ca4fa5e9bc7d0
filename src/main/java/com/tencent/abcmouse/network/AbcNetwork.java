/*
 * Answers network questions by passing the application context from GlobalContext to NetworkUtils;
 * only isAvailable writes its result to the log.
 */
package com.tencent.abcmouse.network;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.NetworkUtils;

/**
 * 网络状态工具
 */
public class AbcNetwork {
    public static final String TAG = "AbcNetwork";

    /**
     * 当前网络是否可用
     */
    public static boolean isAvailable() {
        boolean isAvailable = NetworkUtils.isAvailable(GlobalContext.getContext());
        Logger.log(TAG, "isAvailable:" + isAvailable);
        return isAvailable;
    }

    /**
     * 当前WiFi是否连接
     */
    public static boolean isWifiConnected() {
        return NetworkUtils.isWifiConnected(GlobalContext.getContext());
    }

}
