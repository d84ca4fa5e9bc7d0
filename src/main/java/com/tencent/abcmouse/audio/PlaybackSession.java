/*
 * Holds the state of one playback on an AsyncArmPlayer: position, looping flag, volume, paused
 * flag, the media bean and its report object. Fields are package-private, so classes in this
 * package may read or write them directly as well as through the accessors.
 */
package com.tencent.abcmouse.audio;

import com.tencent.abcmouse.report.media.IMediaReport;
import com.tencent.abcmouse.report.media.MediaBean;
import com.tencent.edu.arm.player.AsyncArmPlayer;

public class PlaybackSession {
    AsyncArmPlayer player;
    int position;
    boolean looping;
    float volume;
    boolean paused = false;
    MediaBean media;
	private final IMediaReport report;

    /**
     * Stores every argument as given, without checks. paused starts false, and only position,
     * volume and paused have setters.
     */
    public PlaybackSession(AsyncArmPlayer player, int position, boolean looping, float volume, MediaBean media, IMediaReport report) {
        this.player = player;
        this.position = position;
        this.looping = looping;
        this.volume = volume;
        this.media = media;
                this.report = report;
    }

    public int getPosition() {
        return position;
    }
    public void setPosition(int position) {
        this.position = position;
    }
    public boolean isLooping() {
        return looping;
    }
    public AsyncArmPlayer getPlayer() {
        return player;
    }
    public float getVolume() {
        return volume;
    }
    public void setVolume(float volume) {
        this.volume = volume;
    }
    public MediaBean getMedia() {
        return media;
    }
    public boolean isPaused() {
        return paused;
    }
    public void setPaused(boolean paused) {
        this.paused = paused;
    }
    public IMediaReport getReport() {
        return report;
    }
}
