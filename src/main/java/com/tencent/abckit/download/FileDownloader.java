/*
 * Handles a download request from script that carries a "url". The file is saved under saveDir as
 * the MD5 of the URL plus the URL's extension, so a URL already on disk is answered at once
 * without fetching. Requests for a URL that is still downloading join its pending chain, so one
 * fetch serves them all.
 */
package com.tencent.abckit.download;

import android.text.TextUtils;

import com.tencent.abckit.binding.ExecutableMethod;
import com.tencent.abckit.binding.Transfer;

import java.io.File;
import java.util.HashMap;

public class FileDownloader implements ExecutableMethod {
    protected String saveDir;
    protected Fetcher fetcher;
    /**
     * Keyed by the full URL. Entries stay in the map after they finish and are replaced once their
     * task reports isDone.
     */
    protected HashMap<String, DownloadTask> pendingCallbacks;

    public FileDownloader(String saveDir, Fetcher fetcher) {
        this.saveDir = saveDir;
        this.fetcher = fetcher;
        this.pendingCallbacks = new HashMap<>();
    }

    @Override
    public void execute(Transfer transfer) {
        String fileUrl = transfer.get("url", "");
        if (TextUtils.isEmpty(fileUrl)) {
            DownloadCallback callback = createTask(transfer);
            callback.onFailure("url is invalid");
            return;
        }

        String md5 = FileUtils2.md5(fileUrl);
        String extension = FileUtils2.getExtension(fileUrl);
        String fileName = md5 + "." + extension;
        String filePath = this.saveDir + File.separator + fileName;
        if (FileUtils2.fileExists(filePath)) {
            DownloadCallback callback = createTask(transfer);
            callback.onSuccess(filePath);
        } else {
            ChainedCallback pendingChains = pendingCallbacks.get(fileUrl);
            // A finished chain is not reused, because its tasks have already answered.
            if (pendingChains != null && !pendingChains.isDone()) {
                pendingChains.append(createTask(transfer));
            } else {
                DownloadTask callback = createTask(transfer);
                pendingCallbacks.put(fileUrl, callback);
                fetcher.fetch(fileUrl, this.saveDir, fileName, callback);
            }
        }
    }

    /**
     * Overridable factory, so ZipFileDownloader can put unzipping tasks into the same chain logic.
     */
    protected DownloadTask createTask(Transfer transfer) {
        return new DownloadTask(transfer);
    }
}
