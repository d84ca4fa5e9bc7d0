/*
 * Draws TAV stickers over composed video frames and reports per-track sticker ticks.
 * StickerOverlayEffect only holds the sticker list and listener. createFilter builds an
 * OverlayFilter that loads each sticker into its own TAVStickerRenderContext. For every frame,
 * apply sizes the render context, and it keeps one cached TextureInfo for the source image. It
 * then notifies the listener for each indexed track and renders the stickers at the frame time in
 * milliseconds.
 */
package com.tencent.abcmouse.talkshow.sticker;

import android.util.Pair;

import com.tencent.tav.coremedia.CMSampleBuffer;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.coremedia.CMTimeRange;
import com.tencent.tav.coremedia.TextureInfo;
import com.tencent.tavkit.ciimage.CIContext;
import com.tencent.tavkit.ciimage.CIImage;
import com.tencent.tavkit.composition.model.TAVVideoCompositionTrack;
import com.tencent.tavkit.composition.video.RenderInfo;
import com.tencent.tavkit.composition.video.TAVVideoEffect;
import com.tencent.tavsticker.core.TAVStickerRenderContext;
import com.tencent.tavsticker.model.TAVSourceImage;
import com.tencent.tavsticker.model.TAVSticker;
import com.tencent.tavsticker.model.TAVStickerMode;

import java.util.List;

public class StickerOverlayEffect implements TAVVideoEffect {

    private List<TAVSticker> stickers;

    private StickerListener listener;

    /**
     * Must be set before createFilter; a null list makes the filter constructor throw
     * NullPointerException in its loop.
     */
    public void setStickers(List<TAVSticker> stickers) {
        this.stickers = stickers;
    }

    /**
     * Each call builds a new filter with the stickers and listener set at that moment; later
     * setter calls do not reach filters already created.
     */
    @Override
    public Filter createFilter() {
        return new OverlayFilter(stickers, listener);
    }

    public void setListener(StickerListener listener) {
        this.listener = listener;
    }

    @Override
    public String effectId() {
        // The identity hash makes the id differ between effect instances even when they hold the
        // same stickers.
        return "StickerOverlayEffect@" + Integer.toHexString(hashCode());
    }

    private static class OverlayFilter implements Filter {

        /**
         * Holds the cache key and the texture reused across frames until the source image's key
         * changes.
         */
        private Pair<String, TextureInfo> cachedTexture;

        private final TAVStickerRenderContext renderContext = new TAVStickerRenderContext();

        private final StickerListener listener;


        OverlayFilter(List<TAVSticker> stickers, StickerListener listener) {
            this.listener = listener;
            for (TAVSticker sticker : stickers) {
                renderContext.loadSticker(sticker);
            }
        }

        @Override
        public CIImage apply(TAVVideoEffect effect, CIImage sourceImage, RenderInfo info) {
            // Time is converted from microseconds to milliseconds for both the listener and the
            // renderer, e.g. 2,500,000 µs becomes 2500.
            if (!isActiveAt(info.getTime(), renderContext.getStickers())) {
                renderContext.setRenderSize(info.getRenderSize());

                TextureInfo outputTexture = obtainTexture(sourceImage, info);
                new TAVSourceImage(outputTexture, 0);

                // 通知每个轨道的贴纸索引和当前时间（毫秒）
                for (TAVVideoCompositionTrack track : info.getTracks()) {
                    // Tracks without this extra info are skipped.
                    Object obj = track.getExtraTrackInfo("EXTRA_TRACK_INFO_KEY_INDEX");
                    if (obj != null && listener != null) {
                        listener.onStickerTick((Integer)obj, info.getTime().getTimeUs() / 1000);
                    }
                }

                CMSampleBuffer outImg = renderContext.renderSticker(info.getTime().getTimeUs() / 1000, null,
                        info.getCiContext().getRenderContext().eglContext());
                if (outImg != null) {
                    toImage(outImg).imageByCompositingOverImage(sourceImage);
                }
            }
            return sourceImage;
        }

        private TextureInfo obtainTexture(CIImage image, RenderInfo renderInfo) {
            // A new texture is allocated only when the key changes, and the previous one is
            // released first so at most one cached texture is held.
            if (isCacheStale(cachedTexture, image)) {
                releaseCache(cachedTexture);
                cachedTexture = createCacheEntry(image);
            }
            return uploadToTexture(image, cachedTexture.second, renderInfo);
        }

        private TextureInfo uploadToTexture(CIImage image, TextureInfo info, RenderInfo renderInfo) {
            // Conversion runs only while the texture's frame buffer is -1; otherwise the existing
            // texture is returned unchanged.
            if (info.getFrameBuffer() == -1) {
                renderInfo.getCiContext().convertImageToTexture(image, info);
            }

            return info;
        }

        private Pair<String, TextureInfo> createCacheEntry(CIImage image) {
            TextureInfo info = CIContext.newTextureInfo(image.getSize());
            String cacheKey = cacheKey(image);
            return new Pair<>(cacheKey, info);
        }

        private boolean isCacheStale(Pair<String, TextureInfo> cache, CIImage image) {

            return cache == null || !cache.first.equals(cacheKey(image));
        }

        /**
         * Images with a draw texture are keyed by its id (id 7 gives "textureId7"); others by
         * size, so a 720 by 1280 image gives "720_1280".
         */
        private String cacheKey(CIImage image) {
            return image.getDrawTextureInfo() != null
                    ? "textureId" + image.getDrawTextureInfo().textureID
                    : image.getSize().width + "_" + image.getSize().height;
        }

        private void releaseCache(Pair<String, TextureInfo> cache) {
            if (cache != null && cache.second != null) {
                cache.second.release();
            }
        }

        private CIImage toImage(CMSampleBuffer sampleBuffer) {
            // 等待贴纸新帧渲染完成
            if (sampleBuffer.isNewFrame()) {
                // Blocks with a timeout of 1000 only when the sample buffer is marked as a new
                // frame.
                renderContext.getStickerTexture().awaitNewImage(1000);
            }
            TextureInfo info = sampleBuffer.getTextureInfo();
            info.setMixAlpha(false);
            return new CIImage(info);
        }

        /**
         * Returns false at the first sticker that is in INACTIVE mode and whose range covers the
         * time or is null; an empty list gives true.
         */
        private boolean isActiveAt(CMTime time, List<TAVSticker> stickers) {
            boolean isActive = true;
            for (TAVSticker sticker: stickers) {
                CMTimeRange range = sticker.getTimeRange();
                if (range == null || range.containsTime(time)) {
                    if (sticker.getMode() == TAVStickerMode.INACTIVE) {
                        isActive = false;
                        break;
                    }
                }
            }
            return isActive;
        }


        /**
         * Frees the cached texture and the render context together; the filter cannot render
         * afterwards.
         */
        @Override
        public void release() {
            releaseCache(cachedTexture);
            renderContext.release();
        }
    }
}
