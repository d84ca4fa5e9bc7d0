/*
 * The constructor first reads the input into one array of normalised doubles per channel. For each
 * output frame it then sums the nearby input frames, weighted by a low-pass sinc times a Kaiser
 * window. Last, it scales, optionally dithers, clamps and packs each sample back into
 * little-endian bytes. Output goes through a BufferedOutputStream that is flushed, but out is not
 * closed, so the caller still owns it.
 */
package com.tencent.abcmouse.bobblehead.audio;

import com.tencent.abcmouse.log.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * Resamples interleaved little-endian PCM (8-bit unsigned, or 16 to 32-bit signed) from srcRate to
 * dstRate with a Kaiser-windowed sinc filter, whose Bessel I0 is PiecewiseApproximation. The
 * whole conversion runs in the constructor: at most length input bytes are read, the output is
 * attenuated by attenuation dB, dither 0 writes plain rounded samples and any other value adds
 * triangular dither of one step, and quiet leaves out the log line.
 */
public class SampleRateConverter {
    /**
     * Kaiser shape parameter. A larger value gives lower side lobes and a wider main lobe.
     */
    private static final double KAISER_BETA = 8.0;
    /**
     * How many sinc zero crossings the filter spans on each side of the centre, measured at the
     * output rate.
     */
    private static final int ZERO_CROSSINGS = 16;

    public SampleRateConverter(InputStream in, OutputStream out, int srcRate, int dstRate, int inBytesPerSample,
                               int outBytesPerSample, int channels, int length, double attenuation, int dither,
                               boolean quiet) throws IOException {
        double[][] input = read(in, inBytesPerSample, channels, length);
        int frames = input[0].length;
        // The long cast keeps frames × dstRate from overflowing an int. For example, 44100 frames
        // from 44100 Hz to 16000 Hz gives 16000 output frames.
        int outFrames = (int) ((long) frames * dstRate / srcRate);
        // The ratio drops below 1 only when downsampling, which lowers the cutoff below the new
        // Nyquist. Upsampling keeps the full input band.
        double ratio = Math.min(1.0, (double) dstRate / srcRate);
        // The cutoff is in cycles per input sample, with a 5% margin. For 44100 to 16000 Hz: ratio
        // ≈ 0.363, so cutoff ≈ 0.5 × 0.363 × 0.95 ≈ 0.172.
        double cutoff = 0.5 * ratio * 0.95;
        // The half-width is measured in input frames. In the same case, 16 / 0.363 ≈ 44 frames on
        // each side of the centre.
        double halfWidth = ZERO_CROSSINGS / ratio;
        // Converts dB to a linear factor. For example, an attenuation of 6 gives 10^(-0.3) ≈ 0.50,
        // and 0 gives 1.
        double gain = Math.pow(10, -attenuation / 20);
        // Dividing by I0(beta) makes the window exactly 1 at its centre.
        double windowNorm = PiecewiseApproximation.evaluate(KAISER_BETA);
        // The largest positive output sample: 32767 for 2 bytes and 127 for 1 byte.
        long maxValue = (1L << (outBytesPerSample * 8 - 1)) - 1;
        // A fixed seed makes the dither noise the same on every run.
        Random random = new Random(0);
        byte[] frame = new byte[outBytesPerSample * channels];
        BufferedOutputStream buffered = new BufferedOutputStream(out);
        for (int i = 0; i < outFrames; i++) {
            // The output frame's position in input-frame units. It is usually fractional.
            double center = (double) i * srcRate / dstRate;
            // The filter span is clipped to the frames that exist, so the edges are summed over
            // fewer taps.
            int first = Math.max(0, (int) Math.ceil(center - halfWidth));
            int last = Math.min(frames - 1, (int) Math.floor(center + halfWidth));
            double[] sum = new double[channels];
            for (int j = first; j <= last; j++) {
                double t = center - j;
                double x = t / halfWidth;
                // Math.max guards against 1 − x² going slightly negative from rounding at the
                // span's ends, which would make sqrt return NaN.
                double window = PiecewiseApproximation.evaluate(KAISER_BETA * Math.sqrt(Math.max(0, 1 - x * x))) / windowNorm;
                // The t == 0 case avoids 0/0 at the centre tap, where sinc's limit is 1.
                double sinc = t == 0 ? 1 : Math.sin(2 * Math.PI * cutoff * t) / (2 * Math.PI * cutoff * t);
                for (int c = 0; c < channels; c++) {
                    // The 2 × cutoff factor gives the low-pass filter a passband gain of about 1,
                    // so a constant input stays constant.
                    sum[c] += input[c][j] * 2 * cutoff * sinc * window;
                }
            }
            for (int c = 0; c < channels; c++) {
                double value = sum[c] * gain * maxValue;
                if (dither != 0) {
                    // The difference of two uniform values lies in (−1, 1) with a triangular
                    // distribution, so the noise spans one output step.
                    value += random.nextDouble() - random.nextDouble();
                }
                // Clamps to the signed range of the output width. For 16-bit output that is
                // [−32768, 32767].
                long sample = Math.max(-maxValue - 1, Math.min(maxValue, Math.round(value)));
                if (outBytesPerSample == 1) {
                    // 8-bit output is unsigned, so the value is shifted up: −128..127 becomes
                    // 0..255.
                    sample += 128;
                }
                for (int b = 0; b < outBytesPerSample; b++) {
                    // Writes little-endian bytes, lowest first. Casting to byte keeps the low 8
                    // bits of each shifted value.
                    frame[c * outBytesPerSample + b] = (byte) (sample >> (8 * b));
                }
            }
            buffered.write(frame);
        }
        buffered.flush();
        if (!quiet) {
            Logger.debug("SampleRateConverter", srcRate + " Hz -> " + dstRate + " Hz, " + frames + " -> " + outFrames + " frames");
        }
    }

    /**
     * Reads whole frames, scaled to [-1, 1).
     */
    private static double[][] read(InputStream in, int bytesPerSample, int channels, int length) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Reading stops at EOF or once length bytes are held. Each read asks only for what is
        // left, so the total never goes past length.
        while (bytes.size() < length && (read = in.read(buffer, 0, Math.min(buffer.length, length - bytes.size()))) != -1) {
            bytes.write(buffer, 0, read);
        }
        byte[] data = bytes.toByteArray();
        // Bytes left over after the last whole frame are dropped.
        int frames = data.length / (bytesPerSample * channels);
        // For 16-bit input the scale is 32768, so −32768 maps to −1 and 32767 just below 1.
        double scale = 1L << (bytesPerSample * 8 - 1);
        double[][] samples = new double[channels][frames];
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < channels; c++) {
                int offset = (i * channels + c) * bytesPerSample;
                long sample = 0;
                for (int b = 0; b < bytesPerSample; b++) {
                    sample |= (long) (data[offset + b] & 0xff) << (8 * b);
                }
                if (bytesPerSample == 1) {
                    // 8-bit input is unsigned, centred at 128.
                    sample -= 128;
                } else {
                    // Sign-extends by moving the sample's top bit to bit 63 and shifting back
                    // arithmetically. For 3-byte samples both shifts are 40.
                    sample = (sample << (64 - 8 * bytesPerSample)) >> (64 - 8 * bytesPerSample);
                }
                samples[c][i] = sample / scale;
            }
        }
        return samples;
    }
}
