// Stand-in for PRDownloader's OnProgressListener (obfuscated d_2).
package com.downloader;

public interface d_2 {
    void onProgress(Progress progress);
}
