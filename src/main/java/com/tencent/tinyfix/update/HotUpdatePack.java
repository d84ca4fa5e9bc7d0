/*
 * Describes one hot update package: download url, byte size, md5, type, source and target
 * versions, and message. It also converts the package to and from JSON text. ServerImpl builds it
 * from the server's resource field with fromJson. It compares a stored copy with a new one through
 * isSameAs to decide whether a partial download can be resumed.
 */
package com.tencent.tinyfix.update;

import android.text.TextUtils;

import com.tencent.tinyfix.util.Logger;

import org.json.JSONObject;

public class HotUpdatePack {
    private String url;
    private int size;
    private String md5;
    private int type;
    private String fromVersion;
    private String toVersion;
    private String msg;

    public HotUpdatePack(String url, int size, String md5, int type, String fromVersion, String toVersion, String msg) {
        this.url = url;
        this.size = size;
        this.md5 = md5;
        this.type = type;
        this.fromVersion = fromVersion;
        this.toVersion = toVersion;
        this.msg = msg;
    }

    public String getUrl() {
        return url;
    }

    public int getSize() {
        return size;
    }

    public String getMd5() {
        return md5;
    }

    public int getType() {
        return type;
    }

    public String getFromVersion() {
        return fromVersion;
    }

    public String getToVersion() {
        return toVersion;
    }

    /**
     * True only when all seven fields match. TextUtils.equals counts two null strings as equal,
     * and a null argument gives false.
     */
    public boolean isSameAs(HotUpdatePack pack){
        return pack != null && TextUtils.equals(this.fromVersion, pack.fromVersion)
                && TextUtils.equals(this.toVersion, pack.toVersion)
                && TextUtils.equals(this.md5, pack.md5)
                && TextUtils.equals(this.url, pack.url)
                && TextUtils.equals(this.msg, pack.msg)
                && this.type == pack.getType()
                && this.size == pack.size;
    }

    /**
     * Returns an empty string if building the JSON fails. JSONObject.put drops a null string field
     * instead of writing it, so fromJson cannot read such a pack back.
     */
    public String toJson(){
        String json = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("url", url);
            jsonObject.put("size", size);
            jsonObject.put("type", type);
            jsonObject.put("md5", md5);
            jsonObject.put("fromVersion", fromVersion);
            jsonObject.put("toVersion", toVersion);
            jsonObject.put("msg", msg);
            json = jsonObject.toString();
        } catch (Exception e) {
            Logger.error("HotUpdatePack", e.getMessage());
        }

        return json;
    }

    /**
     * Every key is read with a throwing getter. A missing key, a wrong value type or unparsable
     * text therefore logs and returns null, never a partly filled pack.
     */
    public static HotUpdatePack fromJson(String json){
        HotUpdatePack pack = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            String url = jsonObject.getString("url");
            int size = jsonObject.getInt("size");
            int type = jsonObject.getInt("type");
            String md5 = jsonObject.getString("md5");
            String fromVersion = jsonObject.getString("fromVersion");
            String toVersion = jsonObject.getString("toVersion");
            String msg = jsonObject.getString("msg");

            pack = new HotUpdatePack(url, size, md5, type, fromVersion, toVersion, msg);

        } catch (Exception e) {
            Logger.error("HotUpdatePack", e.getMessage());
        }

        return pack;
    }

    /**
     * Type value for which downloadPack only records the verified zip for a later silentUpdate,
     * instead of merging it at once.
     */
    public static final int silence = 3;
}
