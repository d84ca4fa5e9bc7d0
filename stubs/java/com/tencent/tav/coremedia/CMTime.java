// Stand-in for TAV's CMTime (com.tencent.tav, not served): a media time, kept in microseconds.
package com.tencent.tav.coremedia;

public class CMTime implements Cloneable {

    public static final CMTime CMTimeZero = new CMTime();

    private final long timeUs;

    public CMTime() {
        this(0L, 1_000_000);
    }

    /** value in units of 1/timeScale seconds: (1200, 600) is 2 s. */
    public CMTime(long value, int timeScale) {
        timeUs = value * 1_000_000L / timeScale;
    }

    public static CMTime fromUs(long timeUs) {
        return new CMTime(timeUs, 1_000_000);
    }

    public static CMTime min(CMTime a, CMTime b) {
        return a.smallThan(b) ? a : b;
    }

    public static CMTime sub(CMTime a, CMTime b) {
        return a.sub(b);
    }

    public CMTime add(CMTime other) {
        return fromUs(timeUs + other.timeUs);
    }

    public CMTime sub(CMTime other) {
        return fromUs(timeUs - other.timeUs);
    }

    public boolean smallThan(CMTime other) {
        return timeUs < other.timeUs;
    }

    public long getTimeUs() {
        return timeUs;
    }

    public float getTimeSeconds() {
        return timeUs / 1_000_000f;
    }

    @Override
    public CMTime clone() {
        return fromUs(timeUs);
    }
}
