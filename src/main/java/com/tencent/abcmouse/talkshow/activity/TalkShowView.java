/*
 * Lets the talk-show controller drive its screen (report flags, play errors, calling and sticker
 * views, guider and camera) without depending on the activity class.
 */
package com.tencent.abcmouse.talkshow.activity;

import android.app.Activity;

public interface TalkShowView {
    void setReportActivityEnd(boolean end);
    void onPlayError(int code, int extraInfo);
    Activity getActivity();
    CallingViewController getCallingView();
    void setGuiderVisible(boolean visible);
    TalkShowStickerHandler getStickerLayer();
    void setCameraEnabled(boolean enabled);
}
