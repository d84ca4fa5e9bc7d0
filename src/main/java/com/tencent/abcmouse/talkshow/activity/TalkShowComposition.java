/*
 * buildComposition records the requested width and height and returns a TAVComposition holding one
 * clip, made from a URL asset for videoUrl; getDuration always returns zero.
 */
package com.tencent.abcmouse.talkshow.activity;

import com.tencent.tav.asset.URLAsset;
import com.tencent.tavkit.composition.TAVClip;
import com.tencent.tavkit.composition.TAVComposition;
import com.tencent.tavkit.utils.ListUtils;

public class TalkShowComposition {

    /**
     * Not assigned in this class, so it has to be set before buildComposition is called.
     */
    protected String videoUrl;
    public long getDuration(){
        return 0L;
    }
    private int width;
    private int height;

    public TAVComposition buildComposition(int width, int height) {
        this.width = width;
        this.height = height;
        TAVComposition tavComposition = new TAVComposition(
                ListUtils.listWithObjects(
                        new TAVClip(new URLAsset(videoUrl)))
        );
        return tavComposition;
    }
}
