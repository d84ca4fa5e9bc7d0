/*
 * Subclasses androidx FileProvider without adding members, so it inherits all of its behavior.
 */
package com.tencent.abcmouse.abclibraries.abccrop;

import androidx.core.content.FileProvider;

public class PictureFileProvider extends FileProvider {
}
