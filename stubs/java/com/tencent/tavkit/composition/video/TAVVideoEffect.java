// Stand-in for TAVKit's TAVVideoEffect (com.tencent.tavkit, not served): an effect the renderer applies
// to each frame through the filter it creates.
package com.tencent.tavkit.composition.video;

import com.tencent.tavkit.ciimage.CIImage;

public interface TAVVideoEffect {

    Filter createFilter();

    String effectId();

    interface Filter {
        CIImage apply(TAVVideoEffect effect, CIImage sourceImage, RenderInfo info);

        void release();
    }
}
