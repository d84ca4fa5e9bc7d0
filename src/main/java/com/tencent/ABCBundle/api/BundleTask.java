/*
 * Holds a bundle id together with offset, mode and md5 fields, which the constructor sets to 0, 2
 * and 0.
 */
package com.tencent.ABCBundle.api;

public class BundleTask {
    public String bundleId;
    public int offset;
    public int mode;
    public int md5;

    public BundleTask(String bundleId) {
        this.bundleId = bundleId;
        this.offset = 0;
        this.mode = 2;
        this.md5 = 0;
    }
}
