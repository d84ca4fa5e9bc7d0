/*
 * Keeps the upload SDK's test-server choice and passes changes to UploadServiceBuilder. The public
 * constants alias Utility.TestServerCategory values, and DEFAULT is NORMAL. Every read and write
 * goes through one lock, so the stored value and the builder's setting are updated together.
 */
package com.tencent.abcmouse.upload;

import com.tencent.upload.uinterface.UploadServiceBuilder;
import com.tencent.upload.uinterface.Utility;
import com.tencent.upload.uinterface.V2Config;

public class UploadEnvironment {
    public static final Utility.TestServerCategory NORMAL = Utility.TestServerCategory.NORMAL;
    public static final Utility.TestServerCategory DB = Utility.TestServerCategory.DB;
    public static final Utility.TestServerCategory DEBUG1 = Utility.TestServerCategory.DEBUG1;
    public static final Utility.TestServerCategory DEBUG2 = Utility.TestServerCategory.DEBUG2;
    public static final Utility.TestServerCategory DEBUG3 = Utility.TestServerCategory.DEBUG3;
    public static final Utility.TestServerCategory DEBUG4 = Utility.TestServerCategory.DEBUG4;
    public static final Utility.TestServerCategory DEBUG5 = Utility.TestServerCategory.DEBUG5;
    public static final Utility.TestServerCategory DEV = Utility.TestServerCategory.DEV;
    public static final Utility.TestServerCategory CUSTOM = Utility.TestServerCategory.CUSTOM;
    //发布默认环境为NORMAL
    public static final Utility.TestServerCategory DEFAULT = NORMAL;
    /**
     * The stored value starts at DEBUG5, not DEFAULT. This code only passes it to
     * UploadServiceBuilder inside setUploadDebugServer.
     */
    private static volatile Utility.TestServerCategory sUploadDebugServer = DEBUG5; // 上传服务器类型
    /**
     * A zero-length array used only as the lock object.
     */
    private static byte[] sLock = new byte[0]; //config的lock

    public static Utility.TestServerCategory getUploadDebugServer() {
        synchronized (sLock) {
            return sUploadDebugServer;
        }
    }

    public static void setUploadDebugServer(Utility.TestServerCategory server) {
        synchronized (sLock) {
            sUploadDebugServer = server;
            UploadServiceBuilder.getInstance().setTestServer(server);
        }
    }

    /**
     * The V2Config is handed to the builder under the same lock and is not stored here.
     */
    public static void setUploadV2Config(V2Config v2Config) {
        synchronized (sLock) {
            UploadServiceBuilder.getInstance().setUploadV2Config(v2Config);
        }
    }

}
