// Robolectric shadow for the app's noise suppressor TraeNsJni, whose work is in its native library
// libns (not on the host). The samples pass through: each frame comes back as it went in, at the
// frame length asked for.
package stubs.shadows;

import com.tencent.abcmouse.nslibtool.TraeNsJni;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TraeNsJni.class, isInAndroidSdk = false)
public class ShadowTraeNsJni {

    @Implementation
    protected boolean init(int sampleRate, int channel) {
        return true;
    }

    @Implementation
    protected byte[] doNS(byte[] byteDataIn, long nLengFrame) {
        return Arrays.copyOf(byteDataIn, (int) nLengFrame);
    }
}
