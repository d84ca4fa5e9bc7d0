/*
 * Keeps one process-wide pair of downloaders, a plain one and one that unzips, sharing a single
 * HttpFetcher and saving into an "abckit" folder under the app's private files directory. init
 * must run before the static getters return anything. Until then they return null, and ABCBinding
 * then sends the two download method names to the table lookup instead.
 */
package com.tencent.abckit;

import android.content.Context;

import com.tencent.abckit.download.FileDownloader;
import com.tencent.abckit.download.HttpFetcher;
import com.tencent.abckit.download.ZipFileDownloader;

public class DownloaderRegistry {
    private static DownloaderRegistry instance;
    private FileDownloader downloader;
    private ZipFileDownloader zipDownloader;

    /**
     * Registers both downloaders, saving into the app's files dir under "abckit"; the game's
     * launcher calls it when it starts.
     */
    public static void init(Context context) {
        String saveDir = context.getFilesDir().getPath() + "/abckit";
        HttpFetcher fetcher = new HttpFetcher();
        DownloaderRegistry registry = new DownloaderRegistry();
        registry.downloader = new FileDownloader(saveDir, fetcher);
        registry.zipDownloader = new ZipFileDownloader(saveDir, fetcher);
        // Calling init again swaps in new downloaders, and the old ones' pending-download maps go
        // with them.
        instance = registry;
    }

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
