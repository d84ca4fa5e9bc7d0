/*
 * Serves the byte range of an asset file descriptor as a media data source, through one
 * FileChannel opened in the constructor. Positions are relative to the descriptor's start offset,
 * so position 0 is the asset's first byte.
 */
package com.tencent.edu.arm.player.datasource;

import android.content.res.AssetFileDescriptor;

import com.tencent.edu.arm.player.misc.IMediaDataSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Media bytes read from an asset or raw resource, through its file descriptor's range.
 */
public class RawDataSourceProvider implements IMediaDataSource {
    private final AssetFileDescriptor mDescriptor;
    private final FileChannel mChannel;

    public RawDataSourceProvider(AssetFileDescriptor descriptor) throws IOException {
        mDescriptor = descriptor;
        mChannel = descriptor.createInputStream().getChannel();
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // Reads are clipped at the asset's end. With getSize 1000, position 900 and size 4096,
        // left is 100, so at most 100 bytes are read at startOffset + 900; position 1000 or beyond
        // gives -1.
        long left = getSize() - position;
        if (left <= 0) {
            return -1;
        }
        ByteBuffer into = ByteBuffer.wrap(buffer, offset, (int) Math.min(size, left));
        return mChannel.read(into, mDescriptor.getStartOffset() + position);
    }

    @Override
    public long getSize() throws IOException {
        long length = mDescriptor.getLength();
        // An unknown length is counted from the start offset to the end of the file.
        return length != AssetFileDescriptor.UNKNOWN_LENGTH ? length : mChannel.size() - mDescriptor.getStartOffset();
    }

    @Override
    public void close() throws IOException {
        mChannel.close();
        mDescriptor.close();
    }
}
