// Stand-in for TAVKit's TAVClip (com.tencent.tavkit, not served): a resource placed in a composition
// channel, with its audio and video settings. Its duration is the resource's scaled duration.
package com.tencent.tavkit.composition;

import com.tencent.tav.asset.URLAsset;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.coremedia.CMTimeRange;
import com.tencent.tavkit.composition.model.TAVAudioConfiguration;
import com.tencent.tavkit.composition.model.TAVVideoConfiguration;
import com.tencent.tavkit.composition.resource.TAVAssetTrackResource;
import com.tencent.tavkit.composition.resource.TAVResource;

public class TAVClip {

    private final TAVResource resource;
    private final TAVAudioConfiguration audioConfiguration = new TAVAudioConfiguration();
    private final TAVVideoConfiguration videoConfiguration = new TAVVideoConfiguration();
    private CMTime startTime = CMTime.CMTimeZero;

    public TAVClip(URLAsset asset) {
        this(new TAVAssetTrackResource(asset));
    }

    public TAVClip(TAVResource resource) {
        this.resource = resource;
    }

    public TAVResource getResource() {
        return resource;
    }

    public TAVAudioConfiguration getAudioConfiguration() {
        return audioConfiguration;
    }

    public TAVVideoConfiguration getVideoConfiguration() {
        return videoConfiguration;
    }

    public CMTime getDuration() {
        return resource.getScaledDuration();
    }

    public void setDuration(CMTime duration) {
        resource.setScaledDuration(duration);
    }

    void setStartTime(CMTime startTime) {
        this.startTime = startTime;
    }

    /** Where the clip lies in its channel, set when the channel is added. */
    public CMTimeRange getTargetTimeRange() {
        return new CMTimeRange(startTime, getDuration());
    }
}
