// Stand-in for the WNS base library's network type (what NetworkState.getType answers).
package com.tencent.base.os.info;

public enum NetworkType {
    NONE, WIFI, MOBILE_2G, MOBILE_3G, MOBILE_4G, ETHERNET, OTHERS;

    public boolean isMobile() {
        return this == MOBILE_2G || this == MOBILE_3G || this == MOBILE_4G;
    }
}
