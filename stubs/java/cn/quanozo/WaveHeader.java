// Stand-in for the picture-book viewer SDK's WaveHeader (cn.quanozo, not served): the 44-byte header of
// a PCM WAV file (RIFF, "fmt " and "data" chunk heads), little-endian, from the fields PcmToWav sets.
package cn.quanozo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class WaveHeader {
    int fileLength;
    int FmtHdrLeth;
    short FormatTag;
    short Channels;
    int SamplesPerSec;
    int AvgBytesPerSec;
    short BlockAlign;
    short BitsPerSample;
    int DataHdrLeth;

    byte[] getHeader() throws IOException {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes("US-ASCII")).putInt(fileLength).put("WAVE".getBytes("US-ASCII"));
        b.put("fmt ".getBytes("US-ASCII")).putInt(FmtHdrLeth).putShort(FormatTag).putShort(Channels);
        b.putInt(SamplesPerSec).putInt(AvgBytesPerSec).putShort(BlockAlign).putShort(BitsPerSample);
        b.put("data".getBytes("US-ASCII")).putInt(DataHdrLeth);
        return b.array();
    }
}
