package com.tencent.abcmouse.bobblehead.camera;

/**
 * Immutable class for describing width and height dimensions in pixels.
 * 宽高像素
 */
public class Size2 implements Comparable {

    /**
     * 宽
     */
    private final int width;
    /**
     * 高
     */
    private final int height;

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for anything but a Size2. Sizes are ordered by area only, so
        // 1920 x 1080 and 1080 x 1920 compare as 0 even though equals() is false, and a TreeSet
        // keeps just one of them.
        return compareArea((Size2) o);
    }

    /**
     * Creates a new instance with the given width and height.
     *
     * @param width  The width of the size, in pixels
     * @param height The height of the size, in pixels
     */
    public Size2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Gets the width of the size, in pixels.
     *
     * @return Width in pixels
     */
    public int getWidth() {
        return width;
    }

    /**
     * Gets the height of the size, in pixels.
     *
     * @return Height in pixels
     */
    public int getHeight(){
        return height;
    }

    @Override
    public boolean equals(Object o){
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof Size2) {
            Size2 size = (Size2) o;
            return width == size.width && height == size.height;
        }
        return false;
    }

    @Override
    public String toString(){
        return width + " x " + height;
    }

    /**
     * The width is rotated by 16 bits and then XORed with the height. For example, 640 x 480 gives
     * (640 << 16) ^ 480.
     */
    @Override
    public int hashCode(){
        // assuming most sizes are <2^16, doing a rotate will give us perfect hashing
        return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
    }

    /**
     * @param another another  to compare with this instance
     * @return a negative integer, zero, or a positive integer as this object is less than, equal
     * to, or greater than the specified object.
     */
    public int compareArea(Size2 another) {
        // Difference of areas in int arithmetic. For example, 1920 x 1080 against 1280 x 720 gives
        // 2073600 - 921600 = 1152000, which is positive, so the larger area sorts later.
        return width * height - another.width * another.height;
    }

}
