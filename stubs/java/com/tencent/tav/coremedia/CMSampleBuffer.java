// Stand-in for TAV's CMSampleBuffer (com.tencent.tav, not served): one rendered frame.
package com.tencent.tav.coremedia;

public class CMSampleBuffer {

    private final TextureInfo textureInfo;
    private final boolean newFrame;

    public CMSampleBuffer(TextureInfo textureInfo, boolean newFrame) {
        this.textureInfo = textureInfo;
        this.newFrame = newFrame;
    }

    public boolean isNewFrame() {
        return newFrame;
    }

    public TextureInfo getTextureInfo() {
        return textureInfo;
    }
}
