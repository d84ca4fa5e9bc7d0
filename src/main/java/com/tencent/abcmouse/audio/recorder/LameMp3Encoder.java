/*
 * Keeps one encoder in static fields, and every public method holds the class lock. init wires
 * jump3r's modules, fills the global flags, and sets lame and flags only when lame_init_params
 * accepts them. encode and flush use those fields until close releases and clears them. After a
 * failed init or a close, both return -1.
 */
package com.tencent.abcmouse.audio.recorder;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.GetAudio;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Parse;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * One LAME MP3 encoder for the process (init, encode, flush, close), run by the LAME port in
 * Java (jump3r). Input is 16-bit PCM at the rate given to init; LAME resamples it to the output
 * rate. encode and flush return the number of MP3 bytes written into the given buffer, or a
 * negative LAME error (-1 when no encoder is open).
 */
public class LameMp3Encoder {

    private static Lame lame;
    private static LameGlobalFlags flags;

    public static synchronized void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate, int quality) {
        // Closes any earlier encoder first, so a second init never leaves two open and a failing
        // init leaves none.
        close();
        Lame encoder = new Lame();
        GetAudio getAudio = new GetAudio();
        GainAnalysis gainAnalysis = new GainAnalysis();
        BitStream bitStream = new BitStream();
        Presets presets = new Presets();
        QuantizePVT quantizePVT = new QuantizePVT();
        Quantize quantize = new Quantize();
        VBRTag vbrTag = new VBRTag();
        Version version = new Version();
        ID3Tag id3Tag = new ID3Tag();
        Reservoir reservoir = new Reservoir();
        Takehiro takehiro = new Takehiro();
        Parse parse = new Parse();
        MPGLib mpgLib = new MPGLib();
        Interface mpgInterface = new Interface();
        Common common = new Common();
        // Each setModules call hands a module the others it calls into; all links are made before
        // lame_init runs.
        encoder.setModules(gainAnalysis, bitStream, presets, quantizePVT, quantize, vbrTag, version, id3Tag, mpgLib);
        bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
        id3Tag.setModules(bitStream, version);
        presets.setModules(encoder);
        quantize.setModules(bitStream, reservoir, quantizePVT, takehiro);
        quantizePVT.setModules(takehiro, reservoir, encoder.enc.psy);
        reservoir.setModules(bitStream);
        takehiro.setModules(quantizePVT);
        vbrTag.setModules(encoder, bitStream, version);
        getAudio.setModules(parse, mpgLib);
        parse.setModules(version, id3Tag, presets);
        mpgLib.setModules(mpgInterface, common);
        mpgInterface.setModules(vbrTag, common);

        LameGlobalFlags gfp = encoder.lame_init();
        gfp.in_samplerate = inSampleRate;
        gfp.num_channels = outChannel;
        gfp.out_samplerate = outSampleRate;
        gfp.brate = outBitrate;
        gfp.quality = quality;
        // One channel encodes as mono; any other count encodes as joint stereo.
        gfp.mode = outChannel == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
        // With neither a VBR tag nor an automatic ID3 tag written, the output holds only the
        // encoded frames.
        gfp.bWriteVbrTag = false;
        gfp.write_id3tag_automatic = false;
        id3Tag.id3tag_init(gfp);
        // A negative result means the parameters were rejected; the fields then stay null.
        if (encoder.lame_init_params(gfp) >= 0) {
            lame = encoder;
            flags = gfp;
        }
    }

    /**
     * Encodes samples of each channel; with one channel only left is read.
     */
    public static synchronized int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        if (lame == null) {
            return -1;
        }
        // Both arrays are allocated anew on each call and sized by samples; bufferLeft, and
        // bufferRight when given, must hold at least that many samples.
        int[] left = new int[samples];
        int[] right = new int[samples];
        for (int i = 0; i < samples; i++) {
            // LAME's int input is 32-bit PCM
            left[i] = bufferLeft[i] << 16;
            // Without a right buffer the left samples are copied, so LAME gets two identical
            // channels.
            right[i] = (bufferRight != null ? bufferRight[i] : bufferLeft[i]) << 16;
        }
        // The whole of mp3buf is offered as space; LAME returns the bytes written, or a negative
        // code when they don't fit.
        return lame.lame_encode_buffer_int(flags, left, right, samples, mp3buf, 0, mp3buf.length);
    }

    public static synchronized int flush(byte[] mp3buf) {
        if (lame == null) {
            return -1;
        }
        // Writes out the frames the encoder still holds; call it once after the last encode and
        // before close.
        return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
    }

    public static synchronized void close() {
        if (lame != null) {
            // Clearing both fields makes later encode and flush calls return -1 instead of using a
            // closed encoder.
            lame.lame_close(flags);
            lame = null;
            flags = null;
        }
    }
}
