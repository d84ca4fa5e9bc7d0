package com.tencent.abcmouse.video;

import android.text.SpannableStringBuilder;

/**
 * Lyrics line shown between a start and an end time
 */
public class ShowLineModel implements Comparable {

    // start time to show
    int start;
    // end time to hide
    int end;
    // lyrics
    SpannableStringBuilder text;

    public ShowLineModel(int start, int end, SpannableStringBuilder text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }

    @Override
    public String toString() {
        return "ShowLineModel{" +
                "start=" + start +
                ", end=" + end +
                ", builder=" + text.toString() +
                '}';
    }

    @Override
    public int compareTo(Object o) {
        return this.start - ((ShowLineModel)o).start;
    }

}
