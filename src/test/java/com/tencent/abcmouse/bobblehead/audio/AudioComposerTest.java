/*
 * Tests AudioComposer.compose and the parsing of frame data files by BobbleheadDataParser on the
 * Robolectric host. Each mixing test registers a pass-through MediaCodec decoder for audio/mpeg
 * and encoder for audio/mp4a-latm, builds constant-valued PCM tracks with track(), and writes a
 * frame data file whose Word section places the sounds. It then parses that file and composes the
 * sound. Finally it reads the output back as native-order 16-bit samples and checks every sample
 * against the expected mix. The last two tests only parse a frame data file and check one detail
 * of the result.
 */
package com.tencent.abcmouse.bobblehead.audio;

import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import com.tencent.abcmouse.bobblehead.BobbleheadDataParser;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * The bobble head's sound: background music and word sounds mixed at the words' times. The host's
 * codecs pass samples through (the "MP3" tracks hold 16 kHz 16-bit PCM and the muxed output is
 * the encoder's input), so the output file is the mix itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioComposerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shorthand for a 16 kHz track.
     */
    private String track(String name, short value, int samples) throws Exception {
        return track(name, value, samples, 16000);
    }

    /**
     * Writes the given number of identical samples to a temporary file and registers the same
     * bytes as the extractor's only data for that path, with a one-channel audio/mpeg format. The
     * duration is samples·1000000/rate microseconds: 12000 samples at 16000 Hz give 750000 µs.
     */
    private String track(String name, short value, int samples, int rate) throws Exception {
        File file = folder.newFile(name);
        // Two bytes per 16-bit sample, in native order, the same order the tests use to read the
        // output back.
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < samples; i++) {
            pcm.putShort(value);
        }
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", rate, 1);
        format.setLong(MediaFormat.KEY_DURATION, samples * 1000000L / rate);
        Files.write(file.toPath(), pcm.array());
        // The extractor serves these bytes for the path, so with the pass-through decoder the
        // composer sees exactly the samples written here.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, pcm.array());
        return file.getPath();
    }

    @Test
    public void wordsAreMixedIntoTheMusicAsSamplesAtTheirTimesToTheLastSample() throws Exception {
        // Input and output buffers of 16384 bytes, and the codec copies each input buffer to its
        // output, so decoding and encoding leave the samples unchanged.
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder("audio/mpeg", passThrough);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", passThrough);
        // 0.75 s of music: one whole 0.5 s chunk and a last one of 0.25 s
        String music = track("bgmusic.mp3", (short) 1000, 12000);
        HashMap<String, String> sounds = new HashMap<>();
        sounds.put("hi", track("hi.mp3", (short) -3000, 1600));    // 0.1 s at 0.1 s: inside the first chunk
        sounds.put("yes", track("yes.mp3", (short) 30000, 1600));  // 0.1 s at 0.6 s: inside the last chunk
        // Two frames at 25 units per second, then a Word section of time---word lines that place
        // "hi" at 0.1 s and "yes" at 0.6 s.
        File frames = folder.newFile("framedatas.txt");
        Files.write(frames.toPath(), ("Total Frames 2\nUnits Per Second 25\nX pixels\n0 0 0 0\n1 0 0 0\n\n"
                + "Word\n0.1---hi\n0.6---yes\n").getBytes(StandardCharsets.UTF_8));
        BobbleheadDataParser parser = new BobbleheadDataParser();
        assertEquals(true, parser.analyzeFile(frames.getPath()));
        String out = new File(folder.getRoot(), "mix.mp4").getPath();

        // compose returns the output path it was given when it succeeds.
        assertEquals(out, new AudioComposer().compose(16000, 2, 1, music, out, parser, sounds));

        ByteBuffer mix = ByteBuffer.wrap(Files.readAllBytes(new File(out).toPath())).order(ByteOrder.nativeOrder());
        // 12000 music samples × 2 bytes: the mix is exactly as long as the music, including the
        // short last chunk.
        assertEquals(24000, mix.remaining());
        for (int i = 0; i < 12000; i++) {
            // music at 0.8, words at 1.3, clipped to 16 bits
            int expected = i >= 1600 && i < 3200 ? (int) (1000 * 0.8f - 3000 * 1.3f) : i >= 9600 && i < 11200 ? 32767 : 800;
            assertEquals("sample " + i, expected, mix.getShort());
        }
    }

    @Test
    public void musicAt44100HzIsMixedInReadsThatFitTheEncodersInputBuffers() throws Exception {
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder("audio/mpeg", passThrough);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", passThrough);
        // 30000 samples of music at 44100 Hz: 60000 bytes, more than one 16384-byte input buffer
        String music = track("bgmusic.mp3", (short) 1000, 30000, 44100);
        HashMap<String, String> sounds = new HashMap<>();
        sounds.put("hi", track("hi.mp3", (short) -3000, 2000, 44100));   // at 0.35 s: samples 15435 to 17434
        File frames = folder.newFile("framedatas.txt");
        Files.write(frames.toPath(), ("Total Frames 2\nUnits Per Second 25\nX pixels\n0 0 0 0\n1 0 0 0\n\n"
                + "Word\n0.35---hi\n").getBytes(StandardCharsets.UTF_8));
        BobbleheadDataParser parser = new BobbleheadDataParser();
        assertEquals(true, parser.analyzeFile(frames.getPath()));
        String out = new File(folder.getRoot(), "mix.mp4").getPath();

        assertEquals(out, new AudioComposer().compose(44100, 2, 1, music, out, parser, sounds));

        ByteBuffer mix = ByteBuffer.wrap(Files.readAllBytes(new File(out).toPath())).order(ByteOrder.nativeOrder());
        // All 60000 bytes come out, so the reads split across more than one input buffer lose and
        // repeat nothing.
        assertEquals(60000, mix.remaining());
        for (int i = 0; i < 30000; i++) {
            // Inside the word the sample is 1000·0.8 − 3000·1.3 = −3100. Everywhere else the music
            // alone gives 800.
            int expected = i >= 15435 && i < 17435 ? (int) (1000 * 0.8f - 3000 * 1.3f) : 800;
            assertEquals("sample " + i, expected, mix.getShort());
        }
    }

    @Test
    public void framesAfterTheLastPositionRowAtTheFileEndKeepItsPosition() throws Exception {
        File frames = folder.newFile("framedatas.txt");
        // Three frames but rows only for frames 0 and 1, and the file ends right after the last
        // row, with no blank line or Word section.
        Files.write(frames.toPath(), "Total Frames 3\nUnits Per Second 25\nX pixels\n0 0 0 0\n1 5 6 0\n".getBytes(StandardCharsets.UTF_8));
        BobbleheadDataParser parser = new BobbleheadDataParser();
        assertEquals(true, parser.analyzeFile(frames.getPath()));
        // Frame 2 has no row of its own and takes positionX 5 from frame 1's row.
        assertEquals(5f, parser.getFrames()[2].positionX, 0f);
    }

    @Test
    public void aWordLineWithoutItsWordIsSkipped() throws Exception {
        File frames = folder.newFile("framedatas.txt");
        // The last word line has a time but nothing after the separator.
        Files.write(frames.toPath(), "Total Frames 2\nUnits Per Second 25\nX pixels\n0 0 0 0\n1 0 0 0\n\nWord\n0.1---hi\n0.6---\n"
                .getBytes(StandardCharsets.UTF_8));
        BobbleheadDataParser parser = new BobbleheadDataParser();
        assertEquals(true, parser.analyzeFile(frames.getPath()));
        // Only the complete line survives, keyed by its time text.
        assertEquals("{0.1=hi}", parser.getWords().toString());
    }
}
