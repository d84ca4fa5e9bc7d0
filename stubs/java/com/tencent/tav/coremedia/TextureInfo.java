// Stand-in for TAV's TextureInfo (com.tencent.tav, not served): a GL texture's handle and size.
// There is no GL here: no texture is allocated, and the frame buffer stays -1 (none).
package com.tencent.tav.coremedia;

public class TextureInfo {

    public final int textureID;
    public final int width;
    public final int height;
    private boolean mixAlpha = true;

    public TextureInfo(int textureID, int width, int height) {
        this.textureID = textureID;
        this.width = width;
        this.height = height;
    }

    public int getFrameBuffer() {
        return -1;
    }

    public void setMixAlpha(boolean mixAlpha) {
        this.mixAlpha = mixAlpha;
    }

    /** No GL texture was made, so none is freed. */
    public void release() {
    }
}
