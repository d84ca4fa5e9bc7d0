/*
 * Checks that PcmToWavConverter wraps raw 16-bit mono PCM in a 44-byte WAV header that matches the
 * samples after it. The test writes one second of generated tone to a temporary file, converts it,
 * and reads the result back as little-endian. It checks each header field and then checks that the
 * samples follow unchanged.
 */
package com.tencent.abcmouse.audio.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

public class PcmEncodingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** One second of a 440 Hz tone, 16-bit mono little-endian at 16 kHz. */
    private static byte[] tone() {
        // 16000 samples of two bytes each make 32000 bytes, and little-endian order makes putShort
        // write the low byte first, as WAV stores it.
        ByteBuffer pcm = ByteBuffer.allocate(32000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 16000; i++) {
            // An amplitude of 8000 stays well inside the short range, so the cast never wraps.
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000)));
        }
        return pcm.array();
    }

    @Test
    public void wavHeaderDescribesTheSamplesThatFollowIt() throws Exception {
        byte[] pcm = tone();
        File in = folder.newFile("word.pcm");
        Files.write(in.toPath(), pcm);
        File out = new File(folder.getRoot(), "word.wav");

        PcmToWavConverter.INSTANCE.convertToWav(16000, 2048, in.getPath(), out.getPath());

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The file is the 44-byte header followed by the samples: 44 + 32000 = 32044 bytes.
        assertEquals(44 + pcm.length, wav.capacity());
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        // The RIFF size counts everything after its first 8 bytes, which is the 36 remaining
        // header bytes plus the data: 36 + 32000 = 32036.
        assertEquals(36 + pcm.length, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        assertEquals(16, wav.getInt(16));
        assertEquals(1, wav.getShort(20));      // PCM
        assertEquals(1, wav.getShort(22));      // mono
        assertEquals(16000, wav.getInt(24));
        // 16000 samples per second times 1 channel times 2 bytes gives 32000.
        assertEquals(32000, wav.getInt(28));    // bytes per second
        assertEquals(2, wav.getShort(32));      // block align
        assertEquals(16, wav.getShort(34));     // bits per sample
        assertEquals("data", new String(wav.array(), 36, 4));
        assertEquals(pcm.length, wav.getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(wav.array(), 44, wav.capacity()));
    }
}
