/*
 * A linked chain of requests waiting on one download. The first task goes to the fetcher, and
 * later requests for the same URL are appended behind it. When the result arrives, each task
 * answers its own Transfer, passes the result down the chain, and then clears its fields so that
 * isDone turns true.
 */
package com.tencent.abckit.download;

import com.tencent.abckit.binding.Transfer;
import com.tencent.abckit.binding.TransferData;

class DownloadTask implements ChainedCallback {
    protected ChainedCallback next;
    protected Transfer transfer;

    DownloadTask(Transfer transfer) {
        this.transfer = transfer;
    }

    /**
     * Walks to the tail before appending, so callbacks fire in the order the requests arrived.
     */
    @Override
    public synchronized void append(ChainedCallback next) {
        if (this.next == null) {
            this.next = next;
        } else {
            ChainedCallback last = this.next;
            while (true) {
                if (last.getNext() != null) {
                    last = last.getNext();
                } else {
                    last.append(next);
                    break;
                }
            }
        }
    }

    @Override
    public ChainedCallback getNext() {
        return next;
    }

    @Override
    public boolean isDone() {
        return transfer == null;
    }

    @Override
    public synchronized void onSuccess(String path) {
        // The reply is {"localPath": path}.
        transfer.onSuccess(new TransferData("localPath", path));

        ChainedCallback c = getNext();
        if (c != null) {
            c.onSuccess(path);
        }

        // Clearing transfer marks the task done, which makes FileDownloader start a new fetch for
        // this URL instead of appending to a finished chain.
        this.transfer = null;
        this.next = null;
    }

    @Override
    public synchronized void onFailure(String errMsg) {
        transfer.onFailure(errMsg);
        ChainedCallback c = getNext();
        if (c != null) {
            c.onFailure(errMsg);
        }
        this.next = null;
        this.transfer = null;
    }
}
