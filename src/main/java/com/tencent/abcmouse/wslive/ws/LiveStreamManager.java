package com.tencent.abcmouse.wslive.ws;

/**
 * The live camera's recording settings. The video size is shared by every camera view and is
 * read when a view's preview starts.
 */
public class LiveStreamManager {
    public static int videoWidth = 1280;
    public static int videoHeight = 720;

    public int frameRate = 25;
    public int videoBitrate = 2 * 1024 * 1024;
    public int audioSampleRate = 44100;
    public int audioBitrate = 64 * 1024;
}
