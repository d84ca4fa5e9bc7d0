// Stand-in for TAV's CGSize (com.tencent.tav, not served): a width and a height.
package com.tencent.tav.coremedia;

public class CGSize {

    public float width;
    public float height;

    public CGSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
