/*
 * Wraps an audio player so that player events become media reports and reach an optional listener,
 * and picks a racing CDN to rewrite remote URLs. initAndPlay fills the shared MediaBean with the
 * URL and CDN fields and sets realUrl. Subclasses supply the player and the position, duration and
 * looping queries that fillMediaBean reads. Download percent, seek count and a buffering flag are
 * kept in fields and copied into the bean before every report, so each report carries the latest
 * snapshot. onError counts retries against CdnRacingUtil.racingCount to decide whether the caller
 * may switch CDN, and onCompletion raises the chosen CDN's weight.
 */
package com.tencent.abcmouse.audio.player;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.abcmouse.cdn.CdnBean;
import com.tencent.abcmouse.cdn.CdnRacingUtil;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.network.AbcNetwork;
import com.tencent.abcmouse.report.media.IMediaReport;
import com.tencent.abcmouse.report.media.MediaBean;
import com.tencent.abcmouse.report.media.MediaReport;
import com.tencent.abcmouse.util.NetworkUtils;
import com.tencent.edu.arm.player.ARMPlayer;
import com.tencent.edu.arm.player.IMediaPlayer;

import java.io.IOException;

import org.cocos2dx.lib.AudioListenerCallback;
import org.cocos2dx.lib.IAudioListenerCallback;

public abstract class BaseArmAudioController implements IAudioListenerCallback {
    /**
     * May be null; every event handler checks it before forwarding, and onError and onInfo then
     * return false.
     */
    public AudioListenerCallback callback;
    public String assetPath;
    public boolean isLocal = false;
    public MediaBean mediaBean = new MediaBean();
    private int downloadRet = 0;
    private int seekCount = 0;
    private int bufferOccurred = 0;

    public IMediaReport reporter = new MediaReport();

    public CdnBean cdnBean;

    private String url = "";

    /**
     * URL actually played when a racing CDN was found; it stays "" for local playback or when no
     * CDN is returned.
     */
    public String realUrl = "";

    /**
     * Asks ARMPlayer's media cache about the URL; start() uses the answer to mark the report as a
     * cache hit.
     */
    public boolean isCached(String ur) {
        boolean cache = ARMPlayer.isMediaCached(ur);
        Logger.info("BaseArmAudioController", "url=" + ur + " isCache=" + cache);
        return cache;
    }

    @Override
    public void initAndPlay(Context context, AudioListenerCallback mPlayListener, String url, boolean isLocal, String aPath) throws IOException {
        // Kept so start() can check the cache for the same URL that was requested.
        this.url = url;
        if (isLocal) {
            if (!TextUtils.isEmpty(aPath))
                mediaBean.setUrl(aPath);
        } else {
            if (!TextUtils.isEmpty(url)) {
                mediaBean.setUrl(url);
            }
            //start racing test
            cdnBean = CdnRacingUtil.findRacingCdn(url);
            if (cdnBean != null) {
                // When the CDN entry holds an IPv4 address, the root of the original host is first
                // replaced by the root of the CDN's domain, and then the first occurrence of the
                // new host is replaced by the bare IP. The subclass sends the CDN domain as a Host
                // header, so the server can still tell which site is meant.
                String ip = cdnBean.getIp();
                boolean isIp = NetworkUtils.isIPV4Address(ip);
                Uri uri = Uri.parse(url);
                if (isIp) {
                    String newUrl = url.replace(CdnRacingUtil.getDomainRoot(uri.getHost()), CdnRacingUtil.getDomainRoot(cdnBean.getDomain()));
                    realUrl = newUrl.replaceFirst(Uri.parse(newUrl).getHost(), ip);
                    mediaBean.setDnsIp(cdnBean.getIpType());
                    mediaBean.setServerIp(ip);
                } else {
                    // A CDN without a usable IPv4 address only swaps the domain root; the report
                    // then carries no IP and DNS type 0.
                    realUrl = url.replace(CdnRacingUtil.getDomainRoot(uri.getHost()), CdnRacingUtil.getDomainRoot(cdnBean.getDomain()));
                    mediaBean.setDnsIp(0);
                    mediaBean.setServerIp("");
                }
            } else {
                mediaBean.setDnsIp(0);
                mediaBean.setServerIp("");
            }

        }
    }

    @Override
    public void pause() {
        report(mediaBean,"onPause", 0, "");
        lastPosition = getCurrentPosition();
    }

    @Override
    public void start() {
        // The cache state is only ever raised to 1 here; nothing in this class sets it back.
        if (isCached(this.url)) {
            mediaBean.setCacheState(1);
        }
        report(mediaBean,"onStart", 0, "");
    }

    @Override
    public void release(){
        report(mediaBean,"onDestroy" , 0, "");
    }

    @Override
    public void stop() {
        report(mediaBean,"onStop", 0, "");
    }

    /**
     * Progress is a whole percentage computed in long arithmetic, e.g. position 30000 and duration
     * 120000 give 30000*100/120000 = 25. A duration of zero or less is stored as 0 and leaves
     * progress at 0, which avoids dividing by zero before the player is prepared.
     */
    public void fillMediaBean() {
        if (mediaBean != null) {
            mediaBean.setDownloadRet(this.downloadRet);
            mediaBean.setSeekCount(this.seekCount);
            mediaBean.setBufferOccurred(this.bufferOccurred);
            mediaBean.setDuration(this.getDuration() <= 0 ? 0 : this.getDuration());
            int p = 0;
            if (this.getDuration() > 0) {
                p = (int)(this.getCurrentPosition() * 100 / this.getDuration());
            }
            mediaBean.setPlayProgress(p);
            if (this.isLooping()) {
                mediaBean.setLoop( 1);
            } else {
                mediaBean.setLoop( 0);
            }

        }
    }

    /**
     * The result code doubles as the ext field, so code 0 is sent with ext "0".
     */
    private void report(MediaBean bean, String eventId, int result_code, String result_msg) {
        report(bean, eventId, result_code, result_msg, result_code + "");
    }
    /**
     * The fields of this.mediaBean are filled even when a different bean is passed, so callers
     * should pass mediaBean itself.
     */
    public void report(MediaBean bean, String eventId, int result_code, String result_msg, String ext) {
        fillMediaBean();

        reporter.report(eventId, bean, result_code, result_msg, ext);

    }

    /**
     * Counts errors seen while a racing CDN is in use; it is compared with
     * CdnRacingUtil.racingCount to decide whether another CDN may be tried.
     */
    private int retryCount = 0;
    private long lastPosition = 0;

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        Logger.warn("BaseArmAudioController", "onError() what=" + what + " extra=" + extra);

        boolean result = false;
        String msg = "errorType=" + what + " errorCode=" + extra;
        // Local errors are reported once, with ext in the form what_extra, e.g. what=1 and
        // extra=-1004 give "1_-1004".
        if (isLocal) {
            report(mediaBean,"onError", -1, msg, what + "_" + extra);
        }
        lastPosition = getCurrentPosition();
        //retry with another CDN until the racing limit is reached
        boolean canChange = false;
        // Retries need remote playback, an available network and a chosen CDN; without them no
        // error report is sent here. With racingCount 3, the first two errors report onErrorRetry
        // and lower the CDN's weight, and the third reports a final onError with canChange false.
        if (!isLocal && AbcNetwork.isAvailable() && cdnBean != null) {
            retryCount++;
            if (retryCount < CdnRacingUtil.racingCount) {
                canChange = true;
                report(mediaBean,"onErrorRetry", -1, msg, what + "_" + extra);
                CdnRacingUtil.adjustCdnWeight(cdnBean, false);
            } else {
                report(mediaBean, "onError", -1, msg, what + "_" + extra);
                result = false;
                canChange = false;
            }
        }
        // The return value comes only from the listener; canChange tells it whether switching CDN
        // is allowed.
        if (callback != null) {
            result = callback.onError(iMediaPlayer, what ,extra, canChange);
        }
        return result;
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        report(mediaBean, "onPrepared", 0, "");
        if (callback != null)
            callback.onPrepared(iMediaPlayer);
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
        if (callback != null)
            callback.onBufferingUpdate(iMediaPlayer,percent);
        // The last buffering percent is kept and reported as the download result in later reports.
        downloadRet = percent;
    }

    @Override
    public void onSeekComplete(IMediaPlayer iMediaPlayer) {
        // The count is raised before reporting, so the onSeekComplete report already includes this
        // seek.
        seekCount++;
        mediaBean.setSeekCount(seekCount);
        report(mediaBean, "onSeekComplete", 0, "");
        if (callback != null)
            callback.onSeekComplete(iMediaPlayer);
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        // Completion is reported and forwarded first; then the CDN is credited with a success,
        // which is the counterpart of the weight cut in onError.
        report(mediaBean, "onCompletion", 0, "");
        if (callback != null)
            callback.onCompletion(iMediaPlayer);
        //racing test callback
        CdnRacingUtil.adjustCdnWeight(cdnBean, true);

    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        boolean ret = false;
        Logger.info("BaseArmAudioController", "what=" + what + " extra" + extra);
        // 701: buffering start, 702: buffering end
        if (701 == what) {
            // The flag is never cleared in this class, so it marks any buffering that has happened
            // since the controller was created.
            bufferOccurred = 1;
            report(mediaBean, "onBufferStart", 0, "");
        } else if (702 == what) {
            report(mediaBean, "onBufferEnd", 0, "");
        }
        if (callback != null)
            ret = callback.onInfo(iMediaPlayer, what, extra);
        return ret;
    }

}
