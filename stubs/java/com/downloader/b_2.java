// Stand-in for the PRDownloader fork's OnDownloadListener (obfuscated b_2): the download's url,
// its file and the IP the caller asked for (null when none), or the error.
package com.downloader;

import java.io.File;

public interface b_2 {
    void onDownloadComplete(String url, File file, String ip);

    void onError(Error error, String ip);
}
