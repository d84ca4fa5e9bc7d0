package com.tencent.abcmouse.bobblehead.camera;

/**
 * The preview shapes the camera screen picks from, long side to short side, widest first.
 */
public class AspectRatioPresets {
    public static final AspectRatio LARGE = AspectRatio.of(16, 9);
    public static final AspectRatio MEDIUM = AspectRatio.of(5, 3);
    public static final AspectRatio SMALL = AspectRatio.of(4, 3);
}
