package com.tencent.edu.arm.player.proxy;

import java.io.File;

/**
 * Where a player keeps the media of a URL that it plays, so that the next play reads it from
 * there.
 */
public interface IPlayCache {
    /** The file that caches url's media, or null when this media is not to be cached. */
    File getCacheFile(String url);
}
