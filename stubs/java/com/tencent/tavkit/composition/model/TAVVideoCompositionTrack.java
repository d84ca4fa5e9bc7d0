// Stand-in for TAVKit's TAVVideoCompositionTrack (com.tencent.tavkit, not served): a track the
// renderer hands to an effect, with the extra values set on it.
package com.tencent.tavkit.composition.model;

import java.util.HashMap;
import java.util.Map;

public class TAVVideoCompositionTrack {

    private final Map<String, Object> extraTrackInfo = new HashMap<>();

    public Object getExtraTrackInfo(String key) {
        return extraTrackInfo.get(key);
    }
}
