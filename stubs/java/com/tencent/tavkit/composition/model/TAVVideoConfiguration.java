// Stand-in for TAVKit's TAVVideoConfiguration (com.tencent.tavkit, not served): where a clip's picture
// goes in the frame and how it fills it.
package com.tencent.tavkit.composition.model;

import com.tencent.tav.coremedia.CGRect;

public class TAVVideoConfiguration {

    public enum TAVVideoConfigurationContentMode {
        aspectFill
    }

    private CGRect frame;
    private TAVVideoConfigurationContentMode contentMode;

    public void setFrame(CGRect frame) {
        this.frame = frame;
    }

    public void setContentMode(TAVVideoConfigurationContentMode contentMode) {
        this.contentMode = contentMode;
    }
}
