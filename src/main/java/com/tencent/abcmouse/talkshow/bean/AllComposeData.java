/*
 * Holds the inputs for composing the final MP4: the recorded clips per teaching card, the child's
 * welcome and goodbye videos, names and a device-made date, plus local copies of the teacher,
 * closing and background-music files. setData fills the child-side values and stamps the date.
 * downloadVideo hands each remote file to TalkShowStore.download, and on success a callback stores
 * the returned absolute path in the matching field. Until its download succeeds, each of those
 * getters returns null, so read the local paths only after the callbacks have reported success.
 */
package com.tencent.abcmouse.talkshow.bean;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.talkshow.store.TalkShowStore;
import com.tencent.abcmouse.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 合成mp4需要的相关数据
 */
public class AllComposeData {
    private static final String TAG = "AllComposeData";
    /**
     * Starts as an empty list, so getRecordDataBeans returns non-null before setData runs. setData
     * replaces it with whatever list the caller passes: the same object, not a copy.
     */
    private List<RecordDataBean> recordDataBeans = new ArrayList<>();
    private String childListenByeVideo; //告别视频
    private String childFollowByeVideo; //再见视频
    private String childWelcomeVideo; //主角开场视频
    private String teacherStartVideo; //老师开场视频
    private String teacherEndVideo; //老师再见文案
    private String teacherEndListenVideo; //视听再见文案
    private String abcmouseVideo; //abc贴片
    private String activityName; //课程名称
    private String childName; //用户名称
    /**
     * Written only by setData, as the device time formatted with TimeUtils.Y_M_D_FORMAT, so it
     * reflects when setData ran rather than when composing happens.
     */
    private String date; //课程日期，由设备生成

    public List<RecordDataBean> getRecordDataBeans() {
        return recordDataBeans;
    }

    public String getChildWelcomeVideo() {
        return childWelcomeVideo;
    }

    public String getTeacherStartVideo() {
        return teacherStartVideo;
    }

    public String getTeacherEndListenVideo() {
        return teacherEndListenVideo;
    }

    public String getChildListenByeVideo() {
        return childListenByeVideo;
    }

    public String getTeacherEndVideo() {
        return teacherEndVideo;
    }

    public String getChildFollowByeVideo() {
        return childFollowByeVideo;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getChildName() {
        return childName;
    }

    public String getDate() {
        return date;
    }

    public String getAbcmouseVideo() {
        return abcmouseVideo;
    }

    public String getBgmMp3() {
        return bgmMp3;
    }

    /**
     * Like the teacher and abc fields, holds a local file path set only from a successful download
     * callback, never the remote URL passed in.
     */
    private String bgmMp3;

    public void setData(List<RecordDataBean> dataBeans, String childWelcomeVideo,
                        String childListenByeVideo, String childFollowByeVideo,
                        String activityName, String childName) {
        this.recordDataBeans = dataBeans;
        this.childWelcomeVideo = childWelcomeVideo;
        this.childListenByeVideo = childListenByeVideo;
        this.childFollowByeVideo = childFollowByeVideo;
        this.activityName = activityName;
        this.childName = childName;
        date = TimeUtils.getDateTimeString(TimeUtils.Y_M_D_FORMAT);
    }

    /**
     * 下载把 合成mp4需要的视频 下载到本地
     *
     * @param teacherStartVideo   老师开场视频
     * @param teacherEndVideo     老师再见文案
     * @param teacherEndListenVideo 视听再见文案
     * @param abcmouseVideo       abc贴片
     * @param bgmMp3              背景音乐
     */
    public void downloadVideo(String teacherStartVideo, String teacherEndVideo,
                              String teacherEndListenVideo, String abcmouseVideo,
                              String bgmMp3) {
        // Starts five independent downloads, and a failure in one does not stop the others. Each
        // label must equal one of the case strings in downloadFile's switch, or a successful
        // download is logged but stored nowhere.
        downloadFile(teacherStartVideo, "teacherStartVideo");
        downloadFile(teacherEndVideo, "teacherEndVideo");
        downloadFile(teacherEndListenVideo, "teacherEndListenVideo");
        downloadFile(abcmouseVideo, "abcmouseVideo");
        downloadFile(bgmMp3, "bgmMp3");
    }

    /**
     * @param url       下载地址
     * @param fieldName 对应的字段名
     */
    private void downloadFile(String url, final String fieldName) {
        // Keys the callback by field name instead of passing a setter, so the switch below is the
        // single place where labels map to fields. Adding a new downloaded file needs both a call
        // in downloadVideo and a new case here.
        Logger.info(TAG, "downloadFile url=" + url + " fieldName=" + fieldName);
        TalkShowStore.download(url, new TalkShowStore.DownloadCallback() {
            @Override
            public void onDownloadSuccess(String fileAbsloutePath) {
                // Overwrites any earlier value, so downloading the same label twice keeps
                // whichever success callback runs last.
                switch (fieldName) {
                    case "teacherStartVideo":
                        teacherStartVideo = fileAbsloutePath;
                        break;
                    case "teacherEndVideo":
                        teacherEndVideo = fileAbsloutePath;
                        break;
                    case "teacherEndListenVideo":
                        teacherEndListenVideo = fileAbsloutePath;
                        break;
                    case "abcmouseVideo":
                        abcmouseVideo = fileAbsloutePath;
                        break;
                    case "bgmMp3":
                        bgmMp3 = fileAbsloutePath;
                        break;
                }
                Logger.info(TAG, "onDownloadSuccess() url=" + url + " fieldName=" + fieldName + " fileAbsloutePath=" + fileAbsloutePath);
            }

            @Override
            public void onDownloadFailed() {
                // There is no retry and no field change: the field keeps its previous value, which
                // is null if no earlier download for it succeeded.
                Logger.debug(TAG, "onDownloadFailed() url=" + url + " fieldName=" + fieldName);
            }
        });
    }


    @Override
    public String toString() {
        return "AllComposeData{" +
                "recordDataBeans=" + recordDataBeans +
                ", childListenByeVideo='" + childListenByeVideo + '\'' +
                ", childFollowByeVideo='" + childFollowByeVideo + '\'' +
                ", childWelcomeVideo='" + childWelcomeVideo + '\'' +
                ", teacherStartVideo='" + teacherStartVideo + '\'' +
                ", teacherEndVideo='" + teacherEndVideo + '\'' +
                ", teacherEndListenVideo='" + teacherEndListenVideo + '\'' +
                ", abcmouseVideo='" + abcmouseVideo + '\'' +
                ", activityName='" + activityName + '\'' +
                ", childName='" + childName + '\'' +
                ", date='" + date + '\'' +
                '}';
    }
}
