/*
 * A FileDownloader variant whose tasks unzip the downloaded archive into a sibling folder named
 * after the archive without its extension. The reply lists the paths of that folder's top-level
 * entries instead of the archive path. Each success unzips on a new thread, and the result then
 * passes down the chain of waiting ZipTasks.
 */
package com.tencent.abckit.download;

import android.util.Log;

import com.tencent.abckit.binding.Transfer;
import com.tencent.abckit.binding.TransferData;
import com.tencent.abckit.zip.ZipUtils2;

import java.io.File;

public class ZipFileDownloader extends FileDownloader {
    public ZipFileDownloader(String saveDir, Fetcher fetcher) {
        super(saveDir, fetcher);
    }

    @Override
    protected DownloadTask createTask(Transfer transfer) {
        return new ZipTask(transfer);
    }

    static class ZipTask extends DownloadTask {

        ZipTask(Transfer transfer) {
            super(transfer);
        }

        /**
         * FileDownloader also calls onSuccess for an archive already on disk, so every request,
         * cached or not, calls unzipToFolder again on the same folder.
         */
        @Override
        public synchronized void onSuccess(String savedPath) {
            Log.i("ZipFileDownloader", "current thread:" + Thread.currentThread().getName() + "savedPath:" + savedPath);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    File zipFile = new File(savedPath);
                    File saveFolder = zipFile.getParentFile();
                    String name = FileUtils2.getBaseName(savedPath);

                    // Example: ".../abckit/<md5>.zip" unzips into ".../abckit/<md5>".
                    File unzipFolder = new File(saveFolder, name);

                    boolean succ = ZipUtils2.unzipToFolder(savedPath, unzipFolder.getPath());

                    if (succ) {
                        TransferData data = new TransferData();
                        // If the target is not a directory after a successful unzip, the reply has
                        // no "files" key.
                        if (unzipFolder.isDirectory()) {
                            File[] allFiles = unzipFolder.listFiles();
                            String[] allFilePaths = new String[allFiles.length];
                            for (int i = 0; i < allFiles.length; i ++) {
                                allFilePaths[i] = allFiles[i].getPath();
                            }
                            data.put("files", allFilePaths);
                        }

                        deliverSuccess(data);
                    } else {
                        // On failure, the inherited onFailure answers this task and every chained
                        // one.
                        onFailure("unzip file failed");
                    }
                }
            }).start();
        }

        /**
         * Answers this task, then passes the same data to the next task only if it is a ZipTask,
         * which repeats this down the chain. Clearing the fields afterwards makes isDone true.
         */
        public void deliverSuccess(TransferData data) {
            this.transfer.onSuccess(data);
            ChainedCallback c = getNext();
            if (c instanceof ZipTask) {
                ((ZipTask)c).deliverSuccess(data);
            }
            this.transfer = null;
            this.next = null;
        }
    }
}
