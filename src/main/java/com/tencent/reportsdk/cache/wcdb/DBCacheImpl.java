/*
 * Stores pending report records in a local WCDB table, one row per WrapperField, and finds rows
 * for update and delete by their seq_id string. Rows are selected by report_tag, so the tag marks
 * a record's state. get and batchGet read the rows that have a given tag back into new
 * WrapperField objects. Each operation first checks that the table was created and both handles
 * were opened; if not, it returns quietly with an empty list, zero or a blank field. Database
 * errors are logged and swallowed, not thrown. The list forms of save, update and delete run the
 * single-item calls inside one transaction on the write handle.
 */
package com.tencent.reportsdk.cache.wcdb;

import android.app.Application;
import android.content.ContentValues;

import com.tencent.reportsdk.cache.FieldCache;
import com.tencent.reportsdk.field.WrapperField;
import com.tencent.reportsdk.log.OEDReportLog;
import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DBCacheImpl implements FieldCache {
    private static final String TAG = "DBCacheImpl";
    private WcdbHelper mDBHelper;
    private String mTableName;
    private SQLiteDatabase mWriteDB;
    private SQLiteDatabase mReadDB;
    /**
     * Set only when both handles were obtained in the constructor. hasOpened also rechecks the
     * helper, whose flag turns false if table creation inside getWritableDatabase fails.
     */
    private boolean mHasReadWriteOpened = false;

    public DBCacheImpl(Application application) {
        mDBHelper = new WcdbHelper(application);
        mTableName = mDBHelper.getTableName();
        // The helper flag starts true, so this branch is normally taken. Opening the writable
        // database is what triggers table creation the first time.
        if (mDBHelper.hasOpened()) {
            try {
                mWriteDB = mDBHelper.getWritableDatabase();
                mReadDB = mDBHelper.getReadableDatabase();
                mHasReadWriteOpened = true;
            } catch (Exception e) {
                OEDReportLog.e(TAG, e.getMessage());
                mHasReadWriteOpened = false;
            }
        }
    }

    @Override
    public void save(WrapperField wrapperField) {
        if (wrapperField == null) {
            return;
        }
        if (!hasOpened()) {
            return;
        }
        // Column names must match those WcdbHelper creates. _id is left out so SQLite assigns it.
        ContentValues cv = new ContentValues();
        cv.put("os", wrapperField.getOS());
        cv.put("ver", wrapperField.getVer());
        cv.put("device_info", wrapperField.getDeviceInfo());
        cv.put("uin", wrapperField.getUin());
        cv.put("network_type", wrapperField.getNetworkType());
        cv.put("seq_id", wrapperField.getSeqID());
        cv.put("report_tag", wrapperField.getTag());
        cv.put("msg_timestamp", wrapperField.getMsgTimestamp());
        cv.put("content", wrapperField.getContent());
        try {
            mWriteDB.insert(mTableName, null, cv);
            OEDReportLog.i(TAG, "save field seq id %s", wrapperField.getSeqID());
        } catch (Exception e) {
            OEDReportLog.e(TAG, e.getMessage());
        }
    }

    @Override
    public void update(WrapperField wrapperField) {
        if (wrapperField == null) {
            return;
        }
        if (!hasOpened()) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("report_tag", wrapperField.getTag());
        try {
            // Only report_tag changes, and every row sharing the seq_id is updated. A seq_id with
            // no matching row updates nothing and raises no error.
            mWriteDB.update(mTableName, cv, "seq_id = ?", new String[]{wrapperField.getSeqID()});
            OEDReportLog.i(TAG, "update field seq id %s tag %s", wrapperField.getSeqID(), wrapperField.getTag());

        } catch (Exception e) {
            OEDReportLog.e(TAG, e.getMessage());
        }
    }

    @Override
    public void delete(WrapperField wrapperField) {
        if (wrapperField == null) {
            return;
        }
        if (!hasOpened()) {
            return;
        }
        try {
            mWriteDB.delete(mTableName, "seq_id = ?", new String[]{wrapperField.getSeqID()});
        } catch (Exception e) {
            OEDReportLog.e(TAG, e.getMessage());
        }
    }

    @Override
    public WrapperField get() {
        // When the table is not open or the query fails, this empty field is returned. When the
        // table is open but has no row with tag 0, null is returned. Callers therefore see two
        // different empty results.
        WrapperField wrapperField = new WrapperField();
        if (!hasOpened()) {
            return wrapperField;
        }
        Cursor cursor = null;
        try {
            // Only rows with report_tag 0 are considered. There is no ORDER BY, so SQLite decides
            // which matching row comes first.
            cursor = mReadDB.query(mTableName, new String[]{"*"}, "report_tag = ?", new String[]{String.valueOf(0)},
                    null, null, null);
        } catch (Exception e) {
            OEDReportLog.e(TAG, e.getMessage());
        }
        // 查询失败时cursor为null
        if (cursor == null) {
            return wrapperField;
        }
        if (cursor.moveToNext()) {
            wrapperField = new WrapperField();
            wrapperField.setOS(cursor.getString(cursor.getColumnIndex("os")));
            wrapperField.setVer(cursor.getString(cursor.getColumnIndex("ver")));
            wrapperField.setDeviceInfo(cursor.getString(cursor.getColumnIndex("device_info")));
            wrapperField.setUin(cursor.getString(cursor.getColumnIndex("uin")));
            wrapperField.setNetworkType(cursor.getString(cursor.getColumnIndex("network_type")));
            wrapperField.setMsgTimestamp(cursor.getLong(cursor.getColumnIndex("msg_timestamp")));
            wrapperField.setSeqID(cursor.getString(cursor.getColumnIndex("seq_id")));
            wrapperField.setContent(cursor.getString(cursor.getColumnIndex("content")));
            wrapperField.setTag(cursor.getInt(cursor.getColumnIndex("report_tag")));
        } else {
            wrapperField = null;
        }
        cursor.close();
        return wrapperField;
    }

    @Override
    public void save(List<WrapperField> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        if (!hasOpened()) {
            return;
        }
        try {
            mWriteDB.beginTransaction();
            for (WrapperField wrapperField : list) {
                if (wrapperField == null) {
                    continue;
                }
                // Each insert joins the open transaction. save catches its own failures, so one
                // bad row is logged and the remaining rows still commit together.
                save(wrapperField);
            }
            mWriteDB.setTransactionSuccessful();
            mWriteDB.endTransaction();
        } catch (Exception e) {
            OEDReportLog.e(TAG, e.getMessage());
        }
    }

    @Override
    public void update(List<WrapperField> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        if (!hasOpened()) {
            return;
        }
        try {
            mWriteDB.beginTransaction();
            for (WrapperField wrapperField : list) {
                // The single-item update skips null entries itself, so this loop needs no null
                // check.
                update(wrapperField);
            }
            mWriteDB.setTransactionSuccessful();
            mWriteDB.endTransaction();
        } catch (Exception e) {
            OEDReportLog.e(TAG, e.getMessage());
        }
    }

    @Override
    public void delete(List<WrapperField> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        if (!hasOpened()) {
            return;
        }
        OEDReportLog.i(TAG, "delete size %s", list.size());
        try {
            mWriteDB.beginTransaction();
            for (WrapperField wrapperField : list) {
                delete(wrapperField);
            }
            mWriteDB.setTransactionSuccessful();
            mWriteDB.endTransaction();
        } catch (Exception e) {
            OEDReportLog.e(TAG, e.getMessage());
        }
    }

    @Override
    public List<WrapperField> batchGet(int size, int limit) {
        List<WrapperField> list = new ArrayList<>();
        if (!hasOpened()) {
            return list;
        }
        Cursor cursor = null;
        try {
            // The size argument is the report_tag value to match, and limit becomes the LIMIT
            // clause "0,limit". For example, limit 50 gives offset 0 and at most 50 rows.
            cursor = mReadDB.query(mTableName, new String[]{"*"}, "report_tag = ?", new String[]{String.valueOf(size)},
                    null, null, null, String.format("0,%s", limit));
        } catch (Exception e) {
            OEDReportLog.e(TAG, e.getMessage());
        }
        // 查询失败时cursor为null
        if (cursor == null) {
            return list;
        }
        return batchGet(cursor);
    }

    @Override
    public List<WrapperField> batchGet(int size) {
        List<WrapperField> list = new ArrayList<>();
        if (!hasOpened()) {
            return list;
        }
        Cursor cursor = null;
        try {
            // Same tag filter as the method above but with no row limit, so every matching row is
            // loaded into memory.
            cursor = mReadDB.query(mTableName, new String[]{"*"}, "report_tag = ?", new String[]{String.valueOf(size)},
                    null, null, null);
        } catch (Exception e) {
            OEDReportLog.e(TAG, e.getMessage());
        }
        // 查询失败时cursor为null
        if (cursor == null) {
            return list;
        }
        return batchGet(cursor);
    }

    private List<WrapperField> batchGet(Cursor cursor) {
        List<WrapperField> list = new ArrayList<>();
        WrapperField wrapperField;
        try {
            // An exception while reading stops the loop and returns the rows read so far. The
            // finally block closes the cursor in both cases.
            while (cursor.moveToNext()) {
                wrapperField = new WrapperField();
                wrapperField.setOS(cursor.getString(cursor.getColumnIndex("os")));
                wrapperField.setVer(cursor.getString(cursor.getColumnIndex("ver")));
                wrapperField.setDeviceInfo(cursor.getString(cursor.getColumnIndex("device_info")));
                wrapperField.setUin(cursor.getString(cursor.getColumnIndex("uin")));
                wrapperField.setNetworkType(cursor.getString(cursor.getColumnIndex("network_type")));
                wrapperField.setMsgTimestamp(cursor.getLong(cursor.getColumnIndex("msg_timestamp")));
                wrapperField.setSeqID(cursor.getString(cursor.getColumnIndex("seq_id")));
                wrapperField.setContent(cursor.getString(cursor.getColumnIndex("content")));
                wrapperField.setTag(cursor.getInt(cursor.getColumnIndex("report_tag")));
                list.add(wrapperField);
            }
        } catch (Exception e) {
            OEDReportLog.e(TAG, "%s", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    @Override
    public int getCacheCount() {
        int num = 0;
        if (!hasOpened()) {
            return num;
        }
        Cursor cursor = null;
        // Counts every row in the table, whatever its report_tag.
        String sql = "select count(*) from " + mTableName;
        try {
            cursor = mReadDB.rawQuery(sql, null);
        } catch (Exception e) {
            OEDReportLog.e(TAG, e.getMessage());
        }
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    num = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return num;
    }

    private boolean hasOpened() {
        // Both flags are needed: the helper flag reflects table creation, and mHasReadWriteOpened
        // reflects obtaining the two handles.
        return mDBHelper.hasOpened() && mHasReadWriteOpened;
    }
}
