// Stand-in for TAVKit's RenderInfo (com.tencent.tavkit, not served): what the renderer tells an effect
// about the frame it draws.
package com.tencent.tavkit.composition.video;

import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tavkit.ciimage.CIContext;
import com.tencent.tavkit.composition.model.TAVVideoCompositionTrack;

import java.util.List;

public class RenderInfo {

    private final CMTime time;
    private final CGSize renderSize;
    private final List<TAVVideoCompositionTrack> tracks;
    private final CIContext ciContext;

    public RenderInfo(CMTime time, CGSize renderSize, List<TAVVideoCompositionTrack> tracks, CIContext ciContext) {
        this.time = time;
        this.renderSize = renderSize;
        this.tracks = tracks;
        this.ciContext = ciContext;
    }

    public CMTime getTime() {
        return time;
    }

    public CGSize getRenderSize() {
        return renderSize;
    }

    public List<TAVVideoCompositionTrack> getTracks() {
        return tracks;
    }

    public CIContext getCiContext() {
        return ciContext;
    }
}
