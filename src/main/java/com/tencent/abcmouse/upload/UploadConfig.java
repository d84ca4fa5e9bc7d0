/*
 * Supplies the upload SDK with configuration, mostly as fixed values: timeouts, retry counts,
 * ports, size limits and the app id. Only a few getters read live data: the QUA string from
 * AppConfig, the two "other" upload addresses from the WNS config, and the operator from
 * ExtraConfig. Most photo and video URL getters return null.
 */
package com.tencent.abcmouse.upload;

import android.text.TextUtils;

import com.tencent.abcmouse.AppConfig;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;
import com.tencent.upload.uinterface.AbstractUploadTask;
import com.tencent.upload.uinterface.IUploadConfig;
import com.tencent.wns.config.ExtraConfig;

public class UploadConfig implements IUploadConfig {


    @Override
    public boolean isReleaseMode() {
        return false;
    }

    @Override
    public String getQUA3() {
        return AppConfig.getQUA();
    }

    @Override
    public UploadImageSize getUploadImageSize(UploadImageSize uploadImageSize, int i, AbstractUploadTask abstractUploadTask) {
        return new UploadImageSize(0, 0, 0);
    }

    @Override
    public String getDeviceInfo() {
        return null;
    }

    @Override
    public long getCurrentUin() {
        // The same fixed uin is returned on every call, whoever is using the app.
        long uin = 2835686365L;
        return uin;
    }

    @Override
    public int getMaxNum() {
        return 500;
    }

    @Override
    public int getConnectTimeout() {
        return 20;
    }

    @Override
    public int getDataTimeout() {
        return 60;
    }

    @Override
    public int getTimeoutRetryCount() {
        return 2;
    }

    @Override
    public int getMaxConcurrentNum() {
        return 1;
    }

    @Override
    public String getUploadPort() {
        // Ports are given as a single comma-separated string.
        return "80,443,8080,14000";
    }

    @Override
    public int getVideoPartRetryCount() {
        return 3; // 视频断点续传每一片的重试次数,默认3次
    }

    @Override
    public int getVideoFileRetryCount() {
        return 2; //默认为2次
    }

    @Override
    public int getResendCount() {
        return 3;
    }

    @Override
    public boolean enableBitmapNativeAlloc() {
        // This depends on the public nativeAllocMode field. With its default of -1 it returns
        // true, and setting it to 0 turns native allocation off.
        return nativeAllocMode == -1 || nativeAllocMode == 1;
    }

    // 是否能压缩图片
    @Override
    public boolean isPictureNeedToCompress(String filePath) {
        return false;
    }

    @Override
    public String getPhotoOptUrl() {
        return null;
    }

    @Override
    public String getPhotoHostUrl() {
        return "mobilelog.upqzfile.com";
    }

    @Override
    public String getPhotoBakUrl() {
        return null;
    }

    @Override
    public String getVideoOptUrl() {
        return null;
    }

    @Override
    public String getVideoHostUrl() {
        return null;
    }

    @Override
    public String getVideoBakUrl() {
        return null;
    }

    @Override
    public String getOtherOptUrl() {
        Logger.info("ABCUploadConfig", "getOtherOptUrl()");
        // Reads key OptimumIP_OTHERUP from the PhotoSvrList section of the WNS config, and logs
        // each call. getOtherBakUrl reads BackupIP_OTHERUP in the same way.
        return ABCWnsConfigParser.getStringConfig("PhotoSvrList", "OptimumIP_OTHERUP", "");
    }

    @Override
    public String getOtherHostUrl() {
        return null;
    }

    @Override
    public String getOtherBakUrl() {
        Logger.info("ABCUploadConfig", "getOtherBakUrl()");
        return ABCWnsConfigParser.getStringConfig("PhotoSvrList", "BackupIP_OTHERUP", "");
    }

    @Override
    public boolean canHoldSystemLock() {
        return false;
    }

    @Override
    public String getChangeRouteRetCodes() {
        // Return codes are listed as one comma-separated string.
        return "104,115,11,2";
    }

    @Override
    public String getNetworkUnavailableRetCodes() {
        return null;
    }

    @Override
    public String getMobileLogUrl() {
        return null;
    }

    @Override
    public int getDoNotFragment() {
        return 1;
    }

    @Override
    public long getRecentRouteExpire() {
        // 7 days × 24 h × 3600 s × 1000 ms = 604800000 ms.
        return 604800000; //七天
    }

    @Override
    public int getWifiOperator() {
        // A null or empty operator string returns 0, and text that is not a number is caught by
        // the NumberFormatException handler and also returns 0. For example, "12" returns 12.
        try {
            String operator = ExtraConfig.readOperator();
            if (!TextUtils.isEmpty(operator)) {
                return Integer.parseInt(operator);
            }
        } catch (NumberFormatException ex) {
            //no-op
        }
        return 0;
    }

    @Override
    public String getExifTagCode(String s) {
        return "";
    }

    @Override
    public String getMaxSegmentSizeArray() {
        // Three segment sizes in a pipe-separated string, from largest to smallest.
        return "1440|1200|700";
    }

    @Override
    public float getPictureQuality(String s) {
        return 0f;
    }

    @Override
    public int getAppId() {
        return 1000469;
    }

    /**
     * 为 -1 或 1 时启用 native 分配
     */
    public int nativeAllocMode = -1;

    @Override
    public int getCompressToWebpFlag() {
        return 0;
    }

    @Override
    public int getGifUploadLimit(int fileType) {
        // The limits are 2097152 = 2×1024×1024 for type 2, 819200 = 800×1024 for type 3, and
        // 5242880 = 5×1024×1024 shared by types 1 and 6. Every other file type gets 0.
        switch (fileType) {
            case 2:
                return 2097152;
            case 3:
                return 819200;
            case 1:
            case 6:
                return 5242880;

            default:
                return 0;
        }
    }
}
