// Stand-in for TAVSticker's TAVStickerMode (com.tencent.tavsticker, not served). Only the mode of a
// sticker that is not being edited, which is every sticker here.
package com.tencent.tavsticker.model;

public enum TAVStickerMode {
    INACTIVE
}
