// Stand-in for TAVSticker's TAVFontManager (com.tencent.tavsticker, not served): fonts for sticker text.
// The family of an asset font is its file name without the extension.
package com.tencent.tavsticker.core;

import android.content.Context;

import org.libpag.PAGFont;

public class TAVFontManager {

    private static final TAVFontManager INSTANCE = new TAVFontManager();

    public static TAVFontManager getInstance() {
        return INSTANCE;
    }

    public PAGFont fontWithAssetPath(Context context, String assetPath) {
        String name = assetPath.substring(assetPath.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return new PAGFont(dot > 0 ? name.substring(0, dot) : name);
    }
}
