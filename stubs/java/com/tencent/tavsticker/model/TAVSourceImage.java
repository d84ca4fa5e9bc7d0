// Stand-in for TAVSticker's TAVSourceImage (com.tencent.tavsticker, not served): a video frame handed
// to a sticker layer.
package com.tencent.tavsticker.model;

import com.tencent.tav.coremedia.TextureInfo;

public class TAVSourceImage {

    private final TextureInfo textureInfo;
    private final int layerIndex;

    public TAVSourceImage(TextureInfo textureInfo, int layerIndex) {
        this.textureInfo = textureInfo;
        this.layerIndex = layerIndex;
    }
}
