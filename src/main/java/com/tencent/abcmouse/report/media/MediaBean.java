/*
 * Mutable holder for one playback session's metrics, read field by field by
 * DcReportMedia.reportMedia to fill a report record. Empty-string defaults let the reporter leave
 * out unset text fields, while numeric fields default to 0 and are always reported. setUrl also
 * derives isLocalRes, which MediaReport checks before turning an error into a network error.
 * MediaReport overwrites the media id before each report, so the bean carries that session's
 * identity into every record.
 */
package com.tencent.abcmouse.report.media;

import android.webkit.URLUtil;

public class MediaBean {
    /**
     * These are the values stored in dnsIp and reported as dns_ip.
     */
    public static final int NO_DNS_IP = 0;
    public static final int HTTP_DNS_IP = 1;
    public static final int WNS_DNS_IP = 2;

    /**
     * Overwritten by MediaReport.report with masterId_sessionId before every report, so a value
     * set by callers does not reach the record through that path.
     */
    private String mediaId = "";
    private int loop = 0;
    private String serverIp = "";
    private String url = "";
    private int playProgress = 0;
    private int bufferOccurred = 0;
    private int seekCount = 0;
    private long duration = 0;
    private int cacheState = 0;
    private int downloadRet = 0;
    private int dnsIp = 0; //dns ip的来源
    private String videoResolution="";//视频分辨率
    /**
     * Because this default is non-empty, media_type is reported even when no type was set.
     */
    private String mediaType = "-1";//-1:默认未配置值
    private String cid = "";
    private int errorReportTime = 0;
    private boolean isLocalRes = false; //默认是非本地资源

    /**
     * getmediaId and getMediaId, and both setters, read and write the same mediaId field.
     */
    public String getmediaId() {
        return mediaId;
    }

    public void setmediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Any url that URLUtil.isNetworkUrl does not accept as an http or https URL marks the bean as
     * local, a file path for example. The flag and the url are both updated on every call.
     */
    public void setUrl(String url) {
        setLocalRes(!URLUtil.isNetworkUrl(url));
        this.url = url;
    }

    public int getPlayProgress() {
        return playProgress;
    }

    public void setPlayProgress(int playProgress) {
        this.playProgress = playProgress;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getBufferOccurred() {
        return bufferOccurred;
    }

    public void setBufferOccurred(int bufferOccurred) {
        this.bufferOccurred = bufferOccurred;
    }

    public int getSeekCount() {
        return seekCount;
    }

    public void setSeekCount(int seekCount) {
        this.seekCount = seekCount;
    }

    public int getCacheState() {
        return cacheState;
    }

    public void setCacheState(int cacheState) {
        this.cacheState = cacheState;
    }

    public int getDownloadRet() {
        return downloadRet;
    }

    public void setDownloadRet(int downloadRet) {
        this.downloadRet = downloadRet;
    }

    public int getDnsIp() {
        return dnsIp;
    }

    public void setDnsIp(int dnsIp) {
        this.dnsIp = dnsIp;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public  int getLoop() {
        return loop;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    public String getVideoResolution() {
        return videoResolution;
    }

    public void setVideoResolution(String videoResolution) {
        this.videoResolution = videoResolution;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public int getErrorReportTime() {
        return errorReportTime;
    }

    public void setErrorReportTime(int errorReportTime) {
        this.errorReportTime = errorReportTime;
    }

    public boolean isLocalRes() {
        return isLocalRes;
    }

    /**
     * A direct call overrides the flag that setUrl derived, and a later setUrl recomputes it.
     */
    public void setLocalRes(boolean localRes) {
        isLocalRes = localRes;
    }

    /**
     * Used in MediaReport's log line. It includes errorReportTime and isLocalRes, which
     * reportMedia does not send.
     */
    @Override
    public String toString() {
        return "MediaBean{" +
                "mediaId='" + mediaId + '\'' +
                ", loop=" + loop +
                ", serverIp='" + serverIp + '\'' +
                ", url='" + url + '\'' +
                ", playProgress=" + playProgress +
                ", bufferOccurred=" + bufferOccurred +
                ", seekCount=" + seekCount +
                ", duration=" + duration +
                ", cacheState=" + cacheState +
                ", downloadRet=" + downloadRet +
                ", dnsIp=" + dnsIp +
                ", videoResolution='" + videoResolution + '\'' +
                ", mediaType='" + mediaType + '\'' +
                ", cid='" + cid + '\'' +
                ", errorReportTime=" + errorReportTime +
                ", isLocalRes=" + isLocalRes +
                '}';
    }
}
