package com.tencent.edu.arm.player.audiorecord;

/**
 * An audio capture that is started, paused, stopped and finally destroyed.
 */
public interface IAudioRecord {
    void start();

    void pause();

    void stop();

    void destroy();
}
