/*
 * Gives the upload SDK fixed names for its base and upload native libraries, and loads each one
 * through Native.loadLibrary, returning that call's success flag.
 */
package com.tencent.abcmouse.upload;

import com.tencent.base.os.Native;
import com.tencent.upload.uinterface.IUploadSoLoader;

public class UploadSoLoader implements IUploadSoLoader {
    @Override
    public boolean loadLibrary(String libName) {
        return Native.loadLibrary(libName);
    }

    @Override
    public String getBaseSoName() {
        return "networkbase_v1.3";
    }

    @Override
    public String getUploadSoName() {
        return "uploadnetwork_v1.3";
    }
}
