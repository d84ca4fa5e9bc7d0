// Stand-in for the upload SDK's IUploadEnv: the network facts the host hands the upload service.
package com.tencent.upload.uinterface;

import com.tencent.upload.common.UploadConfiguration;

public interface IUploadEnv {
    boolean isAvailable();

    boolean isWap();

    boolean isMobile();

    boolean isWifi();

    int getCurrentNetworkCategory();

    int getMobileOperatorCategory();

    String getProviderName();

    String getApnName();

    String getBSSID();

    void registerNetworkStateObserver(UploadConfiguration.NetworkStateObserver observer);

    int getUploadVersion();

    int getFileConcurrentCount();

    int getSocketCount();

    int getBatchControlCount();
}
