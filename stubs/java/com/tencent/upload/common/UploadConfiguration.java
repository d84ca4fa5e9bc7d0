// Stand-in for the upload SDK's UploadConfiguration, which holds the network observer type.
package com.tencent.upload.common;

public class UploadConfiguration {
    public interface NetworkStateObserver {
        void onStateChanged(boolean available);
    }
}
