// Stand-in for TAVSticker's TAVStickerHelper (com.tencent.tavsticker, not served): the SDK's context,
// none until the app sets it.
package com.tencent.tavsticker;

import android.content.Context;

public class TAVStickerHelper {
    private static Context context;

    public static void setContext(Context context) {
        TAVStickerHelper.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
