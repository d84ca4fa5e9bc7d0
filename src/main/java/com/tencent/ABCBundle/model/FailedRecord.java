/*
 * Counts failed attempts for one bundle id and version pair and round-trips it through JSON with
 * keys assetBundleId, assetBundleVersion and failedTimes.
 */
package com.tencent.ABCBundle.model;

import com.tencent.ABCBundle.util.Logger;

import org.json.JSONObject;

public class FailedRecord {

    public String assetBundleId;

    public String assetBundleVersion;

    public int failedTimes;

    public FailedRecord(String assetBundleId, String assetBundleVersion){
        this.assetBundleId = assetBundleId;
        this.assetBundleVersion = assetBundleVersion;
        // A new record starts with zero failures.
        this.failedTimes = 0;
    }

    public FailedRecord(String assetBundleId, String assetBundleVersion, int failedTimes){
        this.assetBundleId = assetBundleId;
        this.assetBundleVersion = assetBundleVersion;
        this.failedTimes = failedTimes;
    }

    public void incrementFailedTimes(){
        failedTimes += 1;
    }

    /**
     * Plain concatenation with no separator, so id ab and version 1.0 give ab1.0.
     */
    public String getIdentity(){
        return assetBundleId + assetBundleVersion;
    }


    /**
     * Returns an empty string if building the JSON throws.
     */
    public String toJson() {
        String s = "";
        try{
            JSONObject js = new JSONObject();
            js.put("assetBundleId", assetBundleId);
            js.put("assetBundleVersion", assetBundleVersion);
            js.put("failedTimes", failedTimes);
            s = js.toString();
        }catch (Exception e){
            Logger.error("ABCAssetBundle_ABFailedRecord", e.getMessage());
        }
        return s;
    }

    /**
     * All three keys are required, and failedTimes must read as an int; otherwise the error is
     * logged and null is returned.
     */
    public static FailedRecord fromJson(String s){
        FailedRecord r = null;
        try{
            JSONObject js = new JSONObject(s);
            String assetBundleId = js.getString("assetBundleId");
            String assetBundleVersion = js.getString("assetBundleVersion");
            int failedTimes = js.getInt("failedTimes");
            r = new FailedRecord(assetBundleId, assetBundleVersion, failedTimes);
        }catch (Exception e){
            Logger.error("ABCAssetBundle_ABFailedRecord", e.getMessage());
        }
        return r;
    }
}
