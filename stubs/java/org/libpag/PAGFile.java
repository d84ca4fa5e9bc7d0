// Stand-in for libpag's PAGFile (org.libpag, served as com.tencent.tav:libpag, but its work is in a
// native library that does not load on the JVM). PAG files are not read here: a file has no layers
// and no text.
package org.libpag;

public class PAGFile {

    public PAGLayer[] getLayersByName(String layerName) {
        return new PAGLayer[0];
    }

    public PAGText getTextData(int editableTextIndex) {
        return null;
    }
}
