/*
 * Ties one recording round to its teaching card: the round number, the paths of the recorded child
 * "listen" and "follow" MP4 clips, and the TeachCardBean whose downloaded videos are combined with
 * them when composing.
 */
package com.tencent.abcmouse.talkshow.bean;

/**
 *  录音相关的类，包含第几次录音，
 *  关联的老师卡片数据（内包含录音后视频合成需要的视频数据）
 *  录音视频的路径
 */
public class RecordDataBean {
    private int index; //第几次录音
    private String recordChildListenMp4Path;  //所录的主角听视频
    private String recordChildFollowMp4Path;  //所录的主角跟视频
    private TeachCardBean teachCardBean; //对应的教学卡片数据

    public int getIndex() {
        return index;
    }

    /**
     * This is the only mutable field; the clip paths and card are fixed by the constructor, so a
     * round can be renumbered, but swapping its clips needs a new instance.
     */
    public void setIndex(int index) {
        this.index = index;
    }


    public String getRecordChildFollowMp4Path() {
        return recordChildFollowMp4Path;
    }

    public String getRecordChildListenMp4Path() {
        return recordChildListenMp4Path;
    }

    public TeachCardBean getTeachCardBean() {
        return teachCardBean;
    }

    public RecordDataBean(int index, String recordChildListenMp4Path,
                          String recordChildFollowMp4Path, TeachCardBean teachCardBean){
        this.index = index;
        this.recordChildListenMp4Path = recordChildListenMp4Path;
        this.recordChildFollowMp4Path = recordChildFollowMp4Path;
        this.teachCardBean = teachCardBean;
    }

    @Override
    public String toString() {
        return "RecordDataBean{" +
                "index=" + index +
                ", recordChildListenMp4Path='" + recordChildListenMp4Path + '\'' +
                ", recordChildFollowMp4Path='" + recordChildFollowMp4Path + '\'' +
                ", teachCardBean=" + teachCardBean +
                '}';
    }

}
