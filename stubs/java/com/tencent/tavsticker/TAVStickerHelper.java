// Stand-in for TAVSticker's TAVStickerHelper (com.tencent.tavsticker, not served): the SDK's context,
// which the app never sets, so it is none.
package com.tencent.tavsticker;

import android.content.Context;

public class TAVStickerHelper {

    public static Context getContext() {
        return null;
    }
}
