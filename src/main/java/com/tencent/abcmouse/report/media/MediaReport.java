/*
 * Turns player callbacks into DcReportMedia records and keeps one session per instance. init
 * stamps a session start, and each report is stamped with the milliseconds elapsed since that
 * start and with a media id built from the master id and the start time. Destroy or switch events
 * for the two ARM video types force the batch out, and a switch also begins a new session.
 */
package com.tencent.abcmouse.report.media;

import android.text.TextUtils;

import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.network.AbcNetwork;

/**
 * Keeps one session per instance. sessionId is 0 until init runs, so reports made earlier carry
 * the epoch time in milliseconds.
 */
public class MediaReport implements IMediaReport {
    private static final String TAG = "MediaReport";
    private long sessionId = 0;

    @Override
    public void report(String commandName, MediaBean mediaBean, int result, String msg, String errorCode) {
        // For example, a session started at 1000 and an event at 4500 give time "3500".
        long currentTime = System.currentTimeMillis() - sessionId;
        if (mediaBean != null) {
            mediaBean.setmediaId(Account.masterId + "_" + sessionId);
            Logger.info(TAG, " retCode=" + result + " eventName=" + commandName + " time=" + currentTime + " msg=" + msg + " errorCode=" + errorCode + " mediaBean=" + mediaBean.toString());
            if (!TextUtils.isEmpty(commandName)) {
                // For mediaTypeVideo_ARM and mediaTypeVideo_ARM_COCOS, ending or switching the
                // video flushes the pending batch at once. Other types add the event to the batch
                // like any other.
                if ((commandName == DcReportMedia.ON_DESTROY || commandName == DcReportMedia.ON_VIDEO_SWITCH) && (DcReportMedia.mediaTypeVideo_ARM.equals(mediaBean.getMediaType()) || DcReportMedia.mediaTypeVideo_ARM_COCOS.equals(mediaBean.getMediaType()))) {
                    DcReportMedia.reportMedia(mediaBean, commandName, result + "", msg, currentTime + "", true, errorCode);
                    if(commandName == DcReportMedia.ON_VIDEO_SWITCH){
                        // A switch opens a new session on a fresh bean, which resets sessionId and
                        // reports onInit. The caller's bean keeps its old counters.
                        init(new MediaBean(), mediaBean.getMediaType());
                    }
                } else if (commandName == DcReportMedia.ON_DESTROY || commandName == DcReportMedia.ON_VIDEO_SWITCH) {
                    DcReportMedia.reportMedia(mediaBean, commandName, result + "", msg, currentTime + "", false, errorCode);
                } else if(commandName == DcReportMedia.ON_ERROR && !mediaBean.isLocalRes() && !AbcNetwork.isAvailable()){
                    Logger.info(TAG, "当前无网络");
                    DcReportMedia.reportMedia(mediaBean, DcReportMedia.ON_NETWORK_ERROR, result + "", msg, currentTime + "", false, errorCode);
                } else {
                    DcReportMedia.reportMedia(mediaBean, commandName, result + "", msg, currentTime + "", false, errorCode);
                }
            }
        }

    }

    @Override
    public void init(MediaBean mediaBean, String mediaType) {
        // mediaBean must be non-null here. The type is set before reporting so the onInit record
        // carries it, and sessionId is set first so that record's time is about 0.
        mediaBean.setMediaType(mediaType);
        sessionId = System.currentTimeMillis();
        report(DcReportMedia.ON_INIT, mediaBean, 0 , "" , "0");
    }
}
