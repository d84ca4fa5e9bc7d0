/*
 * Keeps the persisted state of downloaded asset bundles in memory: the supported bundle list,
 * saved bundle records, pending temporary versions with their real version number, a per-bundle
 * version blacklist, load-failure counters and a dependency graph with its reverse. The lazily
 * created singleton reads every table from PreferenceStore once at construction, so
 * PreferenceStore.init must run before the first getInstance call. Each mutator updates its map
 * and then rewrites that table's whole JSON string under its own preference key. recordFailed
 * feeds addToBlackList, and checkCocosVersion wipes all tables, preferences and the bundle root
 * folder when the stored engine version changes.
 */
package com.tencent.ABCBundle.manager;

import android.text.TextUtils;

import com.tencent.ABCBundle.AppConfig2;
import com.tencent.ABCBundle.core.model.AssetBundle;
import com.tencent.ABCBundle.core.model.BundleInfo;
import com.tencent.ABCBundle.core.model.BundleVersion;
import com.tencent.ABCBundle.model.FailedRecord;
import com.tencent.ABCBundle.util.FileUtils2;
import com.tencent.ABCBundle.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBundleManager {
  private static final String TAG = "ABCAssetBundle_ABManager";

  /**
   * Volatile so that the double-checked locking in getInstance sees a fully constructed instance.
   */
  private static volatile AssetBundleManager instance;

  /**
   * assetbundleId:BundleInfo
   */
  private Map<String,BundleInfo> categories;

  /**
   * assetbundleId:AssetBundle
   */
  private Map<String,AssetBundle> bundleCache;

  /**
   * assetbundleId:BundleVersion
   */
  private Map<String,BundleVersion> tempBundles;

  /**
   * assetbundleId:当前版本
   */
  private Map<String,Integer> tempVersions;

  /**
   * assetbundleId:set[version]
   */
  private Map<String,Set<String>> blackList;

  /**
   * identity:FailedRecord
   */
  private Map<String,FailedRecord> failedRecords;

  /**
   * 依赖表 assetbundleId:set[assetbundleId]
   */
  private Map<String,Set<String>> dependencies;

  /**
   * 反向依赖表，assetbundleId:set[assetbundleId]
   */
  private Map<String,Set<String>> dependents;

  public static AssetBundleManager getInstance() {
    if (instance == null) {
      synchronized (AssetBundleManager.class) {
        if (instance == null) {
          instance = new AssetBundleManager();
        }
      }
    }
    return instance;
  }

  /**
   * Each loader creates its maps before parsing, so the maps are non-null even when the stored
   * string is empty or malformed; bundleCache starts empty and fills lazily in getBundle.
   */
  private AssetBundleManager() {
    loadCategories();
    loadTempBundles();
    loadBlackList();
    loadFailedRecords();
    loadDependencies();
    bundleCache = new HashMap<String,AssetBundle>();
  }

  private void loadCategories() {
    categories = new HashMap<String, BundleInfo>();
    String allSupport = PreferenceStore.getString("allSupportAssetBunding","");
    Logger.info(TAG, "AssetBundleCategory:" + allSupport);
    if (!TextUtils.isEmpty(allSupport)) {
      // A parse error stops the loop and is only logged: entries read before it stay in the map
      // and the rest are dropped. The other loaders behave the same way.
      try {
        JSONArray arr = new JSONArray(allSupport);
        int count = arr.length();
        for (int i = 0; i < count; i++) {
          // Each array element is a JSON string rather than an object, matching the strings
          // setCategories writes.
          BundleInfo category = BundleInfo.fromJson(arr.getString(i));
          categories.put(category.assetBundleId,category);
        }
      } catch (Exception e) {
        Logger.error(TAG, e.getMessage());
      }

    }
  }

  private void loadTempBundles() {
    tempBundles = new HashMap<String,BundleVersion>();
    tempVersions = new HashMap<String,Integer>();
    String tempAssetBundle = PreferenceStore.getString("tempAssetBundle","");
    Logger.info(TAG, "TempAssetBundle:" + tempAssetBundle);
    if (!TextUtils.isEmpty(tempAssetBundle)) {
      try {
        JSONArray arr = new JSONArray(tempAssetBundle);
        int count = arr.length();
        for (int i = 0; i < count; i++) {
          JSONObject jo = arr.getJSONObject(i);
          BundleVersion version = BundleVersion.fromJson(jo.toString());
          // currentVersion sits in the same object as the BundleVersion fields and is split off
          // into tempVersions, so both maps receive the same key on each iteration.
          int cv = jo.getInt("currentVersion");
          tempBundles.put(version.assetBundleId, version);
          tempVersions.put(version.assetBundleId,cv);
        }
      } catch (Exception e) {
        Logger.error(TAG, e.getMessage());
      }

    }
  }

  private void loadBlackList() {
    blackList = new HashMap<String,Set<String>>();
    String blacklist = PreferenceStore.getString("blackList","");
    Logger.info(TAG, "BlackList:" + blacklist);
    if (!TextUtils.isEmpty(blacklist)) {
      try {
        JSONArray arr = new JSONArray(blacklist);
        int count = arr.length();
        for (int i = 0; i < count; i++) {
          JSONObject jo = arr.getJSONObject(i);
          String abid = jo.getString("assetBundleId");
          Set<String> set = new HashSet<String>();
          JSONArray versionsArr = jo.getJSONArray("versions");
          int versionCount = versionsArr.length();
          for (int j = 0; j < versionCount; j++) {
            set.add(versionsArr.getString(j));
          }
          blackList.put(abid,set);
        }
      } catch (Exception e) {
        Logger.error(TAG, e.getMessage());
      }
    }
  }

  private void loadFailedRecords() {
    failedRecords = new HashMap<String,FailedRecord>();
    String failedRecordStr = PreferenceStore.getString("loadFailedRecord","");
    Logger.info(TAG, "FailedRecord:" + failedRecordStr);
    if (!TextUtils.isEmpty(failedRecordStr)) {
      try {
        JSONArray arr = new JSONArray(failedRecordStr);
        int count = arr.length();
        for (int i = 0; i < count; i++) {
          FailedRecord record = FailedRecord.fromJson(arr.getString(i));
          failedRecords.put(record.getIdentity(),record);
        }
      } catch (Exception e) {
        Logger.error(TAG, e.getMessage());
      }
    }
  }

  /**
   * Only the forward table is persisted; the reverse table is rebuilt here from it.
   */
  private void loadDependencies() {
    dependencies = new HashMap<String,Set<String>>();
    dependents = new HashMap<String,Set<String>>();
    String dependStr = PreferenceStore.getString("depends","");
    Logger.info(TAG, "depend:" + dependStr);
    if (!TextUtils.isEmpty(dependStr)) {
      try {
        JSONArray arr = new JSONArray(dependStr);
        int count = arr.length();
        for (int i = 0; i < count; i++) {
          JSONObject jo = arr.getJSONObject(i);
          String abid = jo.getString("assetBundleId");
          JSONArray depArr = jo.getJSONArray("dependency");
          Set<String> set = new HashSet<String>();
          int depCount = depArr.length();
          for (int j = 0; j < depCount; j++) {
            set.add(depArr.getString(j));
          }
          dependencies.put(abid,set);
          // Builds the reverse table: a stored A with {B,C} gives B mapped to {A} and C mapped to
          // {A}, and a bundle listed by several dependers collects all of them.
          for (String abId : set) {
            Set<String> depset = dependents.get(abId);
            if (depset == null) {
              depset = new HashSet<String>();
            }
            depset.add(abid);
            dependents.put(abId,depset);
          }
        }
      } catch (Exception e) {
        Logger.error(TAG, e.getMessage());
      }
      
    }
  }

  /**
   * Replaces aid's dependency set and keeps dependents consistent; nothing changes when aid or ids
   * is empty, or when any single id is empty, because the method returns before touching either
   * map.
   */
  public void setDependencies(String aid,String[] ids) {
    if (TextUtils.isEmpty(aid)) {
      return;
    }
    if (ids == null || ids.length == 0) {
      return;
    }
    Set<String> set = new HashSet<String>();
    for (String i : ids) {
      if (TextUtils.isEmpty(i)) {
        Logger.error(TAG, "dependency has empty assetbundleid");
        return;
      }
      set.add(i);
    }
    // Example: A had {B,C} and now gets {C,D}. A is removed from B's and C's reverse sets, B's now
    // empty set is dropped, then A is added back to C's set and to a new set for D.
    Set<String> oldSet = dependencies.get(aid);
    if (oldSet != null) {
      for (String abId : oldSet) {
        Set<String> oldDeps = dependents.get(abId);
        if (oldDeps != null) {
          oldDeps.remove(aid);
          if (oldDeps.isEmpty()) {
            dependents.remove(abId);
          }
        }
      }
    }
    dependencies.put(aid,set);
    for (String abId: set) {
      Set<String> depset = dependents.get(abId);
      if (depset == null) {
        depset = new HashSet<String>();
      }
      depset.add(aid);
      dependents.put(abId,depset);
    }
    saveDependencies();
  }

  /**
   * Returns the internal set itself, or null when nothing depends on abid, so changes made by a
   * caller alter the reverse table directly.
   */
  public Set<String> getDependents(String abid) {
    return dependents.get(abid);
  }

  private void saveDependencies() {
    // Each entry becomes an object with assetBundleId and a dependency array, the format
    // loadDependencies reads back.
    Iterator<Map.Entry<String,Set<String>>> iterator = dependencies.entrySet().iterator();
    try {
      JSONArray arr = new JSONArray();
      while (iterator.hasNext()) {
        Map.Entry<String,Set<String>> entry = iterator.next();
        JSONObject jo = new JSONObject();
        jo.put("assetBundleId",entry.getKey());
        Set<String> dp = entry.getValue();
        JSONArray depArr = new JSONArray();
        for (String s: dp) {
          depArr.put(s);
        }
        jo.put("dependency",depArr);
        arr.put(jo);
      }
      PreferenceStore.putString("depends",arr.toString());
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage());
    }
  }

  public Map<String,BundleInfo> getCategories() {
    return categories;
  }

  /**
   * Replaces the in-memory map entirely; a repeated id overwrites the earlier entry in the map,
   * while the persisted array keeps every element of the list.
   */
  public void setCategories(List<BundleInfo> categoryList) {
    categories.clear();
    for (BundleInfo category : categoryList) {
      categories.put(category.assetBundleId, category);
    }
    try {
      JSONArray arr = new JSONArray();
      for (BundleInfo category : categoryList) {
        String jo = category.toJson();
        arr.put(jo);
      }
      PreferenceStore.putString("allSupportAssetBunding",arr.toString());
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage());
    }
  }

  /**
   * Serves from bundleCache, otherwise reads the JSON stored under the bundle id itself. An absent
   * or empty string returns null and is not cached, so each miss reads preferences again.
   */
  public AssetBundle getBundle(String assetBundleId) {
    AssetBundle res = null;
    if (TextUtils.isEmpty(assetBundleId)) {
      return res;
    }
    if (bundleCache.containsKey(assetBundleId)) {
      res = bundleCache.get(assetBundleId);
    } else {
      String json = PreferenceStore.getString(assetBundleId,"");
      if (!TextUtils.isEmpty(json)) {
        res = AssetBundle.fromJson(json);
        bundleCache.put(assetBundleId,res);
      }
    }
    
    return res;
  }

  public void deleteBundle(String assetBundleId) {
    if (TextUtils.isEmpty(assetBundleId)) {
      return;
    }
    // Goes through getBundle so a bundle not yet cached is still found.
    AssetBundle ab = getBundle(assetBundleId);
    if (ab != null) {
      bundleCache.remove(assetBundleId);
      // Storing an empty string makes later getBundle calls return null for this id.
      PreferenceStore.putString(assetBundleId,"");
      Logger.info(TAG, "delete assetbundle:" + assetBundleId);
      Iterator<Map.Entry<String,BundleVersion>> iterator = ab.versions.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<String,BundleVersion> entry = iterator.next();
        BundleVersion version = entry.getValue();
        // Removes the directory of every version recorded in the bundle.
        FileUtils2.deleteRecursively(new File(version.path));
      }
    }
    Logger.info(TAG, "deleteAssetBundle:" + assetBundleId);
  }

  public void saveBundle(AssetBundle bundle) {
    if (bundle == null || TextUtils.isEmpty(bundle.assetBundleId)) {
      return;
    }
    // Cache and preference key (the bundle id) are updated together, so getBundle returns this
    // object without reparsing.
    bundleCache.put(bundle.assetBundleId,bundle);
    String json = bundle.toJson();
    PreferenceStore.putString(bundle.assetBundleId,json);
    Logger.info(TAG, "saveAssetBundle:" + json);
  }

  public int getTempVersion(String assetBundleId) {
    int res = 0;
    if (TextUtils.isEmpty(assetBundleId)) {
      return res;
    }
    // The check on tempBundles guards the unboxing of tempVersions, which holds the same keys; an
    // empty or unknown id gives 0.
    if (tempBundles.containsKey(assetBundleId)) {
      res = tempVersions.get(assetBundleId);
    }
    return res;
  }

  /**
   * Replaces any earlier temp entry for the same bundle id, then persists both maps as one array.
   */
  public void updateTempVersion(BundleVersion tempVersion,int realVersion) {
    tempBundles.put(tempVersion.assetBundleId, tempVersion);
    tempVersions.put(tempVersion.assetBundleId,realVersion);
    saveTempBundles();
  }

  public void removeTempBundle(String assetBundleId) {
    tempBundles.remove(assetBundleId);
    tempVersions.remove(assetBundleId);
    saveTempBundles();
  }

  private void saveTempBundles() {
    try {
      Iterator<Map.Entry<String,BundleVersion>> iterator = tempBundles.entrySet().iterator();
      JSONArray arr = new JSONArray();
      while (iterator.hasNext()) {
        Map.Entry<String,BundleVersion> entry = iterator.next();
        String abId = entry.getKey();
        BundleVersion v = entry.getValue();
        // Merges each BundleVersion's JSON with its currentVersion so loadTempBundles can split
        // them again.
        int cv = tempVersions.get(abId);
        JSONObject jo = v.toJson();
        if (jo != null) {
          jo.put("currentVersion",cv);
        }
        arr.put(jo);
      }
      PreferenceStore.putString("tempAssetBundle",arr.toString());
    } catch (Exception e) {
      Logger.error(TAG,e.getMessage());
    }
  }

  /**
   * Repeated versions collapse in the set; the whole blacklist is rewritten on each call.
   */
  public void addToBlackList(String assetBundleId,String version) {
    Set<String> set;
    if (blackList.containsKey(assetBundleId)) {
      set = blackList.get(assetBundleId);
    } else {
      set = new HashSet<String>();
    }
    set.add(version);
    blackList.put(assetBundleId,set);
    saveBlackList();
    Logger.info(TAG, "addToBlackList:" + assetBundleId + "," + version);
  }

  /**
   * Versions match only as exact strings.
   */
  public boolean isBlackListed(String assetBundleId,String version) {
    boolean ret = false;
    if (blackList.containsKey(assetBundleId)) {
      ret = blackList.get(assetBundleId).contains(version);
    }
    return ret;
  }

  private void saveBlackList() {
    try {
      Iterator<Map.Entry<String,Set<String>>> it = blackList.entrySet().iterator();
      JSONArray arr = new JSONArray();
      while (it.hasNext()) {
        Map.Entry<String,Set<String>> entry = it.next();
        JSONObject jo = new JSONObject();
        jo.put("assetBundleId",entry.getKey());
        Set<String> vs = entry.getValue();
        JSONArray va = new JSONArray();
        for (String s : vs) {
          va.put(s);
        }
        jo.put("versions",va);
        arr.put(jo);
      }
      PreferenceStore.putString("blackList",arr.toString());
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage());
    }
    
  }

  public void recordFailed(String assetBundleId,String version) {
    FailedRecord record;
    // Reuses the record stored under assetBundleId + version, otherwise starts a new one, then
    // increments its counter.
    if (failedRecords.containsKey(assetBundleId + version)) {
      record = failedRecords.get(assetBundleId + version);
    } else {
      record = new FailedRecord(assetBundleId, version);
    }
    record.incrementFailedTimes();
    // after three failures the version is blacklisted
    if (record.failedTimes < 3) {
      failedRecords.put(record.getIdentity(),record);
    } else {
      // Removing the record means a blacklisted version that fails again starts from a new record.
      failedRecords.remove(record.getIdentity());
      addToBlackList(assetBundleId,version);
    }
    saveFailedRecords();
    Logger.info(TAG,
        "recordFailed:" + assetBundleId + "," + version + "," + record.failedTimes);
  }

  private void saveFailedRecords() {
    JSONArray arr = new JSONArray();
    for (Map.Entry<String,FailedRecord> entry : failedRecords.entrySet()) {
      // Each record's toJson output becomes one array element, read back with getString by
      // loadFailedRecords.
      arr.put(entry.getValue().toJson());
    }
    PreferenceStore.putString("loadFailedRecord",arr.toString());
  }

  /**
   * "0" is the default and means no engine version has been recorded yet.
   */
  public String getCocosVersion() {
    return PreferenceStore.getString("cocosVersion", "0");
  }

  public void setCocosVersion(String cocosVersion) {
    PreferenceStore.putString("cocosVersion",cocosVersion);
  }

  /**
   * The first call only records the version; a later, different value wipes everything.
   * setCocosVersion must follow clearAll because clearPreferences also erases the cocosVersion
   * key.
   */
  public void checkCocosVersion(String newVersion) {
    if (TextUtils.equals(getCocosVersion(),"0")) {
      setCocosVersion(newVersion);
    } else if (!TextUtils.equals(getCocosVersion(), newVersion)) {
      clearAll();
      setCocosVersion(newVersion);
    }
  }

  /**
   * Empties every in-memory table, commits a cleared preference file and calls
   * FileUtils2.clearFolder on AppConfig2.rootPath.
   */
  public void clearAll() {
    categories.clear();
    bundleCache.clear();
    tempBundles.clear();
    tempVersions.clear();
    blackList.clear();
    failedRecords.clear();
    dependencies.clear();
    dependents.clear();
    PreferenceStore.clearPreferences();
    FileUtils2.clearFolder(new File(AppConfig2.rootPath));
  }
}
