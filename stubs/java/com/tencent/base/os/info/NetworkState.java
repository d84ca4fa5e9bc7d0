// Stand-in for the WNS base library's NetworkState: the active network at one moment.
package com.tencent.base.os.info;

public class NetworkState {
    private final NetworkType type;
    private final boolean connected;
    private final String apnName;

    NetworkState(NetworkType type, boolean connected, String apnName) {
        this.type = type;
        this.connected = connected;
        this.apnName = apnName;
    }

    public NetworkType getType() {
        return type;
    }

    public boolean isConnected() {
        return connected;
    }

    String getApnName() {
        return apnName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NetworkState)) {
            return false;
        }
        NetworkState other = (NetworkState) o;
        return type == other.type && connected == other.connected && apnName.equals(other.apnName);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + apnName.hashCode() + (connected ? 1 : 0);
    }

    @Override
    public String toString() {
        return "NetworkState{" + type + (connected ? ", connected" : "") + ", apn=" + apnName + "}";
    }
}
