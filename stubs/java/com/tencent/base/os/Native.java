// Stand-in for the WNS base library's Native: loads a native library, answering whether it loaded.
package com.tencent.base.os;

public class Native {
    public static boolean loadLibrary(String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
