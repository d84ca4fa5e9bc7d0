/*
 * Plain holder for a start, an end and an index, each set by the constructor.
 */
package com.tencent.abcmouse.video;

public class TimeRange {
    int start = 0;
    int end = 0;
    int index = 0;

    public TimeRange(int start, int end,int index) {
        this.start = start;
        this.end = end;
        this.index = index;
    }
}
