/*
 * Builds one report event: a RequireField supplies the account, module and log flag, the Builder
 * constructor adds the network state and the current time and starts an empty ordered map, and the
 * typed put methods add extension values to that map. build then copies it all into a Field, which
 * also draws a fresh sequence ID from GUIDManager.
 */
package com.tencent.reportsdk.field;

import com.tencent.reportsdk.guid.GUIDManager;
import com.tencent.reportsdk.utils.FieldUtil;

/**
 * 打点字段
 */
public final class Field {

    private String mUin; //用户账号

    private String mNetType; //网络类型

    private long mMsgTimestamp; //打点时填充 时间戳（毫秒)

    private String mLogFlag; //打点 ID

    private String mModule; //自定义 业务标记

    private String mSeqID; //唯一序列ID

    private java.util.LinkedHashMap<String, ExtField> mExtFieldMap; //扩展属性

    /**
     * Values are copied by reference, so the extension map is the same instance the Builder holds,
     * and put calls on that Builder after build also change this Field. The sequence ID is drawn
     * here, so each build call, even on one Builder, gets a new one.
     */
    private Field(Field.Builder builder) {
        this.mUin = builder.mUin;
        this.mNetType = builder.mNetType;
        this.mMsgTimestamp = builder.mMsgTimestamp;
        this.mLogFlag = builder.mLogFlag;
        this.mModule = builder.mModule;
        this.mExtFieldMap = builder.mExtFieldMap;
        mSeqID = GUIDManager.getSeqID();
    }

    public String getUin() {
        return mUin;
    }

    public void setUin(String mUin) {
        this.mUin = mUin;
    }

    public String getNetType() {
        return mNetType;
    }

    public void setNetType(String mNetType) {
        this.mNetType = mNetType;
    }

    public long getMsgTimestamp() {
        return mMsgTimestamp;
    }

    public void setMsgTimestamp(long mMsgTimestamp) {
        this.mMsgTimestamp = mMsgTimestamp;
    }

    public String getLogFlag() {
        return mLogFlag;
    }

    public void setLogFlag(String mLogFlag) {
        this.mLogFlag = mLogFlag;
    }

    public String getModule() {
        return mModule;
    }

    public void setModule(String mModule) {
        this.mModule = mModule;
    }

    public String getSeqID() {
        return mSeqID;
    }

    public void setSeqID(String SeqID) {
        mSeqID = SeqID;
    }

    public java.util.LinkedHashMap<String, ExtField> getExtFieldMap() {
        return this.mExtFieldMap;
    }

    public void setExtFieldMap(java.util.LinkedHashMap<String, ExtField> mExtFieldMap) {
        this.mExtFieldMap = mExtFieldMap;
    }

    public static class Builder {

        private String mUin; //用户账号

        private String mNetType; //网络类型

        private long mMsgTimestamp; //打点时填充 时间戳（毫秒)

        private String mLogFlag; //打点 ID

        private String mModule; //自定义 业务标记

        private java.util.LinkedHashMap<String, ExtField> mExtFieldMap; //扩展属性

        /**
         * Network state and timestamp are taken when the Builder is created, not at build, so a
         * Builder kept for a while yields Fields stamped with its creation time. requireField goes
         * through FieldUtil.checkAllFieldInit before any of its values are read.
         */
        public Builder(Field.RequireField requireField) {
            checkRequireField(requireField);
            this.mUin = requireField.uin;
            this.mModule = requireField.module;
            this.mLogFlag = requireField.logFlag;
            this.mNetType = com.tencent.reportsdk.utils.net.NetworkState.getNetworkState();
            this.mMsgTimestamp = java.lang.System.currentTimeMillis();
            this.mExtFieldMap = new java.util.LinkedHashMap<String, ExtField>();
        }

        /**
         * A repeated key replaces the earlier value but keeps the key's first insertion position,
         * since the map is a LinkedHashMap; the same holds for the other put overloads. Keys are
         * not checked here; null or empty keys are dropped only later, when WrapperField builds
         * its JSON.
         */
        public Field.Builder put(String key, int value) {
            ExtField<Integer> field = new ExtField<Integer>(value);
            this.mExtFieldMap.put(key, field);
            return this;
        }

        public Field.Builder put(String key, String value) {
            ExtField<String> field = new ExtField<String>(value);
            this.mExtFieldMap.put(key, field);
            return this;
        }

        public Field.Builder put(String key, long value) {
            ExtField<Long> field = new ExtField<Long>(value);
            this.mExtFieldMap.put(key, field);
            return this;
        }

        public Field.Builder put(String key, double value) {
            ExtField<Double> field = new ExtField<Double>(value);
            this.mExtFieldMap.put(key, field);
            return this;
        }

        public Field.Builder put(String key, boolean value) {
            ExtField<Boolean> field = new ExtField<Boolean>(value);
            this.mExtFieldMap.put(key, field);
            return this;
        }

        public Field build() {
            return new Field(this);
        }

        private void checkRequireField(Object object) {
            FieldUtil.checkAllFieldInit(object);
        }
    }

    public static class RequireField {
        public String uin; //用户信息， 必填项
        public String module; //自定义 业务标记 必填项
        public String logFlag; //打点 ID 必填项
    }
}
