package com.tencent.edu.arm.player.misc;

/**
 * One track of the media: its type (android.media.MediaPlayer.TrackInfo's MEDIA_TRACK_TYPE_*) and
 * language.
 */
public interface ITrackInfo {
    int getTrackType();

    String getLanguage();
}
