// Stand-in for TAVKit's TAVComposition (com.tencent.tavkit, not served): channels of clips played one
// after another, all channels at once. The renderer is not rebuilt; the composition only lays its
// clips out and reports its duration, the longest channel's.
package com.tencent.tavkit.composition;

import com.tencent.tav.core.composition.VideoComposition;
import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tavkit.composition.video.TAVVideoEffect;

import java.util.ArrayList;
import java.util.List;

public class TAVComposition {

    private final List<List<TAVClip>> videoChannels = new ArrayList<>();
    private final List<List<TAVClip>> audioChannels = new ArrayList<>();
    private VideoComposition.RenderLayoutMode renderLayoutMode;
    private CGSize renderSize;
    private TAVVideoEffect globalVideoEffect;

    public TAVComposition() {
    }

    /** One channel of clips that play both their pictures and their sound. */
    public TAVComposition(List<TAVClip> clips) {
        addVideoChannel(clips);
        addAudioChannel(clips);
    }

    public void setRenderLayoutMode(VideoComposition.RenderLayoutMode renderLayoutMode) {
        this.renderLayoutMode = renderLayoutMode;
    }

    public void setRenderSize(CGSize renderSize) {
        this.renderSize = renderSize;
    }

    public void setGlobalVideoEffect(TAVVideoEffect globalVideoEffect) {
        this.globalVideoEffect = globalVideoEffect;
    }

    public void addVideoChannel(List<TAVClip> clips) {
        videoChannels.add(layOut(clips));
    }

    public void addAudioChannel(List<TAVClip> clips) {
        audioChannels.add(layOut(clips));
    }

    public CMTime getDuration() {
        List<List<TAVClip>> channels = new ArrayList<>(videoChannels);
        channels.addAll(audioChannels);
        CMTime duration = CMTime.CMTimeZero;
        for (List<TAVClip> channel : channels) {
            CMTime end = channelDuration(channel);
            if (duration.smallThan(end)) {
                duration = end;
            }
        }
        return duration;
    }

    private static List<TAVClip> layOut(List<TAVClip> clips) {
        CMTime time = CMTime.CMTimeZero;
        for (TAVClip clip : clips) {
            clip.setStartTime(time);
            time = time.add(clip.getDuration());
        }
        return new ArrayList<>(clips);
    }

    private static CMTime channelDuration(List<TAVClip> channel) {
        CMTime time = CMTime.CMTimeZero;
        for (TAVClip clip : channel) {
            time = time.add(clip.getDuration());
        }
        return time;
    }
}
