// Stand-in for the upload SDK's IUploadConfig: the settings the host hands the upload service.
package com.tencent.upload.uinterface;

public interface IUploadConfig {
    boolean isReleaseMode();

    String getQUA3();

    UploadImageSize getUploadImageSize(UploadImageSize uploadImageSize, int i, AbstractUploadTask abstractUploadTask);

    String getDeviceInfo();

    long getCurrentUin();

    int getMaxNum();

    int getConnectTimeout();

    int getDataTimeout();

    int getTimeoutRetryCount();

    int getMaxConcurrentNum();

    String getUploadPort();

    int getVideoPartRetryCount();

    int getVideoFileRetryCount();

    int getResendCount();

    boolean enableBitmapNativeAlloc();

    boolean isPictureNeedToCompress(String filePath);

    String getPhotoOptUrl();

    String getPhotoHostUrl();

    String getPhotoBakUrl();

    String getVideoOptUrl();

    String getVideoHostUrl();

    String getVideoBakUrl();

    String getOtherOptUrl();

    String getOtherHostUrl();

    String getOtherBakUrl();

    boolean canHoldSystemLock();

    String getChangeRouteRetCodes();

    String getNetworkUnavailableRetCodes();

    String getMobileLogUrl();

    int getDoNotFragment();

    long getRecentRouteExpire();

    int getWifiOperator();

    String getExifTagCode(String s);

    String getMaxSegmentSizeArray();

    float getPictureQuality(String s);

    int getAppId();

    int getCompressToWebpFlag();

    int getGifUploadLimit(int fileType);

    class UploadImageSize {
        public final int width;
        public final int height;
        public final int quality;

        public UploadImageSize(int width, int height, int quality) {
            this.width = width;
            this.height = height;
            this.quality = quality;
        }
    }
}
