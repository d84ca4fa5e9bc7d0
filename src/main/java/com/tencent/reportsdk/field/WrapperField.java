/*
 * Flattens one Field plus device data into the record that is reported: app ID, platform, model
 * and device ID come from CommonField's static getters when the object is created, OS, version and
 * device info come from the CommonField instance passed in, and account, network type, timestamp
 * and sequence ID come from the Field. The Field's core values and its extension map are also
 * serialized into a JSON string held as the content. Getters turn null strings into empty strings,
 * or "0" for the account. Equality covers only the device, account and network values.
 */
package com.tencent.reportsdk.field;

import android.text.TextUtils;

import com.tencent.reportsdk.log.OEDReportLog;
import com.tencent.reportsdk.utils.ObjectsUtil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 透传字段
 * <p>
 * {app_id,platform,model,device_id} 取自 CommonField
 * {os,ver,device_info} 取自传入的 CommonField
 * {uin,network_type,msg_timestamp,seq_id,content} 取自打点的 Field
 */
public final class WrapperField {

    private final static String TAG = "WrapperField";

    /**
     * 产品ID
     */
    private long mAppID = CommonField.getAppID();

    /**
     * 平台类型
     */
    private int mPlatform = CommonField.getPlatform();

    /**
     * 设备型号
     */
    private String mModel = CommonField.getModel();

    /**
     * 设备唯一ID
     */
    private String mDeviceID = CommonField.getDeviceID();

    /**
     * 操作系统
     */
    private String mOS;

    /**
     * 系统版本
     */
    private String mVer;

    /**
     * 机型数据
     */
    private String mDeviceInfo;

    /**
     * 用户账号
     */
    private String mUin;

    /**
     * 网络类型
     */
    private String mNetworkType;

    /**
     * 打点时填充 时间戳（毫秒）
     */
    private long mMsgTimestamp;

    /**
     * 该条日志的唯一ID，对应 seq_id 字段
     */
    private String mSeqID;

    /**
     * 是否延时上报标记，默认值为不延时
     */
    @ReportTag
    private int mTag;

    /**
     * JSON 格式的打点内容
     */
    private String mContent;

    //DELAY_REPORT 延迟上报，UN_REPORT 不延迟上报
    @Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ReportTag {

        /**
         * 不延迟上报，立刻上报
         */
        int UN_REPORT = 0;

        /**
         * 延迟上报
         */
        int DELAY_REPORT = 1;
    }

    /**
     * Only the field initializers run, so OS, version, device info, account, network type,
     * sequence ID and content stay null, and the tag is 0, which is UN_REPORT.
     */
    public WrapperField() {

    }

    /**
     * Field initializers run before this body, so app ID, platform, model and device ID come from
     * CommonField here as well. The tag always starts as UN_REPORT, and setTag is the only way to
     * switch it to DELAY_REPORT.
     */
    public WrapperField(CommonField commonField, Field field) {
        this.mOS = commonField.getOs();
        this.mVer = commonField.getVer();
        this.mDeviceInfo = commonField.getDeviceInfo();
        this.mUin = field.getUin();
        this.mNetworkType = field.getNetType();
        this.mMsgTimestamp = field.getMsgTimestamp();
        this.mSeqID = field.getSeqID();
        this.mTag = ReportTag.UN_REPORT;
        this.mContent = convert2JsonStr(field);
    }

    public long getAppID() {
        return mAppID;
    }

    public void setAppID(long mAppID) {
        this.mAppID = mAppID;
    }

    public int getPlatform() {
        return mPlatform;
    }

    public void setPlatform(int mPlatform) {
        this.mPlatform = mPlatform;
    }

    public String getModel() {
        return optString(mModel);
    }

    public void setModel(String model) {
        this.mModel = model;
    }

    public String getDeviceID() {
        return optString(mDeviceID);
    }

    public void setDeviceID(String deviceID) {
        this.mDeviceID = deviceID;
    }

    public String getOS() {
        return optString(mOS);
    }


    public void setOS(String OS) {
        this.mOS = OS;
    }

    public String getVer() {
        return optString(mVer);
    }


    public void setVer(String ver) {
        this.mVer = ver;
    }

    public String getDeviceInfo() {
        return optString(mDeviceInfo);
    }


    public void setDeviceInfo(String deviceInfo) {
        this.mDeviceInfo = deviceInfo;
    }

    public String getUin() {
        // 未登录时默认为 "0"
        return optString(mUin, "0");
    }

    public void setUin(String uin) {
        this.mUin = uin;
    }

    public String getNetworkType() {
        return optString(mNetworkType);
    }

    public void setNetworkType(String networkType) {
        this.mNetworkType = networkType;
    }

    public long getMsgTimestamp() {
        return mMsgTimestamp;
    }

    public void setMsgTimestamp(long msgTimestamp) {
        this.mMsgTimestamp = msgTimestamp;
    }

    public String getSeqID() {
        return optString(mSeqID);
    }

    public void setSeqID(String SeqID) {
        this.mSeqID = SeqID;
    }

    @ReportTag
    public int getTag() {
        return mTag;
    }

    public void setTag(@ReportTag int tag) {
        this.mTag = tag;
    }

    public String getContent() {
        return optString(mContent);
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    /**
     * Null-to-empty mapping used by the string getters other than getUin, so those getters return
     * "" rather than null.
     */
    private String optString(String target) {
        return target == null ? "" : target;
    }

    /**
     * Returns target when it is non-null, otherwise fallback, otherwise "". For example, (null,
     * "0") gives "0" and (null, null) gives "".
     */
    private String optString(String target, String fallback) {
        return target == null ? fallback != null ? fallback : "" : target;
    }

    /**
     * Puts the four core values first, then each extension entry in the map's insertion order. An
     * extension key equal to a core key, such as "module", overwrites that core value, because
     * JSONObject.put replaces it. A null Field gives "{}", and a null map gives only the core
     * keys. A JSONException is logged and leaves the result as "" rather than a partial object.
     */
    private String convert2JsonStr(Field field) {
        String result = "";
        try {
            JSONObject jo = new JSONObject();
            if (field == null) {
                return String.valueOf(jo);
            }

            jo.put("msg_timestamp", field.getMsgTimestamp());
            jo.put("log_flag", field.getLogFlag());
            jo.put("module", field.getModule());
            jo.put("seq_id", field.getSeqID());

            final LinkedHashMap<String, ExtField> extFieldMap = field.getExtFieldMap();
            if (extFieldMap == null) {
                return String.valueOf(jo);
            }
            Set<String> set = extFieldMap.keySet();
            for (String key : set) {
                // Skips null and empty keys, which the LinkedHashMap accepts but which are kept
                // out of the JSON.
                if (TextUtils.isEmpty(key)) {
                    continue;
                }

                ExtField extField = extFieldMap.get(key);
                // Entries whose ExtField is null are left out.
                if (extField != null) {
                    jo.put(key, extField.getField());
                }
            }

            result = String.valueOf(jo);
        } catch (JSONException e) {
            OEDReportLog.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Equality ignores timestamp, sequence ID, tag and content, so two records for different
     * events from the same device, account and network compare equal. hashCode uses the same nine
     * fields, which keeps it consistent with this.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        WrapperField wrapperField = (WrapperField) object;
        return mAppID == wrapperField.mAppID && mPlatform == wrapperField.mPlatform
                && ObjectsUtil.equals(mModel, wrapperField.mModel)
                && ObjectsUtil.equals(mDeviceID, wrapperField.mDeviceID)
                && ObjectsUtil.equals(mOS, wrapperField.mOS)
                && ObjectsUtil.equals(mVer, wrapperField.mVer)
                && ObjectsUtil.equals(mDeviceInfo, wrapperField.mDeviceInfo)
                && ObjectsUtil.equals(mUin, wrapperField.mUin)
                && ObjectsUtil.equals(mNetworkType, wrapperField.mNetworkType);
    }

    @Override
    public int hashCode() {
        return ObjectsUtil.hashCode(mAppID, mPlatform, mModel, mDeviceID, mOS, mVer,
                mDeviceInfo, mUin, mNetworkType);
    }
}
