/*
 * Answers the upload library's questions about the device network by reading the Device.Network,
 * NetworkDash and WifiDash helpers on each call, caching nothing. getCurrentNetworkCategory turns
 * the current NetworkState into a small number, and the three tuning getters switch on that number
 * to pick file concurrency, socket count and batch size. The only state held is the list of
 * listeners built by registerNetworkStateObserver, which keeps each wrapper reachable after it is
 * handed to NetworkDash.
 */
package com.tencent.abcmouse.upload;

import com.tencent.base.os.info.NetworkDash;
import com.tencent.base.os.info.NetworkState;
import com.tencent.base.os.info.NetworkStateListener;
import com.tencent.base.os.info.ServiceProvider;
import com.tencent.upload.common.UploadConfiguration;
import com.tencent.upload.uinterface.IUploadEnv;

import java.util.ArrayList;

/**
 * UploadUtils creates one instance and passes it to UploadServiceBuilder.init when the upload
 * singleton is built.
 */
public final class UploadNetworkEnv implements IUploadEnv {
    /**
     * 网络观察者集合
     */
    private ArrayList<NetworkStateListener> listeners = new ArrayList<NetworkStateListener>();

    /**
     * @return 网络是否可用
     */
    @Override
    public boolean isAvailable() {
        // These four checks each delegate straight to Device.Network, so the answer reflects the
        // moment of the call.
        return com.tencent.base.os.Device.Network.isAvailable();
    }

    /**
     * @return 网络是否是wap网络
     */
    @Override
    public boolean isWap() {
        return com.tencent.base.os.Device.Network.isWap();
    }

    /**
     * @return 移动网络是否可用
     */
    @Override
    public boolean isMobile() {
        return com.tencent.base.os.Device.Network.isMobile();
    }

    /**
     * @return wifi是否可用
     */
    @Override
    public boolean isWifi() {
        return com.tencent.base.os.Device.Network.isWifi();
    }

    /**
     * @return 返回数字1/2/3/6表示不同网络类型，WIFI,3G,2G,4G，未定义网络类型默认返回0
     * @brief 返回网络类型
     */
    @Override
    public int getCurrentNetworkCategory() {
        // Stays 0 when NetworkDash has no current state or its type is none of the four handled
        // cases.
        int netCategory = 0;
        // The codes do not follow speed order: MOBILE_3G maps to 2 and MOBILE_2G to 3, while 4G is
        // 6, so a 3G device yields 2 and a WIFI device yields 1.
        NetworkState netState = NetworkDash.getCurrState();
        if (netState != null) {
            switch (netState.getType()) {
                case MOBILE_2G:
                    netCategory = 3;
                    break;
                case MOBILE_3G:
                    netCategory = 2;
                    break;
                case MOBILE_4G:
                    netCategory = 6;
                    break;
                case WIFI:
                    netCategory = 1;
                    break;
            }
        }
        return netCategory;
    }

    /**
     * @return 返回数字1/2/3表示不同运营商，1中国移动，2中国联通，3中国电信，其它运营商默认返回0
     */
    @Override
    public int getMobileOperatorCategory() {
        // Stays 0 for any provider other than the three handled constants.
        int operCategory = 0;
        ServiceProvider provider = NetworkDash.getAccessPoint().getProvider();
        switch (provider) {
            case CHINA_MOBILE:
                operCategory = 1;
                break;
            case CHINA_UNICOM:
                operCategory = 2;
                break;
            case CHINA_TELECOM:
                operCategory = 3;
                break;
        }
        return operCategory;
    }

    /**
     * @return 运营商名称
     */
    @Override
    public String getProviderName() {
        // Unlike getMobileOperatorCategory, which asks the current access point for its provider,
        // this asks NetworkDash for the provider directly.
        return NetworkDash.getProvider().getName();
    }

    /**
     * @return 网络接入点名称
     */
    @Override
    public String getApnName() {
        return NetworkDash.getApnName();
    }

    /**
     * @return WIFI Mac地址
     */
    @Override
    public String getBSSID() {
        return com.tencent.base.os.info.WifiDash.getBSSID();
    }

    /**
     * @param observer 网络变化观察者
     * @brief 注册网络变化观察者，并持有监听器的强引用
     */
    @Override
    public void registerNetworkStateObserver(final UploadConfiguration.NetworkStateObserver observer) {
        // Each call wraps the observer in a fresh listener, so registering the same observer twice
        // gives two listeners and two callbacks per network change.
        NetworkStateListener listener = new NetworkStateListener() {
            @Override
            public void onNetworkStateChanged(NetworkState oldState, NetworkState newState) {
                boolean isAvailable = false;
                // Only the new state is used: a null new state is reported as unavailable,
                // otherwise its isConnected value is passed on.
                if (newState != null) {
                    isAvailable = newState.isConnected();
                }
                observer.onStateChanged(isAvailable);
            }
        };
        // Kept in the list as well as registered with NetworkDash; entries are never removed here,
        // so the list grows by one per registration.
        listeners.add(listener);
        NetworkDash.addListener(listener);
    }

    /**
     * 上传版本控制,用于定制控制上传
     */
    @Override
    public int getUploadVersion() {
        // Returns 1 on every call.
        int version = 1;
        try {
            version = Integer.parseInt("1");
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 文件并发上传的最大个数
     */
    @Override
    public int getFileConcurrentCount() {
        // Traced per category: 1, 2 and 3 each parse "3", while 6 and any unlisted value,
        // including 0 for an unknown network, keep the starting 3, so every network gets 3
        // concurrent files.
        int fileConcurrent = 3;
        switch (getCurrentNetworkCategory()) {
            case 1:
                try {
                    fileConcurrent = Integer.parseInt("3");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    fileConcurrent = Integer.parseInt("3");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    fileConcurrent = Integer.parseInt("3");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                break;
        }
        return fileConcurrent;
    }

    /**
     * 上传使用的最大socket个数
     */
    @Override
    public int getSocketCount() {
        // Same pattern as getFileConcurrentCount: every category, known or not, ends with 2
        // sockets.
        int socketCount = 2;
        switch (getCurrentNetworkCategory()) {
            case 1:
                try {
                    socketCount = Integer.parseInt("2");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    socketCount = Integer.parseInt("2");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    socketCount = Integer.parseInt("2");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                break;
        }
        return socketCount;
    }

    /**
     * 每批上传的最大BATCH数
     */
    @Override
    public int getBatchControlCount() {
        // Same pattern again: every category, including 0 and 6, ends with a batch count of 8.
        int batchCount = 8;
        switch (getCurrentNetworkCategory()) {
            case 1:
                try {
                    batchCount = Integer.parseInt("8");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    batchCount = Integer.parseInt("8");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    batchCount = Integer.parseInt("8");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                break;
        }
        return batchCount;
    }
}
