// Stand-in for TAV's URLAsset (com.tencent.tav, not served): a media file and its duration, which
// the platform's MediaMetadataRetriever reads; a file it cannot read lasts 0.
package com.tencent.tav.asset;

import android.media.MediaMetadataRetriever;

import com.tencent.tav.coremedia.CMTime;

public class URLAsset {

    private final String path;
    private CMTime duration;

    public URLAsset(String path) {
        this.path = path;
    }

    public CMTime getDuration() {
        if (duration == null) {
            long ms = 0;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                ms = value == null ? 0 : Long.parseLong(value);
            } catch (RuntimeException e) {
                ms = 0;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            duration = CMTime.fromUs(ms * 1000L);
        }
        return duration;
    }
}
