/*
 * Keeps report records until they are sent. Records are saved, updated and deleted singly or in
 * lists, and read back in batches chosen by an int tag, optionally capped by a limit.
 */
package com.tencent.reportsdk.cache;

import com.tencent.reportsdk.field.WrapperField;

import java.util.List;

/**
 * 打点缓存：保存待上报的数据，按上报标记（WrapperField.ReportTag）批量读取
 */
public interface FieldCache {

    void save(WrapperField wrapperField);

    void update(WrapperField wrapperField);

    void delete(WrapperField wrapperField);

    WrapperField get();

    void save(List<WrapperField> list);

    void update(List<WrapperField> list);

    void delete(List<WrapperField> list);

    List<WrapperField> batchGet(int tag, int limit);

    List<WrapperField> batchGet(int tag);

    int getCacheCount();
}
