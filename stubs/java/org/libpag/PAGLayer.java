// Stand-in for libpag's PAGLayer (org.libpag; native library, see PAGFile).
package org.libpag;

public class PAGLayer {

    private final int layerType;
    private final int editableIndex;

    public PAGLayer(int layerType, int editableIndex) {
        this.layerType = layerType;
        this.editableIndex = editableIndex;
    }

    public int layerType() {
        return layerType;
    }

    public int editableIndex() {
        return editableIndex;
    }
}
