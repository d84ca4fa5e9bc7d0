// Stand-in for libpag's PAGFont (org.libpag; native library, see PAGFile): a registered font's family.
package org.libpag;

public class PAGFont {

    public final String fontFamily;

    public PAGFont(String fontFamily) {
        this.fontFamily = fontFamily;
    }
}
