/*
 * Holds the playback flow and reporting shared by the ARM video controllers, while subclasses
 * supply the player calls such as setDataSource, start, seekTo and the getters. playUrl moves work
 * onto the main thread, and startPlay rewrites the url through a CDN racing record, adds a Host
 * header, then resumes or only prepares. Player callbacks arrive in the IVideoListenerCallback
 * methods, which update counters, send report events and forward to listener. An error on a
 * network source with a CDN record sets needsRetry and saves the position, so the next resume runs
 * retryPlay to reload the source and seek back. destroy releases the player and, after any error,
 * uploads logs while a stored preference says they have not been sent.
 */
package com.tencent.abcmouse.video.controller;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.cdn.CdnBean;
import com.tencent.abcmouse.cdn.CdnRacingUtil;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.network.AbcNetwork;
import com.tencent.abcmouse.report.media.IMediaReport;
import com.tencent.abcmouse.report.media.MediaBean;
import com.tencent.abcmouse.report.media.MediaReport;
import com.tencent.abcmouse.util.NetworkUtils;
import com.tencent.abcmouse.util.SharePreferencesUtils;
import com.tencent.abcmouse.widget.LogUploaderUtils;
import com.tencent.edu.arm.player.ARMPlayer;
import com.tencent.edu.arm.player.IMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.IVideoListenerCallback;
import org.cocos2dx.lib.VideoListenerCallback;

/**
 * ARM播放器控制器基类
 */
public abstract class BaseArmVideoController implements IVideoListenerCallback
{
    public Context context;
    public VideoListenerCallback listener;
    public MediaBean mediaBean = new MediaBean();
    public IMediaReport mediaReport = new MediaReport();
    public boolean isAsset = false;                  //是否是播放app内资源
    public String localFilePath;                     //播放app内资源的路径
    /**
     * Created by the subclass initAndPlay; while it is null, a playUrl call from another thread
     * does nothing.
     */
    public Handler handler;
    /**
     * Last buffering percent, copied into mediaBean as the download result by fillMediaBean.
     */
    private int bufferPercent = 0;
    private int seekCount = 0;
    /**
     * Becomes 1 at the first buffer-start info and is not reset anywhere in this class.
     */
    private int bufferStarted = 0;

    // httpDns返回前的原始地址
    private String url = "";
    // 记录临时播放的位置
    private long currentPosition = 0;
    // 域名解析后的地址
    private String realUrl = "";
    // 播放出错标志
    private boolean hasError = false;

    private ArrayList<String> urls = new ArrayList<>();

    /**
     * <p>设置contentId</p>
     * @param cid 内容id一般为共创ID
     */
    public void setCid(String cid){
        mediaBean.setCid(cid);
    }

    /**
     * 解析并播放
     */
    public void resolveAndPlay(final String url, final boolean isReset, final boolean isAutoPlay) {
        Logger.info("BaseArmVideoController", "exehttpDns() url=" + url + " isDirectPlay=" + isReset);

        // With isReset false only the log line runs; switchVideoUrl always passes true.
        if(isReset) {
            playUrl(url, isAutoPlay);
        }
    }

    public String getUrl() {
        return this.url;
    }

    public void playUrl(final String url, final boolean isAutoPlay) {
        // On the main thread startPlay runs at once; elsewhere it is posted to handler and runs
        // later.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            startPlay(url, isAutoPlay);
        } else if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startPlay(url, isAutoPlay);
                }
            });
        }
    }

    private void startPlay(String url, boolean isAutoPlay) {
        // Stored before any rewrite, so retryPlay and onDataSourceUrl work from the url as given.
        this.url = url;
        Logger.info("BaseArmVideoController", "startPlay url:" + url);
        mediaBean.setUrl(url);
        //将域名替换为Ip
        try {
            // With a record the url is rewritten to the record's domain and, for an IPv4 record,
            // to the bare ip.
            dnsRecord = CdnRacingUtil.findRacingCdn(url);
            if (dnsRecord != null) {
                String ip = dnsRecord.getIp();

                boolean isIpV4 = NetworkUtils.isIPV4Address(ip);
                Uri uri = Uri.parse(url);
                //包含ip
                if (isIpV4) {

                    // Swaps the getDomainRoot part of the url's host for the record's domain root,
                    // then replaces the first match of the new host with the ip; the Host header
                    // built below still names the record's domain.
                    String replaceHost = url.replace(CdnRacingUtil.getDomainRoot(uri.getHost()), CdnRacingUtil.getDomainRoot(dnsRecord.getDomain()));
                    Uri uri1 = Uri.parse(replaceHost);
                    realUrl = replaceHost.replaceFirst(uri1.getHost(), ip);
                    // Records the record's ipType when an IPv4 address is used; the other branches
                    // record 0.
                    mediaBean.setDnsIp(dnsRecord.getIpType());

                } else {
                    realUrl = url.replace(CdnRacingUtil.getDomainRoot(uri.getHost()), CdnRacingUtil.getDomainRoot(dnsRecord.getDomain()));
                    mediaBean.setDnsIp(0);
                }

                Logger.info("BaseArmVideoController", "isIpV4=" + isIpV4 + " realUrl=" + realUrl + " ip=" + ip);
                if (listener != null) {
                    // The listener gets the url as given, not the rewritten realUrl.
                    listener.onDataSourceUrl(this.url);
                }
                if (isCached(this.url)) {
                    mediaBean.setCacheState(1);
                }
                mediaBean.setServerIp(ip);

                //设置host
                Map<String, String> headers = buildHeaders(dnsRecord.getDomain());
                setDataSource(realUrl, headers);

                if (isAutoPlay) {
                    // Goes through resume, so a pending retry flag makes this call retryPlay
                    // instead of start.
                    resume(false);
                } else {
                    // Without autoplay the source is only prepared, and playback waits for a later
                    // resume or start.
                    prepareAsync();
                }
            } else {
                // No record: the given url is played unchanged and without headers.
                realUrl = url;
                mediaBean.setDnsIp(0);
                if (listener != null) {
                    listener.onDataSourceUrl(this.url);
                }

                if (isCached(this.url)) {
                    mediaBean.setCacheState(1);
                }
                setDataSource(realUrl, null);

                if (isAutoPlay) {
                    resume(false);
                } else {
                    prepareAsync();
                }
            }
            // Reached only if nothing above threw; any exception is only logged, with no report
            // and no playback.
            reportEvent(mediaBean, "onPrepareAsync", 0, "");
        } catch (Exception e) {
            Logger.info("BaseArmVideoController", "startPlay exception", e);
        }
    }

    /**
     * 切换视频播放地址
     * @param url 地址
     * @param playImmediately true 立即播放，false 隐藏封面,当用户触发播放之后再播放
     */
    public void switchVideoUrl(String url, boolean playImmediately)
    {
        Logger.info("BaseArmVideoController", "switchVideoUrl url:" + url);
        // Pausing first lets the base pause report onPause and save the position, unless a
        // subclass overrides pause.
        pause();

        mediaBean.setUrl(url);
        reportEvent(mediaBean, "onSwitch", 0, "");

        // 域名解析和播放
        resolveAndPlay(url, true, playImmediately);

        if ( listener != null ) {
            // Runs right after resolveAndPlay returns, which off the main thread can be before
            // startPlay has run.
            listener.onSwitch();
        }

    }

    /**
     * Host请求头
     * @param host
     * @return
     */
    private Map<String, String> buildHeaders(String host) {

        Map<String, String> headers = new HashMap<>();
        // An empty host gives an empty map, never null, so the source gets no Host header.
        if (!TextUtils.isEmpty(host)) {
            headers.put("Host", host);
        }
        Logger.info("BaseArmVideoController", "host=" + host);
        return headers;
    }

    /**
     * <p>视频资源是否已缓存</p>
     * @param videoUrl
     * @return
     */
    public boolean isCached(String videoUrl)
    {
        // startPlay and retryPlay use this to set cacheState 1 in the report.
        boolean isCache = ARMPlayer.isMediaCached(videoUrl);
        Logger.info("BaseArmVideoController", videoUrl + " isCache=" + isCache);
        return isCache;
    }

    /**
     *  视频是否已缓存,并且使用缓存
     *
     * @param videoUrl
     * @return
     */
    public boolean isUsingLocalCache(String videoUrl)
    {
        boolean isCache = ARMPlayer.isMediaCached(videoUrl);
        boolean isUseLocalCache = isPlayLocalFile();

        Logger.info("BaseArmVideoController", videoUrl + " isCache=" + isCache + " isUseLocalCache=" + isUseLocalCache);

        // True only when the media is cached and the subclass player also says it is playing the
        // local file.
        return isCache && isUseLocalCache;
    }

    /**
     * Set by startPlay and retryPlay; onError retries only when it is non-null, and onCompletion
     * passes it to adjustCdnWeight.
     */
    private CdnBean dnsRecord;

    // 需要重试播放标志
    private boolean needsRetry = false;
    /**
     * Counts errors that qualified for a retry and is compared with CdnRacingUtil.racingCount in
     * onError.
     */
    private int errorRetryCount = 0;

    private int playCount = 0;

    /**
     * 暂停
     */
    @Override
    public void pause() {
        reportEvent(mediaBean, "onPause", 0, "");
        // Saved so retryPlay can seek back to it.
        currentPosition = getCurrentPosition();
    }

    /**
     * 播放
     * @param isResume true 恢复播放，false 开始播放
     */
    public void resume(boolean isResume) {
        // Runs retryPlay only after onError set needsRetry and a url was played; asset errors
        // never set needsRetry.
        if (needsRetry && !TextUtils.isEmpty(url)) { // 需要重试
            Logger.info("BaseArmVideoController", "hasError() reset play video. url=" + url);
            retryPlay();
        } else {
            if (isResume) {
                reportEvent(mediaBean, "onResume", 0, "");
            } else {
                reportEvent(mediaBean, "onStart", 0, "");
            }
            start();
        }
    }

    /**
     * 重新播放
     */
    public void retryPlay() {
        Logger.info("BaseArmVideoController", "retryPlay() mCurrentPosition=" + currentPosition + "  mUrl=" + url + " serverIp=" + mediaBean.getServerIp() + " dns_ip=" + mediaBean.getDnsIp());

        // Cleared first, so a resume during or after this retry starts normally instead of
        // retrying again.
        needsRetry = false;

        // Looked up again so that a weight lowered in onError can lead to another node.
        dnsRecord = CdnRacingUtil.findRacingCdn(url);
        // Without a record, the original url is replayed with no Host header.
        if (!TextUtils.isEmpty(url) && dnsRecord != null) {
            reportEvent(mediaBean, "onRetry", 0, "retry play.");
            String ip = dnsRecord.getIp();
            // A record with no ip still gets the domain-root swap, but serverIp is cleared.
            if (!TextUtils.isEmpty(ip)) {
                boolean isIpV4 = NetworkUtils.isIPV4Address(ip);
                if(isIpV4) {
                    Uri uri = Uri.parse(url);
                    String replaceHost = url.replace(CdnRacingUtil.getDomainRoot(uri.getHost()), CdnRacingUtil.getDomainRoot(dnsRecord.getDomain()));
                    Uri uri1 = Uri.parse(replaceHost);
                    realUrl = replaceHost.replaceFirst(uri1.getHost(), ip);

                    mediaBean.setDnsIp(dnsRecord.getIpType());

                } else {
                    // As in startPlay, a non-IPv4 record swaps only the domain root.
                    realUrl = url.replace(CdnRacingUtil.getDomainRoot(Uri.parse(url).getHost()), CdnRacingUtil.getDomainRoot(dnsRecord.getDomain()));
                    mediaBean.setDnsIp(0);
                }

                Logger.info("BaseArmVideoController", "isIpV4=" + isIpV4 + " realUrl=" + realUrl + " ip=" + ip);
                if (isCached(url)) {
                    mediaBean.setCacheState(1);
                }
                mediaBean.setServerIp(ip);
            } else {
                realUrl = url.replace(CdnRacingUtil.getDomainRoot(Uri.parse(url).getHost()), CdnRacingUtil.getDomainRoot(dnsRecord.getDomain()));
                mediaBean.setDnsIp(0);
                mediaBean.setServerIp("");
                if (isCached(url)) {
                    mediaBean.setCacheState(1);
                }
            }

            //设置host
            Map<String, String> headers = buildHeaders(dnsRecord.getDomain());
            setDataSource(realUrl, headers);
            // Seeks back to the position saved by pause or onError before playback starts.
            seekTo(currentPosition);

            // Starts only if the player is not already playing, while the branch without a record
            // below always starts.
            if(!isPlaying()) {
                Logger.info("BaseArmVideoController", "retryPlay auto play");
                start();
            }
        } else if (!TextUtils.isEmpty(url)) {
            realUrl = url;
            mediaBean.setDnsIp(0);
            setDataSource(realUrl, null);
            seekTo(currentPosition);
            start();
        }
    }

    /**
     * 释放资源
     */
    public void destroy()
    {
        reportEvent(mediaBean, "onDestroy", 0, "");
        // Reporting before release lets fillMediaBean still read the live player.
        release();
        // Later player callbacks still send reports but no longer reach a listener.
        listener = null;

        if ( hasError ) {
            // Upload happens only while the "HasUploadLog" preference is false; once set, later
            // errors upload nothing.
            boolean isUploadLogLog = SharePreferencesUtils.getBooleanSharePreference(context,
                    BaseArmVideoController.class.getSimpleName(), "HasUploadLog");
            Logger.info("BaseArmVideoController", "HasUploadLog="+isUploadLogLog);
            if (!isUploadLogLog){
                SharePreferencesUtils.setBooleanSharePreference(context,
                        BaseArmVideoController.class.getSimpleName(), "HasUploadLog", true);
                LogUploaderUtils.uploadLog(Account.masterId,1);
            }
        }
    }

    /**
     * <p>填充MediaBean</p>
     */
    public void fillMediaBean(){

        if ( mediaBean != null){
            mediaBean.setDownloadRet(bufferPercent);
            mediaBean.setSeekCount(seekCount);
            mediaBean.setBufferOccurred(bufferStarted);

            // A duration of 0 or less is recorded as 0.
            long  duration = getDuration() <= 0  ? 0 :  getDuration();
            mediaBean.setDuration(duration );

            // Percent played, rounded down: position 30000 of duration 120000 gives
            // 100*30000/120000 = 25; a zero duration gives 0 instead of dividing.
            int playProgress = getDuration() <= 0  ? 0 :  (int) (100 * getCurrentPosition() / getDuration());
            mediaBean.setPlayProgress(playProgress);
            // Before the size is known this gives "0x0", since the subclass getters return 0.
            mediaBean.setVideoResolution(getVideoWidth() + "x" + getVideoHeight());
        }
    }

    /**
     * <p>上报事件</p>
     * @param bean
     * @param operation
     * @param retCode
     * @param desc
     */
    public void reportEvent(MediaBean bean, String operation, int retCode, String desc){
        // eventDetail is just the code as text, e.g. "0" for retCode 0.
        reportEventDetail(bean, operation, retCode, desc, retCode + "");
    }

    /**
     * 清除重试标志
     */
    public void clearErrorFlag() {
        needsRetry = false;
    }

    /**
     * 上报事件
     * @param bean 媒体上报对象
     * @param operation 事件名称
     * @param retCode 错误码
     * @param desc 描述
     * @param eventDetail 事件名称和错误码
     */
    public void reportEventDetail(MediaBean bean, String operation, int retCode, String desc, String eventDetail) {
        // Refreshes the controller's own mediaBean, which is the bean every caller in these files
        // passes.
        fillMediaBean();
        mediaReport.report(operation, bean, retCode, desc, eventDetail);
    }

    /**
     * IVideoListenerCallback
     */
    @Override
    public boolean onError(IMediaPlayer mp, int errorType, int errorCode) {

        hasError = true;
        boolean isRetry = false;
        String desc = "errorType=" + errorType + " errorCode=" + errorCode;

        // Asset errors are reported here and skip the retry logic below.
        if ( isAsset ) {
            reportEventDetail(mediaBean, "onError", -1, desc, errorType + "_" + errorCode);
        }

        // Saved so retryPlay can resume from the point of failure.
        currentPosition = getCurrentPosition();

        //重试，决定怎么播放指定域名中的哪个节点
        //播放本地的、无网络、没有域名记录时不重试。
        if ( !isAsset && AbcNetwork.isAvailable() && dnsRecord != null ) {
            // A network error with no connection or no CDN record gets neither a report nor the
            // retry flag.
            errorRetryCount++;
            // With racingCount 3, errors one and two lower the node's weight and report
            // onErrorRetry; the third reports onError and passes isRetry false, though needsRetry
            // is still set.
            if ( errorRetryCount < CdnRacingUtil.racingCount ) {
                //调整权重;false代表失败
                CdnRacingUtil.adjustCdnWeight(dnsRecord, false);

                reportEventDetail(mediaBean, "onErrorRetry", -1, desc, errorType + "_" + errorCode);
                isRetry = true;
            } else {
                reportEventDetail(mediaBean, "onError", -1, desc, errorType + "_" + errorCode);
                isRetry = false;
            }
            needsRetry = true; // 标记需要重试播放
        }

        Logger.warn("BaseArmVideoController", "onError() what=" + errorType + " extra=" + errorCode + " isRetry=" + isRetry);
        if (listener != null) {
            // The listener's answer becomes the result of this callback.
            return listener.onError(mp, errorType, errorCode, isRetry);
        }
        return false;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        reportEvent(mediaBean, "onPrepared", 0, "");
        if (listener != null) {
            listener.onPrepared(mp);
        }
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        if (listener != null) {
            listener.onBufferingUpdate(mp, percent);
        }
        // fillMediaBean reports this value as the download result.
        bufferPercent = percent;
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        // Counts every completed seek, including those issued by retryPlay.
        ++seekCount;
        mediaBean.setSeekCount(seekCount);
        reportEvent(mediaBean, "onSeekComplete", 0, "");
        if (listener != null) {
            listener.onSeekComplete(mp);
        }
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        reportEvent(mediaBean, "onCompletion", 0, "");
        if ( listener != null) {
            listener.onCompletion(mp);
        }

        // A video that played to the end raises the weight of the node it used.
        CdnRacingUtil.adjustCdnWeight(dnsRecord, true);
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
        if (listener != null) {
            listener.onVideoSizeChanged(mp, width, height);
        }
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        Logger.info("BaseArmVideoController", "what=" + what + " extra" + extra);
        // A what of 701 is reported as onBufferStart and sets bufferStarted, 702 as onBufferEnd;
        // other codes are only logged and forwarded.
        if (701 == what) {
            bufferStarted = 1;
            reportEvent(mediaBean, "onBufferStart", 0, "");
        } else if (702 == what) {
            reportEvent(mediaBean, "onBufferEnd", 0, "");
        }

        if (listener != null) {
            return listener.onInfo(mp, what, extra);
        }
        return false;
    }
}
