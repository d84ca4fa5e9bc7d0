// Stand-in for the upload SDK's UploadServiceBuilder: the upload service that the host sets up with
// its config, log, report, network, library loader and token encryptor. No upload server exists and
// no caller hands it a task to upload, so it runs no upload and its settings have nothing to steer.
package com.tencent.upload.uinterface;

import android.content.Context;

import com.tencent.upload.uinterface.token.ITokenEncryptor;

public class UploadServiceBuilder {
    private static final UploadServiceBuilder INSTANCE = new UploadServiceBuilder();

    public static void init(Context context, IUploadConfig config, IUploadLog log, IUploadReport report,
                            IUploadEnv env, IUploadSoLoader soLoader, ITokenEncryptor tokenEncryptor) {
    }

    public static UploadServiceBuilder getInstance() {
        return INSTANCE;
    }

    public void setTestServer(Utility.TestServerCategory server) {
    }

    public void setUploadV2Config(V2Config config) {
    }

    /** False: no upload runs, so there is none to cancel. */
    public boolean cancel(AbstractUploadTask task) {
        return false;
    }
}
