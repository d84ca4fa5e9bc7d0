// Stand-in for TAV's CMTimeRange (com.tencent.tav, not served): a start and a duration.
package com.tencent.tav.coremedia;

public class CMTimeRange {

    private final CMTime start;
    private final CMTime duration;

    public CMTimeRange(CMTime start, CMTime duration) {
        this.start = start;
        this.duration = duration;
    }

    public static CMTimeRange fromSeconds(float start, float duration) {
        return fromUs((long) (start * 1_000_000L), (long) (duration * 1_000_000L));
    }

    public static CMTimeRange fromUs(long startUs, long durationUs) {
        return new CMTimeRange(CMTime.fromUs(startUs), CMTime.fromUs(durationUs));
    }

    public long getStartUs() {
        return start.getTimeUs();
    }

    public long getDurationUs() {
        return duration.getTimeUs();
    }

    public long getEndUs() {
        return getStartUs() + getDurationUs();
    }

    public CMTime getDuration() {
        return duration;
    }

    /** The start is inside, the end is not. */
    public boolean containsTime(CMTime time) {
        return time.getTimeUs() >= getStartUs() && time.getTimeUs() < getEndUs();
    }
}
