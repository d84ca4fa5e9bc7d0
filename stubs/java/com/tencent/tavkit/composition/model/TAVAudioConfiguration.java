// Stand-in for TAVKit's TAVAudioConfiguration (com.tencent.tavkit, not served): a clip's volume.
package com.tencent.tavkit.composition.model;

public class TAVAudioConfiguration {

    private float volume = 1f;

    public void setVolume(float volume) {
        this.volume = volume;
    }
}
