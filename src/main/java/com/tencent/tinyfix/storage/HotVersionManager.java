/*
 * Keeps the applied hot versions and the current one in preferences and manages their folders
 * under TinyFixConfig.tinyFixDir. The record is a '#'-joined string, oldest first: addHotVersion
 * appends and prunes the oldest entries with their folders, rollBackVersions drops the newest and
 * restores the next one into the live remote-asset folder, and clearAllVersions wipes everything
 * back to "0". Every path helper derives from TinyFixConfig, so TinyFixConfig.init must run first.
 */
package com.tencent.tinyfix.storage;

import android.text.TextUtils;

import com.tencent.tinyfix.TinyFixConfig;
import com.tencent.tinyfix.util.FileUtil2;
import com.tencent.tinyfix.util.PreferenceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HotVersionManager {

    private static volatile HotVersionManager instance;

    private HotVersionManager() {
    }

    /**
     * Double-checked locking on the volatile field creates one instance even when threads race on
     * first use.
     */
    public static HotVersionManager getInstance() {
        if (instance == null) {
            synchronized (HotVersionManager.class) {
                if (instance == null) {
                    instance = new HotVersionManager();
                }
            }
        }
        return instance;
    }

    public List<String> getHotUpdateRecord() {
        String record = PreferenceUtil.getString("hot_update_record", "");
        List<String> versions = new ArrayList<>();
        if (!TextUtils.isEmpty(record)) {
            String[] vs = record.split("#");
            if (vs != null && vs.length > 0) {
                for (String v : vs) {
                    versions.add(v);
                }
            }
        }
        return versions;
    }

    public void saveHotUpdateRecord(List<String> versions) {
        PreferenceUtil.saveString("hot_update_record", FileUtil2.join(versions, "#"));
    }

    public void addHotVersion(String version) {
        if (version != null && !TextUtils.isEmpty(version)) {
            // 保存当前版本
            PreferenceUtil.saveString("current_hot_version", version);
            List<String> versions = getHotUpdateRecord();
            versions.add(version);
            // Keeps at most four entries: with [a, b, c, d], adding e gives size 5 and diffCount
            // 1, so a and its folder go and [b, c, d, e] is saved.
            if (versions.size() > 4) {
                int diffCount = versions.size() - 3 - 1;
                Iterator<String> it = versions.iterator();
                while (diffCount > 0 && it.hasNext()) {
                    // 根据差值delete掉前几位
                    String v = it.next();
                    FileUtil2.deleteRecursively(getHotDir(v));
                    it.remove();
                    diffCount--;
                }
            }
            saveHotUpdateRecord(versions);
        }
    }

    public String rollBackVersions(int specifyCount) throws Exception {
        String rollBackVersion;
        // -1 means roll back everything; any other count outside 1..3 returns "" and changes
        // nothing.
        if (specifyCount == -1) {
            rollBackVersion = clearAllVersions();
        } else {
            if (specifyCount <= 0 || specifyCount > 3) {
                return "";
            }
            List<String> hotUpdateRecord = getHotUpdateRecord();
            // Rolling back as many versions as are recorded, or more, leaves nothing to restore,
            // so everything is cleared and "0" returned.
            if (hotUpdateRecord.size() <= specifyCount) {
                rollBackVersion = clearAllVersions();
            } else {
                int count = hotUpdateRecord.size();
                // Removes from the tail, so index count - i - 1 is the current last element on
                // each pass.
                for (int i = 0; i < specifyCount; i++) {
                    String version = hotUpdateRecord.get(count - i - 1);
                    hotUpdateRecord.remove(count - i - 1);
                    FileUtil2.deleteRecursively(getHotDir(version));
                }
                saveHotUpdateRecord(hotUpdateRecord);
                FileUtil2.clearChildren(getTempDir());
                FileUtil2.clearChildren(getRemoteAssetDir());
                // With [a, b, c, d] and a count of 1, d is deleted and c becomes current: its
                // folder's contents are copied into the emptied remote-asset folder and the folder
                // is then deleted, while c stays in the record.
                rollBackVersion = hotUpdateRecord.get(hotUpdateRecord.size() - 1);
                File hotRollBackDir = getHotDir(rollBackVersion);
                FileUtil2.copyFiles(hotRollBackDir, getRemoteAssetDir(), 2);
                FileUtil2.deleteRecursively(hotRollBackDir);
                PreferenceUtil.saveString("current_hot_version", rollBackVersion);
            }
        }
        return rollBackVersion;
    }

    private String clearAllVersions() throws Exception {
        for (String version : getHotUpdateRecord()) {
            FileUtil2.deleteRecursively(getHotDir(version));
        }
        FileUtil2.clearChildren(getTempDir());
        FileUtil2.clearChildren(getRemoteAssetDir());
        // Both keys are reset, so getHotUpdateRecord then returns an empty list and
        // getCurrentHotVersion returns "0".
        PreferenceUtil.saveString("hot_update_record", "");
        PreferenceUtil.saveString("current_hot_version", "0");
        return "0";
    }

    public String getCurrentHotVersion() {
        return PreferenceUtil.getString("current_hot_version", "0");
    }

    public static File getHotDir(String version) {
        return new File(TinyFixConfig.tinyFixDir + "/" + FileUtil2.toSafeName(version));
    }

    public static File getTempDir() throws Exception {
        return ensureDir(TinyFixConfig.tempDir);
    }

    public static File getRemoteAssetDir() throws Exception {
        return ensureDir(TinyFixConfig.hotPatchDir);
    }

    /**
     * Creates the folder with any missing parents before returning it.
     */
    private static File ensureDir(String path) throws Exception {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getZipFile(String version) {
        return new File(TinyFixConfig.tempDir + "/" + FileUtil2.toSafeName(version) + ".zip");
    }

    public static File getUnzipDir(String version) {
        return new File(TinyFixConfig.tempDir + "/" + FileUtil2.toSafeName(version));
    }

    public void clear() throws Exception {
        clearAllVersions();
    }
}
