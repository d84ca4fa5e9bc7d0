// Stand-in for TAVKit's CIImage (com.tencent.tavkit, not served): an image held in a texture. There is
// no GL here, so compositing draws nothing.
package com.tencent.tavkit.ciimage;

import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.TextureInfo;

public class CIImage {

    private final TextureInfo textureInfo;

    public CIImage(TextureInfo textureInfo) {
        this.textureInfo = textureInfo;
    }

    public CGSize getSize() {
        return new CGSize(textureInfo.width, textureInfo.height);
    }

    public TextureInfo getDrawTextureInfo() {
        return textureInfo;
    }

    /** Draws this image over the other one, which is the result. */
    public CIImage imageByCompositingOverImage(CIImage destination) {
        return destination;
    }
}
