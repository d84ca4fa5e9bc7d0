/*
 * Stand-in for WCDB's cursor (com.tencent.wcdb:wcdb-android), whose native library cannot load on
 * the JVM: the rows of an android.database.sqlite query, as the report SDK's cache reads them.
 */
package com.tencent.wcdb;

import android.database.CursorWrapper;

public class Cursor extends CursorWrapper {

    public Cursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
