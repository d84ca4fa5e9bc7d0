// Stand-in for TAV's VideoComposition (com.tencent.tav, not served): only its layout modes.
package com.tencent.tav.core.composition;

public class VideoComposition {

    public enum RenderLayoutMode {
        aspectFill
    }
}
