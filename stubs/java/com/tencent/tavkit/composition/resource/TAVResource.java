// Stand-in for TAVKit's TAVResource (com.tencent.tavkit, not served): the part of a source that a
// clip plays (source time range) and how long it lasts in the composition (scaled duration).
package com.tencent.tavkit.composition.resource;

import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.coremedia.CMTimeRange;

public abstract class TAVResource {

    protected CMTimeRange sourceTimeRange;
    protected CMTime scaledDuration;

    /** The whole source's length. */
    public abstract CMTime getDuration();

    public void setSourceTimeRange(CMTimeRange sourceTimeRange) {
        this.sourceTimeRange = sourceTimeRange;
    }

    public void setScaledDuration(CMTime scaledDuration) {
        this.scaledDuration = scaledDuration;
    }

    public CMTime getScaledDuration() {
        if (scaledDuration != null) {
            return scaledDuration;
        }
        return sourceTimeRange != null ? sourceTimeRange.getDuration() : getDuration();
    }
}
