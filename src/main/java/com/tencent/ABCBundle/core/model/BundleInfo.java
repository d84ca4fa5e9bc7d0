/*
 * Pairs an asset bundle id with a description and converts it to and from a JSON object with keys
 * assetBundleId and desc.
 */
package com.tencent.ABCBundle.core.model;

import com.tencent.ABCBundle.util.Logger;

import org.json.JSONObject;

public class BundleInfo {
    public String assetBundleId;

    public String desc;

    public BundleInfo(String assetBundleId, String desc){
        this.assetBundleId = assetBundleId;
        this.desc = desc;
    }

    /**
     * Returns an empty string if building the JSON throws.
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
     * Returns null when s is not a JSON object or either key is missing.
     */
    public static BundleInfo fromJson(String s) {
        BundleInfo c = null;
        try{
            JSONObject js = new JSONObject(s);
            String desc = js.getString("desc");
            String assetBundleId = js.getString("assetBundleId");
            c = new BundleInfo(assetBundleId, desc);
        }catch (Exception e){
            Logger.error("ABCAssetBundle_AssetBundleCategory", e.getMessage());
        }
        return c;
    }
}
