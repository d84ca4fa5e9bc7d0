package com.tencent.edu.arm.player.misc;

import java.io.IOException;

/**
 * Media bytes that the player reads by position, as android.media.MediaDataSource.
 */
public interface IMediaDataSource {
    /** Reads up to size bytes at position into buffer from offset; -1 at the end. */
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    long getSize() throws IOException;

    void close() throws IOException;
}
