/*
 * Splits epoch milliseconds into local calendar fields. It caches the current local day's bounds,
 * so a later time on the same day is reached by adding the elapsed milliseconds to the last result
 * with carries instead of making a Calendar pass. Instances hold mutable state without locking,
 * and CommonUtil gives each thread its own. Each split returns a new TimeFields snapshot, and its
 * format method renders it as text.
 */
package com.tencent.tinylogsdk.util;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeSplitter {
    /**
     * Time of the last split; 0 before the first one.
     */
    private long lastTime;
    /**
     * Local midnight that starts the cached day; dayEnd holds the next local midnight.
     */
    private long dayStart;
    private long dayEnd;
    /**
     * The default zone's offset at the last full pass; a change forces a recompute.
     */
    private int zoneOffset;
    int year;
    int month;
    int day;
    int hour = 0;
    int minute = 0;
    int second = 0;
    int millisecond = 0;

    /**
     * Carry left by the last carryOver call and read by the next field up; a negative value is a
     * borrow.
     */
    private int carry;

    public TimeFields split(long timeMills) {
        // A full Calendar pass runs on the first call (lastTime 0), when the time is at or
        // outside the cached day bounds, and when the local zone offset has changed.
        if (lastTime == 0 || timeMills >= dayEnd || timeMills <= dayStart
                || TimeZone.getDefault().getOffset(timeMills) != zoneOffset) {
            computeFields(timeMills);
        } else {
            // Within the day bounds the difference is less than a day, so it fits in an int; year,
            // month and day stay valid because the date cannot change here.
            addElapsed((int) (timeMills - lastTime));
            lastTime = timeMills;
        }
        return new TimeFields(year, month, day, hour, minute, second, millisecond);
    }

    private void computeFields(long timeMills) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMills);

        lastTime = timeMills;
        zoneOffset = calendar.getTimeZone().getOffset(timeMills);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
        millisecond = calendar.get(Calendar.MILLISECOND);

        // Resets the calendar to local midnight of the same date for dayStart, then adds one
        // calendar day for dayEnd, so 23- and 25-hour days get correct bounds.
        calendar.set(year, month, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        dayStart = calendar.getTimeInMillis();

        calendar.add(Calendar.DAY_OF_MONTH, 1);
        dayEnd = calendar.getTimeInMillis();
    }

    /**
     * Ripples the elapsed time upward: 10:59:59.900 plus 250 gives millisecond 1150, which becomes
     * 150 with carry 1, then second 60 becomes 0, minute 60 becomes 0, and hour becomes 11.
     */
    private void addElapsed(int millis) {
        millisecond = carryOver(millis, millisecond, 1000);
        if (carry != 0) {
            second = carryOver(carry, second, 60);
            if (carry != 0) {
                minute = carryOver(carry, minute, 60);
                if (carry != 0) {
                    hour = carryOver(carry, hour, 60);
                }
            }
        }
    }

    /**
     * Folds start + val into [0, base) and sets carry to the number of whole bases moved; with
     * base 1000, a sum of -1 gives 999 with carry -1, -1000 gives 0 with carry -1, and 2500 gives
     * 500 with carry 2.
     */
    private int carryOver(int val, int start, int base) {
        int end = 0;

        carry = 0;

        int sum = start + val;
        if (sum >= base) {
            carry = sum / base;
            end = sum - carry * base;
        } else if (sum < 0) {
            carry = -sum / base;
            end = sum + (carry + 1) * base;
            if (end != base) {
                carry++;
            } else {
                end = 0;
            }
            carry = -carry;
        } else {
            end = sum;
        }

        return end;
    }

    /**
     * Snapshot of one split; month is 0-based, as in Calendar.
     */
    public class TimeFields {
        public int year;
        public int month;
        public int day;
        public int hour;
        public int minute;
        public int second;
        public int millisecond;

        public TimeFields(int year, int month, int day, int hour, int minute, int second, int millisecond) {
            this.hour = 0;
            this.minute = 0;
            this.second = 0;
            this.millisecond = 0;
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.second = second;
            this.millisecond = millisecond;
        }

        /**
         * Produces "yyyy-MM-dd HH:mm:ss.SSS"; the month is shown plus one, so the month < 9 test
         * pads stored 0 to 8 (shown 1 to 9), and milliseconds are padded to three digits, so 7
         * becomes "007".
         */
        public String format() {
            StringBuilder sb = new StringBuilder();
            sb.append(this.year).append("-");
            if (this.month < 9) {
                sb.append(0);
            }
            sb.append(this.month + 1).append("-");
            if (this.day < 10) {
                sb.append(0);
            }
            sb.append(this.day).append(" ");
            if (this.hour < 10) {
                sb.append(0);
            }
            sb.append(this.hour).append(":");
            if (this.minute < 10) {
                sb.append(0);
            }
            sb.append(this.minute).append(":");
            if (this.second < 10) {
                sb.append(0);
            }
            sb.append(this.second).append(".");
            if (this.millisecond < 10) {
                sb.append("00");
            } else if (this.millisecond < 100) {
                sb.append(0);
            }
            sb.append(this.millisecond);
            return sb.toString();
        }
    }
}
