package com.tencent.tiny.network;

/**
 * Told on every connectivity change whether a network is available.
 */
public interface INetworkListener {

    void onNetworkChange(boolean networkAvailable);
}
