/*
 * A download callback that can link further callbacks, so several requests for one file share one
 * fetch; isDone tells whether it has already fired.
 */
package com.tencent.abckit.download;

interface ChainedCallback extends DownloadCallback {
    void append(ChainedCallback next);
    ChainedCallback getNext();
    boolean isDone();
}
