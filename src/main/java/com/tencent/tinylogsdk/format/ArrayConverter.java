/*
 * Draws log parts inside a box of box-drawing characters. It writes a top rule, then each non-null
 * part's lines prefixed with a left bar, with a dotted divider between parts, and then a bottom
 * rule, all joined by the platform line separator.
 */
package com.tencent.tinylogsdk.format;

import com.tencent.tinylogsdk.converter.Converter;

/**
 * 数组数据转换, the "withBorder" layout: the non-null parts (thread, trace, message) one under
 * another inside a border, with a divider between parts.
 */
public class ArrayConverter implements Converter<String[]> {

    /**
     * Each rule is a corner character followed by 48 line characters.
     */
    private static final String TOP = "\u250C" + repeat("\u2500", 48);
    private static final String DIVIDER = "\u251C" + repeat("\u2504", 48);
    private static final String BOTTOM = "\u2514" + repeat("\u2500", 48);
    private static final String LEFT = "\u2502 ";

    @Override
    public String convert(String[] parts) {
        String separator = System.lineSeparator();
        StringBuilder builder = new StringBuilder(TOP);
        // first stays true until a part is written, so no divider comes before the first part and
        // skipped nulls never leave an empty divider.
        boolean first = true;
        if (parts != null) {
            for (String part : parts) {
                if (part == null) {
                    continue;
                }
                if (!first) {
                    builder.append(separator).append(DIVIDER);
                }
                first = false;
                // Splits on LF or CRLF so every line gets the left bar; for example, "a\nb"
                // becomes two bordered lines. Trailing empty lines are dropped by split.
                for (String line : part.split("\r?\n")) {
                    builder.append(separator).append(LEFT).append(line);
                }
            }
        }
        // Null parts, or parts that are all null, give just the top and bottom rules.
        return builder.append(separator).append(BOTTOM).toString();
    }

    private static String repeat(String s, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(s);
        }
        return builder.toString();
    }
}
