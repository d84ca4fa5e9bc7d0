/*
 * Callback that receives a long progress value and, separately, completion.
 */
package com.tencent.abcmouse.talkshow.callback;

public interface ProgressListener {

    void onProgress(long progress);

    void onComplete();
}
