/*
 * convertToWav opens the PCM file and the WAV file together and writes the header that header
 * builds from the source's length in bytes. It then copies the samples after the header in chunks
 * of bufferSize bytes. Both streams are closed by try-with-resources on success and on failure.
 */
package com.tencent.abcmouse.audio.recorder;

import com.tencent.abcmouse.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wraps a recording's raw 16-bit mono PCM in a WAV file: the 44-byte RIFF/WAVE header, then the
 * samples unchanged. On a missing source or an I/O error no WAV is left behind.
 */
public class PcmToWavConverter {
    public static final PcmToWavConverter INSTANCE = new PcmToWavConverter();

    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;

    private PcmToWavConverter() {
    }

    public void convertToWav(int sampleRate, int bufferSize, String inPath, String outPath) {
        File in = new File(inPath);
        File out = new File(outPath);
        try (InputStream input = new FileInputStream(in); OutputStream output = new FileOutputStream(out)) {
            // The header's sizes come from in.length() before the copy starts, so the PCM file
            // must not change while it is copied.
            output.write(header(sampleRate, in.length()));
            byte[] buffer = new byte[bufferSize];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Logger.warn("PcmToWavConverter", "convert " + inPath + " failed", e);
            // This runs for any IOException. When the source cannot be opened, the output stream
            // is never created and delete just returns false.
            out.delete();
        }
    }

    private static byte[] header(int sampleRate, long pcmLength) {
        // Bytes per sample frame: 1 channel × 16 bits / 8 = 2, so at 16000 Hz the byte rate
        // written below is 32000.
        int blockAlign = CHANNELS * BITS_PER_SAMPLE / 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes, which is the 36 remaining header
        // bytes plus the data. For example, 32000 PCM bytes give 32036.
        header.put("RIFF".getBytes()).putInt((int) (pcmLength + 36)).put("WAVE".getBytes());
        // The format chunk is 16 bytes long. Code 1 marks uncompressed PCM, followed by channels,
        // sample rate, byte rate, block align and bits per sample, all little-endian.
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) CHANNELS)
                .putInt(sampleRate).putInt(sampleRate * blockAlign).putShort((short) blockAlign)
                .putShort((short) BITS_PER_SAMPLE);
        header.put("data".getBytes()).putInt((int) pcmLength);
        return header.array();
    }
}
