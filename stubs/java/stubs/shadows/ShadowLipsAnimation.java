// Robolectric shadow for the app's lip-shape recogniser LipsAnimation, whose work is in its native
// library liblipsanimation (not on the host). It reads the WAV file's 16-bit PCM and gives one lip
// shape (0..5, the callers' ModelA..ModelF) per 10 ms audio frame, by the frame's loudness against the
// loudest frame: 0 for silence, 5 for the loudest. A file it cannot read gives no shapes.
package stubs.shadows;

import com.tencent.abcmouse.lipsanimation.LipsAnimation;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LipsAnimation.class, isInAndroidSdk = false)
public class ShadowLipsAnimation {

    private static final int SHAPES = 6;
    /** RMS below which a frame is silence (about -50 dBFS). */
    private static final double SILENCE_RMS = 100;

    @Implementation
    protected static int[] reconize(String path) {
        try {
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
            if (wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) { // "RIFF", "WAVE"
                return new int[0];
            }
            int channels = 1;
            int sampleRate = 0;
            int bits = 0;
            int pos = 12;
            while (pos + 8 <= wav.limit()) {
                int id = wav.getInt(pos);
                int size = wav.getInt(pos + 4);
                if (id == 0x20746d66) { // "fmt "
                    channels = wav.getShort(pos + 10);
                    sampleRate = wav.getInt(pos + 12);
                    bits = wav.getShort(pos + 22);
                } else if (id == 0x61746164 && sampleRate > 0 && bits == 16) { // "data"
                    int end = Math.min(wav.limit(), pos + 8 + size);
                    return shapes(wav, pos + 8, end, channels, sampleRate);
                }
                pos += 8 + size + (size & 1);
            }
        } catch (IOException | RuntimeException e) {
            // unreadable: no shapes
        }
        return new int[0];
    }

    private static int[] shapes(ByteBuffer wav, int start, int end, int channels, int sampleRate) {
        int frameBytes = Math.max(1, sampleRate / 100) * 2 * channels;
        int frames = (end - start) / frameBytes;
        double[] rms = new double[frames];
        double peak = 0;
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            int count = frameBytes / 2;
            for (int i = 0; i < count; i++) {
                double sample = wav.getShort(start + f * frameBytes + 2 * i);
                sum += sample * sample;
            }
            rms[f] = Math.sqrt(sum / count);
            peak = Math.max(peak, rms[f]);
        }
        int[] result = new int[frames];
        for (int f = 0; f < frames; f++) {
            result[f] = rms[f] < SILENCE_RMS ? 0 : Math.min(SHAPES - 1, 1 + (int) ((SHAPES - 1) * rms[f] / (peak + 1)));
        }
        return result;
    }
}
