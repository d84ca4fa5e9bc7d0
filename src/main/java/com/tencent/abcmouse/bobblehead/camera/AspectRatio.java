/*
 * Models a width:height ratio kept in lowest terms and interned. `of` divides both sides by their
 * greatest common divisor, then looks the pair up in a two-level cache keyed by width and then
 * height, so equal ratios built through it share one instance. Parcel reads go back through `of`,
 * so unparceled ratios rejoin that cache. Ordering uses the float value of width over height.
 */
package com.tencent.abcmouse.bobblehead.camera;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.collection.SparseArrayCompat;

public class AspectRatio implements Parcelable, Comparable {

    /**
     * Outer map is keyed by reduced width and the inner map by reduced height; no entry is ever
     * removed.
     */
    private static final SparseArrayCompat<SparseArrayCompat<AspectRatio>> cache = new SparseArrayCompat<>(16);

    private final int width;

    private final int height;
    public static final Parcelable.Creator<AspectRatio> CREATOR = new Parcelable.Creator<AspectRatio>() {
        @Override
        public AspectRatio createFromParcel(Parcel source) {
            // Reads width then height, the same order writeToParcel writes them, and interns the
            // result again through of.
            return AspectRatio.of(source.readInt(), source.readInt());
        }

        @Override
        public AspectRatio[] newArray(int size) {
            return new AspectRatio[size];
        }
    };

    private AspectRatio(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AspectRatio of(int width, int height) {
        // For 1920x1080 the divisor is 120, which gives 16:9, so a later of(3840, 2160) returns
        // the same cached object.
        int gcd = gcd(width, height);
        width /= gcd;
        height /= gcd;
        AspectRatio ratio;
        SparseArrayCompat<AspectRatio> ratios = cache.get(width);
        if (ratios == null) {
            ratio = new AspectRatio(width, height);
            ratios = new SparseArrayCompat<>();
            ratios.put(height, ratio);
            cache.put(width, ratios);
        } else {
            ratio = ratios.get(height);
            if (ratio == null) {
                ratio = new AspectRatio(width, height);
                ratios.put(height, ratio);
            }
        }
        return ratio;
    }

    /**
     * Euclid's algorithm: (1920,1080) steps to (1080,840), (840,240), (240,120) and (120,0), then
     * returns 120.
     */
    private static int gcd(int a, int b) {
        while (b != 0) {
            int c = b;
            b = a % b;
            a = c;
        }

        return a;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Reduces the size the same way as of, so a 1280x720 size matches 16:9.
     */
    public boolean matches(Size2 size) {
        int gcd = gcd(size.getWidth(), size.getHeight());
        int x = size.getWidth() / gcd;
        int y = size.getHeight() / gcd;
        return (width == x) && (height == y);
    }

    @Override
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (this == obj) {
            return true;
        } else if (obj instanceof AspectRatio) {
            AspectRatio ratio = (AspectRatio) obj;
            return (width == ratio.width) && (height == ratio.height);
        }
        return false;
    }

    @Override
    public String toString() {
        return width+":"+height;
    }

    public float getRatio() {
        return ((float)width) / height;
    }

    /**
     * For 16:9 the rotated width is 16<<16 = 1048576, and XOR with 9 gives 1048585.
     */
    @Override
    public int hashCode() {
        // assuming most sizes are <2^16, doing a rotate will give us perfect hashing
        return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
    }

    public int compareRatio(@NonNull AspectRatio ratio) {
        if (equals(ratio)) {
            return 0;
        }
        // Unequal ratios are ordered by the sign of the float difference, and a difference of
        // exactly zero also yields -1.
        return (getRatio()-ratio.getRatio()) > 0 ? 1 : -1;
    }

    public AspectRatio inverse() {
        return of(height, width);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int compareTo(Object o) {
        // Casts the argument, so comparing against anything that is not an AspectRatio throws
        // ClassCastException.
        return this.compareRatio((AspectRatio)o);
    }
}
