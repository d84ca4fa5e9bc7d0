/*
 * Formats the current time with one of two shared US-locale patterns: hyphen-separated year to
 * second, or dotted year, month and day.
 */
package com.tencent.abcmouse.util;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimeUtils {

    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
    public static final SimpleDateFormat Y_M_D_FORMAT = new SimpleDateFormat("yyyy.MM.dd", Locale.US);

    public static final String getDateTimeString(SimpleDateFormat simpleDateFormat) {

        GregorianCalendar gc = new GregorianCalendar();
        return simpleDateFormat.format(gc.getTime());
    }
}
