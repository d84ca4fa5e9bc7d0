/*
 * Gets a video's metadata in two passes: MediaMetadataRetriever supplies size, rotation and
 * duration, and MediaExtractor supplies the frame rate from the first video track that declares
 * one. Missing or non-numeric values come out as 0 through parseInt. Both objects are released in
 * finally blocks whatever the outcome.
 */
package com.tencent.abcmouse.bobblehead.video;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.tencent.abcmouse.log.Logger;

/**
 * Reads a video file's frame rate, size and duration (microseconds). The size is the one shown,
 * so a rotation of 90 or 270 swaps width and height. The frame rate is 0 where the file gives
 * none.
 */
public class MediaMetadataUtils {

    public static class VideoMetadata {
        public int fps;
        public int width;
        public int height;
        public long duration;
    }

    /**
     * Returns null when the file can't be read.
     */
    public static VideoMetadata getMetadata(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            VideoMetadata metadata = new VideoMetadata();
            metadata.width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            metadata.height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // A rotation of 90 or 270 swaps the size, e.g. 1920 x 1080 becomes 1080 x 1920; 0 and
            // 180 keep it.
            if (rotation % 180 != 0) {
                int width = metadata.width;
                metadata.width = metadata.height;
                metadata.height = width;
            }
            // Milliseconds to microseconds, e.g. "5000" becomes 5,000,000; the long multiplier
            // keeps long videos from overflowing int.
            metadata.duration = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
            metadata.fps = readFrameRate(path);
            return metadata;
        } catch (RuntimeException e) {
            Logger.warn("MediaMetadataUtils", "can't read " + path, e);
            return null;
        } finally {
            // Guarded so that a failure while releasing can't replace the result already returned.
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.warn("MediaMetadataUtils", "release failed", e);
            }
        }
    }

    private static int readFrameRate(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/") && format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    // The frame rate may be stored as an int or a float; a float makes getInteger
                    // throw ClassCastException, and it is then rounded, e.g. 29.97 gives 30.
                    try {
                        return format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    } catch (ClassCastException e) {
                        return Math.round(format.getFloat(MediaFormat.KEY_FRAME_RATE));
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn("MediaMetadataUtils", "no frame rate in " + path, e);
        } finally {
            extractor.release();
        }
        return 0;
    }

    /**
     * Null or non-numeric text gives 0; surrounding spaces are trimmed, so " 90 " gives 90.
     */
    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
