package com.tencent.abckit;

import com.tencent.abckit.download.FileDownloader;
import com.tencent.abckit.download.ZipFileDownloader;

/**
 * Static access point for both downloaders; each getter returns null while no instance is held.
 */
public class DownloaderRegistry {
    private static DownloaderRegistry instance;
    private FileDownloader downloader;
    private ZipFileDownloader zipDownloader;

    public static FileDownloader getDownloader() {
        if (instance != null) {
            return instance.downloader;
        }
        return null;
    }

    public static ZipFileDownloader getZipDownloader() {
        if (instance != null) {
            return instance.zipDownloader;
        }
        return null;
    }
}
