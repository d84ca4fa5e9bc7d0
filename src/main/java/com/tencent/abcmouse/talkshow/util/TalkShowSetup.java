package com.tencent.abcmouse.talkshow.util;

import com.tencent.tavsticker.TAVStickerHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Sets up what the talk show's pages need before they draw: the sticker SDK's context (its fonts
 * load through it).
 */
public class TalkShowSetup {

    public static void init() {
        if (TAVStickerHelper.getContext() == null && Cocos2dxActivity.getContext() != null) {
            TAVStickerHelper.setContext(Cocos2dxActivity.getContext().getApplicationContext());
        }
    }
}
