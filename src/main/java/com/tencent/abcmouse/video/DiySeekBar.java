package com.tencent.abcmouse.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The video screen's own progress bar (R.id.diyseekbar in arm_video_activity), bound beside the
 * plain one; it draws and behaves as a SeekBar.
 */
public class DiySeekBar extends SeekBar {

    public DiySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
