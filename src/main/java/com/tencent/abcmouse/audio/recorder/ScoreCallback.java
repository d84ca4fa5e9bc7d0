/*
 * Reports whether a scoring session's init request succeeded or failed.
 */
package com.tencent.abcmouse.audio.recorder;

public interface ScoreCallback {
    public void onSuccess();
    public void onFailure(String msg);
}
