// Stand-in for libpag's PAGText (org.libpag; native library, see PAGFile): a text layer's contents.
package org.libpag;

public class PAGText {

    public String fontFamily;
    public String text;
}
