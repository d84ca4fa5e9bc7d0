// Stand-in for TAVSticker's TAVStickerImageItem (com.tencent.tavsticker, not served): an editable image
// layer of a sticker.
package com.tencent.tavsticker.model;

import android.graphics.Bitmap;

public class TAVStickerImageItem {

    private final String layerName;
    private Bitmap bitmap;

    public TAVStickerImageItem(String layerName) {
        this.layerName = layerName;
    }

    public String getLayerName() {
        return layerName;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
