/*
 * Wraps PreferenceUtil with named keys for hot-update state kept across restarts: roll-back
 * markers, a '#'-separated version blacklist, the serious-exception, hot-update and silent-update
 * flags, the pack being updated with a downloaded count, and the app version last seen.
 * resetUpdateState clears most of these in one call when TinyFix detects an app version change.
 */
package com.tencent.tinyfix.storage;

import android.text.TextUtils;

import com.tencent.tinyfix.update.HotUpdatePack;
import com.tencent.tinyfix.util.FileUtil2;
import com.tencent.tinyfix.util.PreferenceUtil;

import java.util.HashSet;
import java.util.Set;

public class HotUpdatePrefs {

    public static boolean isRollBack() {
        return PreferenceUtil.getBoolean("is_roll_back", false);
    }

    /**
     * Sets the flag and both endpoints together; clearRollBack resets all three.
     */
    public static void markRollBack(String from, String to) {
        PreferenceUtil.saveBoolean("is_roll_back", true);
        PreferenceUtil.saveString("roll_back_from", from);
        PreferenceUtil.saveString("roll_back_to", to);
    }

    public static String getRollBackFrom() {
        return PreferenceUtil.getString("roll_back_from", "");
    }

    public static void clearRollBack() {
        PreferenceUtil.saveBoolean("is_roll_back", false);
        PreferenceUtil.saveString("roll_back_from", "");
        PreferenceUtil.saveString("roll_back_to", "");
    }

    /**
     * Builds a new set on each call; the stored string "a#b#a" yields {a, b}, and an empty string
     * yields an empty set.
     */
    public static Set<String> getBlackVersions() {
        Set<String> result = new HashSet<>();
        String blackList = PreferenceUtil.getString("black_version_list", "");
        if (!TextUtils.isEmpty(blackList)) {
            String[] ss = blackList.split("#");
            for (String s : ss) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Read-modify-write of the whole list; an empty version leaves the set unchanged but the list
     * is still rewritten.
     */
    public static void addBlackVersion(String version) {
        Set<String> versions = getBlackVersions();
        if (!TextUtils.isEmpty(version)) {
            versions.add(version);
        }
        PreferenceUtil.saveString("black_version_list", FileUtil2.join(versions, "#"));
    }

    public static boolean isSeriousException() {
        return PreferenceUtil.getBoolean("is_serious_exception", false);
    }

    public static void setSeriousException(boolean isException) {
        PreferenceUtil.saveBoolean("is_serious_exception", isException);
    }

    public static boolean isHotUpdate() {
        return PreferenceUtil.getBoolean("is_hot_update", false);
    }

    /**
     * Records that a hot pack has been merged; isHotUpdate then lets checks run past a serious
     * exception.
     */
    public static void markUpdated() {
        PreferenceUtil.saveBoolean("is_hot_update", true);
    }

    public static boolean isSilenceUpdateExist() {
        return PreferenceUtil.getBoolean("is_exist_silence_update", false);
    }

    public static void setSilenceUpdateExist(boolean exist) {
        PreferenceUtil.saveBoolean("is_exist_silence_update", exist);
    }

    public static String getSilenceUpdateVersion() {
        return PreferenceUtil.getString("silence_update_version", "");
    }

    public static void setSilenceUpdateVersion(String hotUpdateVersion) {
        PreferenceUtil.saveString("silence_update_version", hotUpdateVersion);
    }

    /**
     * A null pack is ignored; otherwise the pack is stored as JSON together with the is_updating
     * flag that getUpdatingPack checks.
     */
    public static void saveUpdatingPack(HotUpdatePack pack) {
        if (pack != null) {
            PreferenceUtil.saveBoolean("is_updating", true);
            PreferenceUtil.saveString("updating_pack", pack.toJson());
        }
    }

    /**
     * Only the flag is reset; the stored JSON stays, but getUpdatingPack returns null while the
     * flag is false.
     */
    public static void clearUpdating() {
        PreferenceUtil.saveBoolean("is_updating", false);
    }

    public static HotUpdatePack getUpdatingPack() {
        boolean isUpdating = PreferenceUtil.getBoolean("is_updating", false);
        if (isUpdating) {
            return HotUpdatePack.fromJson(PreferenceUtil.getString("updating_pack", ""));
        }
        return null;
    }

    public static void setDownloaded(int downloaded) {
        PreferenceUtil.saveInt("downloaded", downloaded);
    }

    public static int getDownloaded() {
        return PreferenceUtil.getInt("downloaded", 0);
    }

    public static void setAppVersion(String version) {
        PreferenceUtil.saveString("app_version", version);
    }

    /**
     * "0" marks that no app version was saved yet; TinyFix.checkHotVersion treats it as a first
     * run.
     */
    public static String getAppVersion() {
        return PreferenceUtil.getString("app_version", "0");
    }

    /**
     * 重置状态
     */
    public static void resetUpdateState() {
        // Leaves the blacklist and the is_hot_update flag untouched.
        clearRollBack();
        setSeriousException(false);
        setSilenceUpdateExist(false);
        setSilenceUpdateVersion("");
        clearUpdating();
        setDownloaded(0);
    }

}
