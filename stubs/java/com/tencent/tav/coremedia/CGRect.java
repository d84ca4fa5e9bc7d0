// Stand-in for TAV's CGRect (com.tencent.tav, not served): a frame in render pixels.
package com.tencent.tav.coremedia;

public class CGRect {

    public final float x;
    public final float y;
    public final CGSize size;

    public CGRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.size = new CGSize(width, height);
    }
}
