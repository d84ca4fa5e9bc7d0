/*
 * Tracks the stored versions of one asset bundle, keyed by version string, and which of them is
 * current. addVersion accepts only versions newer than the current one and, once the map reaches
 * AppConfig2.maxVersions, removes every other version and its files from disk before adding.
 * toJson and fromJson round-trip the bundle, storing each version as a nested BundleVersion JSON
 * string; fromJson returns null if anything fails.
 */
package com.tencent.ABCBundle.core.model;

import android.text.TextUtils;

import com.tencent.ABCBundle.AppConfig2;
import com.tencent.ABCBundle.util.FileUtils2;
import com.tencent.ABCBundle.util.Logger;
import com.tencent.ABCBundle.version.DefaultVersionComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBundle {
    public String assetBundleId;

    public String currentVersion;

    /**
     * Keyed by BundleVersion.version; when the constructor list holds two entries with the same
     * version string, the later one wins.
     */
    public Map<String, BundleVersion> versions;

    public AssetBundle(String assetBundleId, String currentVersion, List<BundleVersion> versionsLi){
        this.assetBundleId = assetBundleId;
        this.currentVersion = currentVersion;
        versions = new HashMap<>();
        // A null list leaves the map empty.
        if (versionsLi != null && versionsLi.size() >= 0){
            for (BundleVersion v: versionsLi){
                versions.put(v.version, v);
            }
        }
    }

    /**
     * currentVersion need not be in the map; getCurrentVersion then returns null.
     */
    public AssetBundle(String assetBundleId, String currentVersion){
        this.assetBundleId = assetBundleId;
        versions = new HashMap<>();
        this.currentVersion = currentVersion;
    }

    public void addVersion(BundleVersion version){
        // A version is accepted only into an empty map or when compare(new, current) returns 1.
        // Otherwise it is ignored without notice.
        if (versions.size() == 0 || new DefaultVersionComparator().compare(version.version,
                currentVersion) == 1){
            // drop all but the current version once the limit is reached
            if (versions.size() >= AppConfig2.maxVersions){
                // Example with maxVersions 3: versions 1.0, 1.1, 1.2 with 1.2 current, adding 1.3
                // removes 1.0 and 1.1 with their directories, leaving 1.2 and 1.3.
                Iterator<Map.Entry<String, BundleVersion>> it = versions.entrySet().iterator();
                while(it.hasNext()){
                    Map.Entry<String, BundleVersion> entry = it.next();
                    String key = entry.getKey();
                    BundleVersion a = entry.getValue();
                    // TextUtils.equals treats two nulls as equal, so a null current version is
                    // kept as well.
                    if (!TextUtils.equals(key, currentVersion)){
                        // remove
                        it.remove();
                        // remove files
                        FileUtils2.deleteRecursively(new File(a.path));
                    }
                }
            }
            // With an empty map the comparator is skipped, so the first version added always
            // becomes current.
            versions.put(version.version, version);
            currentVersion = version.version;
        }
    }

    public boolean hasVersion(String assetBundleVersion){
        return versions.containsKey(assetBundleVersion);
    }

    public BundleVersion getCurrentVersion(){
        return versions.get(currentVersion);
    }

    /**
     * Unlike addVersion, removes only map entries and leaves files on disk; returns this so it can
     * be chained.
     */
    public AssetBundle pruneOldVersions(){
        Iterator<Map.Entry<String, BundleVersion>> it = versions.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, BundleVersion> entry = it.next();
            String ver = entry.getKey();
            if (!TextUtils.equals(ver, currentVersion)){
                it.remove();
            }
        }
        return this;
    }

    /**
     * A copy that holds only the current version; this bundle keeps all of its versions.
     */
    public AssetBundle getCurrentVersionBundle(){
        // The copy gets its own map, so pruning it leaves this bundle's map intact, though both
        // hold the same BundleVersion objects.
        return new AssetBundle(assetBundleId, currentVersion, new ArrayList<>(versions.values())).pruneOldVersions();
    }

    public String describe() {
        return toJson();
    }

    /**
     * Returns an empty string if building the JSON throws.
     */
    public String toJson() {
        String s = "";
        try{
            JSONObject js = new JSONObject();
            js.put("assetBundleId", assetBundleId);
            js.put("currentVersion", currentVersion);
            JSONArray ja = new JSONArray();
            for (Map.Entry<String, BundleVersion> entry: versions.entrySet()){
                BundleVersion v = entry.getValue();
                // Each version goes in as a JSON string rather than a nested object, which is why
                // fromJson parses each element from a string.
                ja.put(v.toJsonString());
            }
            js.put("versions", ja);
            s = js.toString();
        }catch (Exception e){
            Logger.error("ABCAssetBundle_AssetBundle", e.getMessage());
        }
        return s;
    }

    public static AssetBundle fromJson(String s){
        AssetBundle a = null;
        try{
            JSONObject js = new JSONObject(s);
            String assetBundleId = js.getString("assetBundleId");
            String currentVersion = js.getString("currentVersion");
            JSONArray ja = new JSONArray(js.getString("versions"));
            List<BundleVersion> li = new ArrayList<>();
            int len = ja.length();
            for (int i = 0; i < len; i++){
                // An element that fails to parse yields null, which makes the constructor throw on
                // v.version, so the whole call returns null.
                BundleVersion v = BundleVersion.fromJson(ja.getString(i));
                li.add(v);
            }
            a = new AssetBundle(assetBundleId, currentVersion, li);
        }catch (Exception e){
            Logger.error("ABCAssetBundle_AssetBundle", e.getMessage());
        }
        return a;
    }
}
