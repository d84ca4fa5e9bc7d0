// Stand-in for the upload SDK's Utility, which holds the upload server environments.
package com.tencent.upload.uinterface;

public class Utility {
    public enum TestServerCategory {
        NORMAL, DB, DEBUG1, DEBUG2, DEBUG3, DEBUG4, DEBUG5, DEV, CUSTOM
    }
}
