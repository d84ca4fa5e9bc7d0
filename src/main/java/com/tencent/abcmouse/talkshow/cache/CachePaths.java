/*
 * Defines the talk-show cache directories as slash-terminated strings computed once at class load:
 * tavkit/export and tavkit/cover, download and record, all under the talk-show base directory.
 */
package com.tencent.abcmouse.talkshow.cache;

import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.util.GlobalContext;

public class CachePaths {
    public static final String baseDir = StoragePaths.getTalkShowDir(GlobalContext.getContext()) + "/";
    public static final String tavkitDir = baseDir + "tavkit/";
    public static final String exportDir = tavkitDir + "export/";
    public static final String coverDir = tavkitDir + "cover/";
    public static final String downloadDir = baseDir + "download/";
    public static final String recordDir = baseDir + "record/";

}
