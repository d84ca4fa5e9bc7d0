// Stand-in for TAVSticker's TAVStickerTextItem (com.tencent.tavsticker, not served): an editable text
// layer of a sticker.
package com.tencent.tavsticker.model;

public class TAVStickerTextItem {

    private final String layerName;
    private String text;
    private int textColor;
    private String assetFontPath;

    public TAVStickerTextItem(String layerName) {
        this.layerName = layerName;
    }

    public String getLayerName() {
        return layerName;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setAssetFontPath(String assetFontPath) {
        this.assetFontPath = assetFontPath;
    }
}
