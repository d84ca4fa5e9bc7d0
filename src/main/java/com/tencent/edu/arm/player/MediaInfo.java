package com.tencent.edu.arm.player;

/**
 * What a player tells of itself: the name of the player that decodes the media.
 */
public class MediaInfo {
    public String mMediaPlayerName;
}
