/*
 * Turns a raw PCM file into a WAV file. It computes the header fields from the input length and
 * the given rate, channel count and bit depth, writes the 44-byte header from WaveHeader, then
 * copies the PCM bytes after it in 4096-byte chunks. The input file is deleted only if the whole
 * conversion succeeds.
 */
package cn.quanozo;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

class PcmToWav {

    /**
     * Writes a 44-byte WAV header and then copies the raw PCM bytes unchanged. sample is samples
     * per second, channels the channel count and bit the bits per sample. Returns false if the
     * input is missing or on any I/O error.
     */
    public static boolean makePCMFileToWAVFile(String inFilename, String outFilename, boolean deleteOriginFile,int sample,int channels, int bit) {
        InputStream in;
        OutputStream out;
        byte[] data = new byte[4096];
        int sum = 0;
        boolean pcm2wavSuccess;

        File file = new File(inFilename);
        if (!file.exists()) {
            pcm2wavSuccess = false;
            return pcm2wavSuccess;
        }

        int mPCMBytes = (int) file.length();
        WaveHeader waveHeader = new WaveHeader();
        // The RIFF size counts everything after its first 8 bytes. For example, 32000 PCM bytes
        // give 32000 + 44 - 8 = 32036.
        waveHeader.fileLength = mPCMBytes + 44 - 8;
        waveHeader.FmtHdrLeth = 16;
        waveHeader.BitsPerSample = (short) bit;
        waveHeader.Channels = (short) channels;
        waveHeader.FormatTag = 0x0001;
        waveHeader.SamplesPerSec = sample;
        // Bytes per sample frame. For example, 2 channels at 16 bits give 2 * 16 / 8 = 4.
        waveHeader.BlockAlign = (short) (waveHeader.Channels * waveHeader.BitsPerSample / 8);
        // Byte rate. For example, 4 bytes per frame at 16000 samples per second give 64000.
        waveHeader.AvgBytesPerSec = waveHeader.BlockAlign * waveHeader.SamplesPerSec;
        waveHeader.DataHdrLeth = mPCMBytes;

        byte[] header = null;
        try {
            header = waveHeader.getHeader();
        } catch (IOException e1) {
            Log.e("PcmToWav", e1.getMessage());
            return false;
        }

        if (header.length != 44) // WAV标准，头部应该是44字节
        {
            pcm2wavSuccess = false;
            return pcm2wavSuccess;
        }

        //检查输出文件是否存在
        File wavFile = new File(outFilename);
        // An existing output file is removed before the new one is written.
        if (wavFile.exists()) {
            wavFile.delete();
        }

        //先将wav头文件写到输出文件
        try {
            out = new BufferedOutputStream(new FileOutputStream(outFilename));
            out.write(header, 0, header.length);
        } catch (FileNotFoundException e) {
            Log.e("PcmToWav", e.getMessage());
            return false;
        } catch (IOException e) {
            Log.e("PcmToWav", e.getMessage());
            return false;
        }

        in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(inFilename));
            // read returns the count actually filled, so only sum bytes are written. A short final
            // chunk is therefore copied without stale data.
            while (-1 != (sum = in.read(data))) {
                out.write(data, 0, sum);
            }

            in.close();
            out.close();

        } catch (FileNotFoundException e) {
            Log.e("PcmToWav", e.getMessage());
            return false;
        } catch (IOException e) {
            Log.e("PcmToWav", e.getMessage());
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                out.close();
            } catch (IOException ignored) {
            }
        }

        // Every failure path returns before this point, so the input file survives any failed
        // conversion.
        if (deleteOriginFile) {
            file.delete();
        }
        // The hh pattern is 12-hour time and has no AM/PM marker.
        Log.i("PcmToWav", "makePCMFileToWAVFile  success!" + new SimpleDateFormat("yyyy-MM-dd hh:mm").format(new Date()));
        pcm2wavSuccess = true;
        return pcm2wavSuccess;
    }
}
