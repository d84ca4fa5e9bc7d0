// Stand-in for TAVSticker's TAVStickerRenderContext (com.tencent.tavsticker, not served): draws the
// loaded stickers into a texture. The renderer is not rebuilt: it holds the stickers and draws no
// frame (renderSticker gives none).
package com.tencent.tavsticker.core;

import android.opengl.EGLContext;

import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMSampleBuffer;
import com.tencent.tavsticker.model.TAVSourceImage;
import com.tencent.tavsticker.model.TAVSticker;

import java.util.ArrayList;
import java.util.List;

public class TAVStickerRenderContext {

    /** The texture stickers are drawn into. */
    public static class StickerTexture {
        public boolean awaitNewImage(long timeoutMs) {
            return false;
        }
    }

    private final List<TAVSticker> stickers = new ArrayList<>();
    private final StickerTexture stickerTexture = new StickerTexture();
    private CGSize renderSize;

    public void loadSticker(TAVSticker sticker) {
        stickers.add(sticker);
    }

    public List<TAVSticker> getStickers() {
        return stickers;
    }

    public void setRenderSize(CGSize renderSize) {
        this.renderSize = renderSize;
    }

    public CMSampleBuffer renderSticker(long timeMs, List<TAVSourceImage> sourceImages, EGLContext eglContext) {
        return null;
    }

    public StickerTexture getStickerTexture() {
        return stickerTexture;
    }

    public void release() {
        stickers.clear();
    }
}
