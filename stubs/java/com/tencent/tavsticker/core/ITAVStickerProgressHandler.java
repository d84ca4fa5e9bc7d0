// Stand-in for TAVSticker's ITAVStickerProgressHandler (com.tencent.tavsticker, not served): gives a
// sticker's animation progress (0..1) at a render time in milliseconds.
package com.tencent.tavsticker.core;

import com.tencent.tavsticker.model.TAVSticker;

public interface ITAVStickerProgressHandler {
    double computeProgress(TAVSticker sticker, long timeMs);
}
