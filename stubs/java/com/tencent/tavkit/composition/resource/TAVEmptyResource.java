// Stand-in for TAVKit's TAVEmptyResource (com.tencent.tavkit, not served): a blank of a given length.
package com.tencent.tavkit.composition.resource;

import com.tencent.tav.coremedia.CMTime;

public class TAVEmptyResource extends TAVResource {

    private final CMTime duration;

    public TAVEmptyResource(CMTime duration) {
        this.duration = duration;
    }

    @Override
    public CMTime getDuration() {
        return duration;
    }
}
