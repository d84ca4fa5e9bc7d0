package com.tencent.tiny.network;

public interface INetworkListener {

    void onNetworkChange(boolean networkAvailable);
}
