/*
 * Maps a level number to the short letter that starts each printed LogItem.
 */
package com.tencent.tinylogsdk.log;

import android.util.Log;

/**
 * LOG 等级相关
 */
public class LogLevel {

    public static String toLevelLetter(int level) {
        String levelStr;
        switch (level) {
            case Log.ERROR:
                levelStr = "E";
                break;
            case Log.DEBUG:
                levelStr = "D";
                break;
            case Log.INFO:
                levelStr = "I";
                break;
            case Log.VERBOSE:
                levelStr = "V";
                break;
            case Log.WARN:
                levelStr = "W";
                break;
            default:
                // Outside the five cases the distance is kept: level 0 gives "V-2" below VERBOSE,
                // and Log.ASSERT, 7, gives "E+1" above ERROR.
                levelStr = level < Log.VERBOSE ? "V-" + (Log.VERBOSE - level) : "E+" + (level - Log.ERROR);
                break;
        }
        return levelStr;
    }

}
