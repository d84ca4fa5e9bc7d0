package com.tencent.edu.arm.player;

/**
 * Loads one native library by its short name, as System.loadLibrary does.
 */
public interface ARMLibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
