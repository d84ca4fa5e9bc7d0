// Stand-in for TAVKit's TAVAssetTrackResource (com.tencent.tavkit, not served): a media file's tracks.
package com.tencent.tavkit.composition.resource;

import com.tencent.tav.asset.URLAsset;
import com.tencent.tav.coremedia.CMTime;

public class TAVAssetTrackResource extends TAVResource implements Cloneable {

    private final URLAsset asset;

    public TAVAssetTrackResource(String path) {
        this(new URLAsset(path));
    }

    public TAVAssetTrackResource(URLAsset asset) {
        this.asset = asset;
    }

    @Override
    public CMTime getDuration() {
        return asset.getDuration();
    }

    @Override
    public TAVAssetTrackResource clone() {
        TAVAssetTrackResource copy = new TAVAssetTrackResource(asset);
        copy.sourceTimeRange = sourceTimeRange;
        copy.scaledDuration = scaledDuration;
        return copy;
    }
}
