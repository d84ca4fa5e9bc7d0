package com.tencent.edu.arm.player;

/**
 * One download task as its listener sees it: the task id, the URL, where the media is stored for
 * playing, and the total and downloaded sizes in bytes.
 */
public class ARMDownloadMedia {
    public long size;
    public long downloadSize;
    public String url;
    public String playPath;
    public int tid;
}
