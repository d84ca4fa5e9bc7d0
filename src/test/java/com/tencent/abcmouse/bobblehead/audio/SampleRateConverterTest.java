/*
 * Checks SampleRateConverter on mono 16-bit little-endian PCM built from sine tones. sine() sums
 * tones of level 10000 at a given rate. convert() runs a conversion from a byte array into memory
 * and returns the output samples. One test downsamples from 44100 Hz to 16000 Hz and compares the
 * middle of the output with the ideal 440 Hz tone. The other upsamples from 8000 Hz to 16000 Hz
 * with attenuation and checks the peak.
 */
package com.tencent.abcmouse.bobblehead.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class SampleRateConverterTest {

    /** Tones of level 10000 each, summed. */
    private static byte[] sine(int rate, int samples, double... frequencies) {
        // Little-endian, two bytes per sample, the order convert reads the output in.
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            double sample = 0;
            for (double frequency : frequencies) {
                sample += 10000 * Math.sin(2 * Math.PI * frequency * i / rate);
            }
            pcm.putShort((short) Math.round(sample));
        }
        return pcm.array();
    }

    private static short[] convert(byte[] pcm, int from, int to, double attenuation) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The conversion runs inside the constructor: the output stream is read right after it,
        // with no other call.
        new SampleRateConverter(new ByteArrayInputStream(pcm), out, from, to, 2, 2, 1, Integer.MAX_VALUE, attenuation, 0, true);
        ShortBuffer samples = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] result = new short[samples.remaining()];
        samples.get(result);
        return result;
    }

    @Test
    public void resampledToneKeepsItsPitchAndLevel() throws Exception {
        // One second at 44100 Hz becomes 16000 samples. The 12000 Hz tone lies above the 8000 Hz
        // Nyquist limit of the new rate.
        short[] out = convert(sine(44100, 44100, 440, 12000), 44100, 16000, 0);
        assertEquals(16000, out.length);
        // away from the edges every sample is the same tone at the new rate; the one above the new Nyquist is filtered out
        double error = 0;
        // The first and last 1000 samples are skipped, where the filter runs into the ends of the
        // input.
        for (int i = 1000; i < 15000; i++) {
            error = Math.max(error, Math.abs(out[i] - 10000 * Math.sin(2 * Math.PI * 440 * i / 16000)));
        }
        assertEquals(0, error, 150);
    }

    @Test
    public void upsamplingDoublesTheSamplesAndAttenuationLowersThem() throws Exception {
        // 6.0206 dB is 20·log10(2), so a tone of level 10000 should peak near 5000.
        short[] out = convert(sine(8000, 8000, 300), 8000, 16000, 6.0206);
        assertEquals(16000, out.length);
        double peak = 0;
        for (int i = 1000; i < 15000; i++) {
            peak = Math.max(peak, Math.abs(out[i]));
        }
        // -6 dB halves the amplitude
        assertEquals(5000, peak, 100);
    }
}
