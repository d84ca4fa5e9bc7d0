package com.tencent.abcmouse.bobblehead.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class SampleRateConverterTest {

    private static byte[] sine(int rate, double frequency, int samples) {
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            pcm.putShort((short) Math.round(10000 * Math.sin(2 * Math.PI * frequency * i / rate)));
        }
        return pcm.array();
    }

    private static short[] convert(byte[] pcm, int from, int to, double attenuation) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new SampleRateConverter(new ByteArrayInputStream(pcm), out, from, to, 2, 2, 1, Integer.MAX_VALUE, attenuation, 0, true);
        ShortBuffer samples = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] result = new short[samples.remaining()];
        samples.get(result);
        return result;
    }

    @Test
    public void resampledToneKeepsItsPitchAndLevel() throws Exception {
        short[] out = convert(sine(44100, 440, 44100), 44100, 16000, 0);
        assertEquals(16000, out.length);
        // away from the edges every sample is the same tone at the new rate
        double error = 0;
        for (int i = 1000; i < 15000; i++) {
            error = Math.max(error, Math.abs(out[i] - 10000 * Math.sin(2 * Math.PI * 440 * i / 16000)));
        }
        assertEquals(0, error, 150);
    }

    @Test
    public void upsamplingDoublesTheSamplesAndAttenuationLowersThem() throws Exception {
        short[] out = convert(sine(8000, 300, 8000), 8000, 16000, 6.0206);
        assertEquals(16000, out.length);
        double peak = 0;
        for (int i = 1000; i < 15000; i++) {
            peak = Math.max(peak, Math.abs(out[i]));
        }
        // -6 dB halves the amplitude
        assertEquals(5000, peak, 100);
    }

    @Test
    public void tonesAboveTheNewNyquistAreFilteredOut() throws Exception {
        short[] out = convert(sine(44100, 12000, 44100), 44100, 16000, 0);
        double peak = 0;
        for (int i = 1000; i < 15000; i++) {
            peak = Math.max(peak, Math.abs(out[i]));
        }
        assertEquals(0, peak, 200);
    }
}
