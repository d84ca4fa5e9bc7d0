/*
 * Receives per-track sticker index and current time in milliseconds.
 */
package com.tencent.abcmouse.talkshow.sticker;

public interface StickerListener {

    void onStickerTick(int index, long currentTime);

}
