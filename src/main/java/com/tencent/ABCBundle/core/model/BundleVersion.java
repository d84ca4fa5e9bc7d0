/*
 * Describes one version of an asset bundle: its source (url, md5, size), its local storage path,
 * and the scene, prefab and callback names tied to it. toJson writes each field under its own key,
 * with version stored as assetBundleVersion, and fromJson reads the same keys back. Failures are
 * logged and give null, or an empty string from toJsonString.
 */
package com.tencent.ABCBundle.core.model;

import com.tencent.ABCBundle.util.Logger;

import org.json.JSONObject;

public class BundleVersion {

    public String url;

    /**
     * AssetBundle.addVersion deletes this path recursively when it evicts the version.
     */
    public String path;

    public String md5;

    public String assetBundleId;

    public int size;

    /**
     * Key in AssetBundle.versions, ordered by DefaultVersionComparator when a new version is
     * added.
     */
    public String version;

    public String versionDesc;

    public String sceneName;

    public String callback;

    public String prefabName;

    /**
     * The argument order differs from the field order: the version string comes second and path
     * comes last.
     */
    public BundleVersion(String assetBundleId, String assetBundleVersion, String versionDesc,
                              int size, String url, String md5, String sceneName, String prefabName,
                              String callback, String path){
        this.assetBundleId = assetBundleId;
        this.size = size;
        this.url = url;
        this.md5 = md5;
        this.sceneName = sceneName;
        this.prefabName = prefabName;

        this.versionDesc = versionDesc;
        this.callback = callback;
        this.version = assetBundleVersion;
        this.path = path;
    }

    public String toJsonString(){
        String s = "";
        try{
            // toJson returns null when it fails, so toString throws here and the caught exception
            // makes the result an empty string.
            s = toJson().toString();
        }catch (Exception e){
            Logger.error("ABCAssetBundle_AssetBundleVersion", e.getMessage());
        }
        return s;
    }

    /**
     * JSONObject.put with a null value leaves the key out, so null fields do not appear in the
     * output.
     */
    public JSONObject toJson() {
        JSONObject js = null;
        try{
            js = new JSONObject();
            js.put("url", url);
            js.put("size", size);
            js.put("md5", md5);
            js.put("versionDesc", versionDesc);
            js.put("assetBundleId", assetBundleId);
            js.put("sceneName", sceneName);
            js.put("prefabName", prefabName);
            js.put("callback", callback);
            js.put("assetBundleVersion", version);
            js.put("path", path);
        }catch (Exception e){
            Logger.error("ABCAssetBundle_AssetBundleVersion", e.getMessage());
            js = null;
        }
        return js;
    }

    /**
     * All keys except sceneName, prefabName and callback are required and size must read as an
     * int. Those three read as null when absent. Any other missing or mistyped key returns null.
     */
    public static BundleVersion fromJson(String s) {
        BundleVersion a = null;
        try{
            JSONObject js = new JSONObject(s);
            String url = js.getString("url");
            int size = js.getInt("size");
            String md5 = js.getString("md5");
            String versionDesc = js.getString("versionDesc");
            String assetBundleId = js.getString("assetBundleId");
            // isNull is true both for a missing key and for an explicit JSON null.
            String sceneName = js.isNull("sceneName") ? null : js.getString("sceneName");
            String prefabName = js.isNull("prefabName") ? null : js.getString("prefabName");
            String callback = js.isNull("callback") ? null : js.getString("callback");
            String assetBundleVersion = js.getString("assetBundleVersion");
            String path = js.getString("path");

            a = new BundleVersion(assetBundleId, assetBundleVersion, versionDesc, size, url,
                    md5, sceneName, prefabName, callback, path);
        }catch (Exception e){
            Logger.error("ABCAssetBundle_AssetBundleVersion", e.getMessage());
        }
        return a;
    }
}
