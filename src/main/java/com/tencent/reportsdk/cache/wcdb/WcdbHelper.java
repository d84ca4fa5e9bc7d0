/*
 * WCDB open helper that defines the report_sdk.db database at version 1 with a single report
 * table. onCreate builds the CREATE TABLE statement and records in mHasOpened whether it
 * succeeded. DBCacheImpl reads that flag before each operation. onUpgrade calls updateVersion once
 * for each version after the old one, up to the new one.
 */
package com.tencent.reportsdk.cache.wcdb;

import android.app.Application;

import com.tencent.reportsdk.log.OEDReportLog;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteOpenHelper;

public class WcdbHelper extends SQLiteOpenHelper {
    private static final String TAG = "WcdbHelper";
    private static final String DATABASE_NAME = "report_sdk.db";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_TABLE_NAME = "report";
    private static final String DATABASE_TABLE_ID = "_id";
    private static final String COLUMN_TYPE_TEXT = " TEXT";
    private static final String COLUMN_TYPE_INTEGER = " INTEGER";
    private static final String COLUMN_TYPE_VARCHAR100 = " VARCHAR(100)";
    /**
     * Starts true and becomes false only when onCreate fails, so it can show a problem only after
     * the first open of a new database file.
     */
    private boolean mHasOpened = true;

    public WcdbHelper(Application application) {
        // The database file is not opened here; it is opened on the first getWritableDatabase or
        // getReadableDatabase call, which runs onCreate if the file is new.
        super(application, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try
        {
            createTable(db);
            mHasOpened = true;
        } catch (Exception e) {
            mHasOpened = false;
            OEDReportLog.e(TAG, "onCreate %s", e.getMessage());
        }
        OEDReportLog.i(TAG, "onCreate %s", mHasOpened);
    }

    private void createTable(SQLiteDatabase db) {
        StringBuilder tableSql = new StringBuilder();
        tableSql.append("CREATE TABLE IF NOT EXISTS ");
        tableSql.append(DATABASE_TABLE_NAME);
        tableSql.append("(");
        // _id is filled in automatically on insert, while DBCacheImpl identifies rows by seq_id
        // instead.
        tableSql.append(DATABASE_TABLE_ID).append(COLUMN_TYPE_INTEGER).append(" PRIMARY KEY AUTOINCREMENT,");
        tableSql.append("os").append(COLUMN_TYPE_VARCHAR100).append(",");
        tableSql.append("ver").append(COLUMN_TYPE_VARCHAR100).append(",");
        tableSql.append("device_info").append(COLUMN_TYPE_VARCHAR100).append(",");
        tableSql.append("uin").append(COLUMN_TYPE_VARCHAR100).append(",");
        tableSql.append("network_type").append(COLUMN_TYPE_VARCHAR100).append(",");
        tableSql.append("seq_id").append(COLUMN_TYPE_VARCHAR100).append(",");
        // VARCHAR gives this column text affinity, so the long that DBCacheImpl writes is stored
        // as text, and cursor.getLong converts it back to a number when read.
        tableSql.append("msg_timestamp").append(COLUMN_TYPE_VARCHAR100).append(",");
        tableSql.append("report_tag").append(COLUMN_TYPE_INTEGER).append(",");
        tableSql.append("content").append(COLUMN_TYPE_TEXT);
        tableSql.append(")");
        db.execSQL(tableSql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps through versions in order. For example, upgrading from 1 to 3 calls updateVersion
        // with 2 and then with 3.
        for (int i = oldVersion + 1; i <= newVersion; ++i) {
            updateVersion(db, i);
        }
    }

    private void updateVersion(SQLiteDatabase db, int version) {
    }

    public String getTableName() {
        return DATABASE_TABLE_NAME;
    }

    public boolean hasOpened() {
        return mHasOpened;
    }
}
