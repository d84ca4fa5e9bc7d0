/*
 * Mutable holder for one racing measurement: elapsed time, start time, IP and an integer state.
 * The time starts at 2147483647, the largest int value. Start time, IP and state start at 0, empty
 * and 0.
 */
package com.tencent.abcmouse.cdn;

public class RacingRecord {

    private long timecost = 2147483647;
    private long startTime = 0;
    private String ip = "";
    private int state = 0;

    public long getTimecost() {
        return timecost;
    }

    public void setTimecost(long timecost) {
        this.timecost = timecost;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
