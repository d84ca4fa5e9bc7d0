/*
 * Receives the final scoring JSON, or an error text, for uploaded audio.
 */
package com.tencent.abcmouse.audio.recorder;

public interface ScoreCallback2 {
    public void onSuccess(String json);
    public void onError(String json);
}
