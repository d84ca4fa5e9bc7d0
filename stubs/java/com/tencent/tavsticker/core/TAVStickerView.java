// Stand-in for TAVSticker's TAVStickerView (com.tencent.tavsticker, not served): a view that plays a
// PAG sticker. PAG files are not read or drawn here (see org.libpag.PAGFile): the view holds no file
// and keeps only its play state and progress.
package com.tencent.tavsticker.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.libpag.PAGFile;
import org.libpag.PAGImage;
import org.libpag.PAGText;

public class TAVStickerView extends View {

    private boolean playing;
    private double progress;

    public TAVStickerView(Context context) {
        super(context);
    }

    public TAVStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PAGFile getPagFile() {
        return null;
    }

    public void replaceImage(int editableIndex, PAGImage image) {
    }

    public void setTextData(int editableIndex, PAGText text) {
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void play(int repeatCount) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }
}
