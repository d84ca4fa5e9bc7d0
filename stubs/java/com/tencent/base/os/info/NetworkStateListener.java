// Stand-in for the WNS base library's NetworkStateListener: told when the active network changes.
package com.tencent.base.os.info;

public interface NetworkStateListener {
    void onNetworkStateChanged(NetworkState oldState, NetworkState newState);
}
