package com.tencent.abcmouse.bobblehead.video;

/**
 * What VideoDecoder decodes: the file, a mode and a flag the caller keeps, whether frames are
 * released at once (noSleep) instead of at their presentation time, the range startTime..endTime
 * and the whole duration (microseconds), and an extra value (the frame rate).
 */
public class DecodeConfig {
    public String inputPath;
    public int mode;
    public boolean flag;
    public boolean noSleep;
    public long startTime;
    public long endTime;
    public long duration;
    public int extra;

    public DecodeConfig(String inputPath, int mode, boolean flag, boolean noSleep, long startTime, long endTime,
                        long duration, int extra) {
        this.inputPath = inputPath;
        this.mode = mode;
        this.flag = flag;
        this.noSleep = noSleep;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.extra = extra;
    }

    public void copyFrom(DecodeConfig other) {
        inputPath = other.inputPath;
        mode = other.mode;
        flag = other.flag;
        noSleep = other.noSleep;
        startTime = other.startTime;
        endTime = other.endTime;
        duration = other.duration;
        extra = other.extra;
    }
}
