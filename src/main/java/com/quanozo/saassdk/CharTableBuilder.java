package com.quanozo.saassdk;

/**
 * Internal utility to build a character table string.
 */
public class CharTableBuilder {
    /**
     * A 6 by 7 table. Row and column indices cycle separately, so i = 7 reads [1][0] and i = 29
     * reads [5][1], always in range.
     */
    public static final char[][] charTable = {
            {'x', 'x', 'x', 'x', 'x', 'x', 'x'},
            {'x', 'x', 'x', 'x', 'x', 'x', 'x'},
            {'x', 'x', 'x', 'x', 'x', 'x', 'x'},
            {'x', 'x', 'x', 'x', 'x', 'x', 'x'},
            {'x', 'x', 'x', 'x', 'x', 'x', 'x'},
            {'x', 'x', 'x', 'x', 'x', 'x', 'x'}
    };

    /**
     * Builds a 30-character string from the table, taking row i % 6 and column i % 7 for each position i.
     * @return a string built from the table
     */
    public static String buildTableString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            int row = i % 6;
            int col = i % 7;
            sb.append(charTable[row][col]);
        }
        return sb.toString();
    }

}
