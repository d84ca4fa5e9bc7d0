// Stand-in for the upload SDK's IUploadSoLoader: how the upload service loads its native libraries.
package com.tencent.upload.uinterface;

public interface IUploadSoLoader {
    boolean loadLibrary(String name);

    String getBaseSoName();

    String getUploadSoName();
}
