// Stand-in for TAVSticker's TimeRangeUtil (com.tencent.tavsticker, not served).
package com.tencent.tavsticker.utils;

import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.coremedia.CMTimeRange;

public class TimeRangeUtil {

    /** timeMs is in milliseconds, the sticker render time. */
    public static boolean isInTimeRange(CMTimeRange range, long timeMs) {
        return range != null && range.containsTime(CMTime.fromUs(timeMs * 1000L));
    }
}
