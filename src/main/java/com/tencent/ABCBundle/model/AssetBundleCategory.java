package com.tencent.ABCBundle.model;

import com.tencent.ABCBundle.util.Logger;

import org.json.JSONObject;

/**
 * Pairs a bundle id with a description and round-trips them through JSON.
 */
public class AssetBundleCategory {
    public String assetBundleId;

    public String desc;

    public AssetBundleCategory(String assetBundleId, String desc){
        this.assetBundleId = assetBundleId;
        this.desc = desc;
    }

    /**
     * Returns "" if building the JSON throws.
     */
    public String toJson() {
        String s = "";
        try{
            JSONObject js = new JSONObject();
            js.put("assetBundleId", assetBundleId);
            js.put("desc", desc);
            s = js.toString();
        }catch (Exception e){
            Logger.error("ABCAssetBundle_AssetBundleCategory", e.getMessage());
        }
        return s;
    }

    /**
     * Both keys are required. Invalid JSON or a missing key returns null.
     */
    public static AssetBundleCategory fromJson(String s) {
        AssetBundleCategory c = null;
        try{
            JSONObject js = new JSONObject(s);
            String desc = js.getString("desc");
            String assetBundleId = js.getString("assetBundleId");
            c = new AssetBundleCategory(assetBundleId, desc);
        }catch (Exception e){
            Logger.error("ABCAssetBundle_AssetBundleCategory", e.getMessage());
        }
        return c;
    }
}
