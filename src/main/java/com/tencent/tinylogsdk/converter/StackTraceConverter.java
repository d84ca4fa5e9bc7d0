/*
 * Renders stack frames as a tree, one tab-indented frame per line, each marked with a box-drawing
 * branch character.
 */
package com.tencent.tinylogsdk.converter;

/**
 *堆栈数据转换
 *
 */

public class StackTraceConverter implements Converter<StackTraceElement[]> {

    @Override
    public String convert(StackTraceElement[] stackTraceElements) {
        String msg = null;
        StringBuilder builder = new StringBuilder(256);

        // Null or empty input returns null, not an empty string.
        if (stackTraceElements == null || stackTraceElements.length == 0) {
            return msg;
        }

        // A lone frame gets a plain horizontal mark, e.g. "\t─ a.B.c(B.java:10)", with no line
        // separator.
        if (stackTraceElements.length == 1) {
            msg = "\t\u2500 " + stackTraceElements[0].toString();
        } else {
            int len = stackTraceElements.length;


            // Every frame but the last gets a ├ mark and a line separator, and the last gets └
            // with nothing after it, so three frames give lines marked ├, ├, └.
            for (int i = 0; i < len; i++) {
                if (i != len - 1) {
                    builder.append("\t\u251C ");
                    builder.append(stackTraceElements[i].toString());
                    builder.append(System.lineSeparator());
                    continue;
                }

                builder.append("\t\u2514 ");
                builder.append(stackTraceElements[i].toString());
            }

            msg = builder.toString();
        }

        return msg;
    }

}
