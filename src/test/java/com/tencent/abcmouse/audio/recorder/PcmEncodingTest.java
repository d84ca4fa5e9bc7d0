package com.tencent.abcmouse.audio.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        ByteBuffer pcm = ByteBuffer.allocate(32000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 16000; i++) {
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
        assertEquals(44 + pcm.length, wav.capacity());
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        assertEquals(36 + pcm.length, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        assertEquals(16, wav.getInt(16));
        assertEquals(1, wav.getShort(20));      // PCM
        assertEquals(1, wav.getShort(22));      // mono
        assertEquals(16000, wav.getInt(24));
        assertEquals(32000, wav.getInt(28));    // bytes per second
        assertEquals(2, wav.getShort(32));      // block align
        assertEquals(16, wav.getShort(34));     // bits per sample
        assertEquals("data", new String(wav.array(), 36, 4));
        assertEquals(pcm.length, wav.getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(wav.array(), 44, wav.capacity()));
    }

    @Test
    public void mp3IsMadeOfMpeg2LayerThreeMonoFrames() throws Exception {
        byte[] pcm = tone();
        File mp3 = new File(folder.getRoot(), "word.mp3");
        PcmToMp3Encoder encoder = PcmToMp3Encoder.INSTANCE;
        encoder.start(16000, 640, mp3.getPath());
        int streamed = 0;
        for (int offset = 0; offset < pcm.length; offset += 640) {
            streamed += encoder.encodePcm(Arrays.copyOfRange(pcm, offset, offset + 640), 320);
        }
        streamed += encoder.finish();

        byte[] data = Files.readAllBytes(mp3.toPath());
        assertEquals(streamed, data.length);
        // walk the frames: sync, MPEG-2 (16 kHz), layer III, 32 kbit/s, mono; 576 samples each
        int frames = 0;
        for (int pos = 0; pos + 4 <= data.length; frames++) {
            int header = ByteBuffer.wrap(data, pos, 4).getInt();
            assertEquals("sync at " + pos, 0x7ff, header >>> 21);
            assertEquals(2, (header >>> 19) & 3);   // MPEG-2
            assertEquals(1, (header >>> 17) & 3);   // layer III
            assertEquals(4, (header >>> 12) & 15);  // 32 kbit/s
            assertEquals(2, (header >>> 10) & 3);   // 16000 Hz
            assertEquals(3, (header >>> 6) & 3);    // mono
            int padding = (header >>> 9) & 1;
            pos += 72 * 32000 / 16000 + padding;
        }
        assertTrue("frames " + frames, frames >= 16000 / 576 && frames <= 16000 / 576 + 4);
    }
}
