/*
 * Callbacks NetworkReceiver invokes on each connectivity change: enable when connected, otherwise
 * disable.
 */
package com.tencent.abcmouse.network;

public interface INetworkListener {
    void onNetworkEnable();

    void onNetworkDisable();
}
