// Stand-in for TAVSticker's TAVSticker (com.tencent.tavsticker, not served): a PAG animation placed over
// a video for a time range. PAG files are not read here (see org.libpag.PAGFile): an initialised
// sticker has no editable layers, no height and no animation length of its own.
package com.tencent.tavsticker.model;

import android.text.TextUtils;

import com.tencent.tav.coremedia.CMTimeRange;
import com.tencent.tavsticker.core.ITAVStickerProgressHandler;
import com.tencent.tavsticker.exception.StickerInitializationException;

import java.util.ArrayList;

public class TAVSticker {

    private String assetFilePath;
    private float centerX;
    private float centerY;
    private float scale = 1f;
    private CMTimeRange timeRange;
    private ITAVStickerProgressHandler progressHandler;
    private final ArrayList<TAVStickerTextItem> textItems = new ArrayList<>();
    private final ArrayList<TAVStickerImageItem> imageItems = new ArrayList<>();

    public TAVSticker setAssetFilePath(String assetFilePath) {
        this.assetFilePath = assetFilePath;
        return this;
    }

    public TAVSticker setCenterX(float centerX) {
        this.centerX = centerX;
        return this;
    }

    public TAVSticker setCenterY(float centerY) {
        this.centerY = centerY;
        return this;
    }

    public TAVSticker setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public TAVSticker setTimeRange(CMTimeRange timeRange) {
        this.timeRange = timeRange;
        return this;
    }

    public TAVSticker setProgressHandler(ITAVStickerProgressHandler progressHandler) {
        this.progressHandler = progressHandler;
        return this;
    }

    public TAVSticker init() throws StickerInitializationException {
        if (TextUtils.isEmpty(assetFilePath)) {
            throw new StickerInitializationException("no asset file path");
        }
        return this;
    }

    public ArrayList<TAVStickerTextItem> getStickerTextItems() {
        return textItems;
    }

    public ArrayList<TAVStickerImageItem> getStickerImageItems() {
        return imageItems;
    }

    public int getHeight() {
        return 0;
    }

    public float getScale() {
        return scale;
    }

    public CMTimeRange getTimeRange() {
        return timeRange;
    }

    public TAVStickerMode getMode() {
        return TAVStickerMode.INACTIVE;
    }

    /** The animation's own length in microseconds. */
    public long durationTime() {
        return 0L;
    }
}
