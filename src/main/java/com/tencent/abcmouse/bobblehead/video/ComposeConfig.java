package com.tencent.abcmouse.bobblehead.video;

/**
 * How VideoEncoder writes a video: file, codec MIME type, size, bit rate, frame rate, key frame
 * interval (seconds) and rotation hint (degrees).
 */
public class ComposeConfig {
    public String outputPath;
    public String mimeType = "video/avc";
    public int width;
    public int height;
    public int bitrate;
    public int frameRate;
    public int iFrameInterval = 1;
    public int orientation;
}
