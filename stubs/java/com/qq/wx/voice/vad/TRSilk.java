// Stand-in for the WeChat voice SDK's TRSilk encoder (com.qq.wx.voice.vad, not served; its work was in
// libWXVoice). Nothing reads its output (SilkEncoder has no callers), so it is plain: no SILK stream
// is made, each slice comes back as it went in, and encoding before silkInit throws.
package com.qq.wx.voice.vad;

import java.util.Arrays;

public class TRSilk {

    private boolean initialised;

    public int silkInit(int sampleRateIn, int sampleRateOut) {
        initialised = true;
        return 0;
    }

    public byte[] silkEncode(byte[] data, int offset, int length) throws TRSilkException {
        if (!initialised) {
            throw new TRSilkException("silkInit was not called");
        }
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    public int silkRelease() {
        initialised = false;
        return 0;
    }
}
