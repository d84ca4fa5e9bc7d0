// Stand-in for the PRDownloader fork's Progress: bytes so far, the whole size (-1 when the server
// gives none) and the percentage done.
package com.downloader;

public class Progress {
    public final long currentBytes;
    public final long totalBytes;
    public final int progress;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
        this.progress = totalBytes > 0 ? (int) (currentBytes * 100 / totalBytes) : 0;
    }

    @Override
    public String toString() {
        return "Progress{" + currentBytes + "/" + totalBytes + "}";
    }
}
