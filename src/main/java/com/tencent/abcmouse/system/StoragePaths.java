/*
 * Builds absolute path strings for the app's storage folders. It prefers app-specific external
 * storage when SDCardUtils reports a card and falls back to the internal cache otherwise. Most
 * getters append a folder name to a base from getTypedDir, getFilesBaseDir or getCacheBaseDir,
 * whose results end in a separator, while the offline, video and log getters use internal app
 * storage directly. The getters only build strings. Apart from the fallback root in the two
 * external helpers and getDir, no folder is created here, so callers must create leaf directories
 * themselves.
 */
package com.tencent.abcmouse.system;

import android.content.Context;
import android.os.Environment;

import com.tencent.abcmouse.AppConfig;
import com.tencent.abcmouse.log.file.DirectoryProvider;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.SDCardUtils;

import java.io.File;

public class StoragePaths {

    /**
     * With a card this returns three roots (external files, internal cache, external cache);
     * without one it returns only the internal cache. The internal cache entry has no trailing
     * separator, while the external ones do.
     */
    public static String[] getCacheDirs(Context context){

        if (SDCardUtils.isSDCardEnable()){
            return new String[]{
                getExternalDir(context, null),
                context.getCacheDir().getPath(),
                getExternalCacheDir(context)
            };
        } else {
            return new String[]{
                context.getCacheDir().getPath()
            };
        }
    }

    private static String getFilesBaseDir(Context context) {
        return getTypedDir(context,null);
    }
    private static String getTypedDir(Context context,String type)
    {
        // Without a card, type is ignored and every type maps to the internal cache, so getApkDir
        // and getCertDir both end up directly under cache/.
        return (SDCardUtils.isSDCardEnable()) ? getExternalDir(context,type): getInternalCacheDir(context);
    }
    private static String getCacheBaseDir(Context context) {
        return (SDCardUtils.isSDCardEnable() ?  getExternalCacheDir(context)  : getInternalCacheDir(context));
    }

    private static String getExternalDir(Context context,String type) {
        String path;
        // getExternalFilesDir returns null when external storage is unavailable. The fallback then
        // ignores type, so every type shares <card>/abcmouse/.
        File dir = context.getExternalFilesDir(type);
        if (dir != null) {
            path = dir.getPath() + File.separator;
        } else {
            path = new File(SDCardUtils.getSDCardPath(), "abcmouse").getAbsolutePath() + File.separator;
            File file = new File(path);
            if (!file.exists()) {
                // This creates only the last folder; the mkdir result is not checked and the path
                // is returned anyway.
                file.mkdir();
            }
        }
        return path;
    }

    public static String getExternalCacheDir(Context context) {
        String path;
        File dir = context.getExternalCacheDir();
        if (dir != null) {
            path = dir.getPath() + File.separator;
        } else {
            // Uses the same fallback folder as getExternalDir, so cache and file paths can land
            // together there.
            path = new File(SDCardUtils.getSDCardPath(), "abcmouse").getAbsolutePath() + File.separator;
            File file = new File(path);
            if (!file.exists()) {
                file.mkdir();
            }
        }
        return path;
    }

    private static String getInternalCacheDir(Context context) {
        return context.getCacheDir().getPath() + File.separator;
    }

    public static String getDataDir() {
        return DirectoryProvider.getDirectory().getAbsolutePath();
    }

    /**
     * Keyed by version name, so each app version gets its own offline folder, while the temp
     * folder below is shared.
     */
    public static String getNewOfflineDir(Context context){
        return context.getFilesDir().getPath() + File.separator +
                "newoffline" + File.separator + AppConfig.getVersionName();
    }

    public static String getNewOfflineTempDir(Context context){
        return context.getFilesDir().getPath() + File.separator +
                "newoffline" + File.separator + "temp";
    }

    public static String getVideoLyricDir(Context context) {
        return context.getFilesDir().getPath() + File.separator +
                "video" + File.separator + "videolyric";
    }

    public static String getOfflineDir(Context context) {
        return context.getFilesDir().getPath() + File.separator +
                "offline";
    }

    public static String getApkDir(Context context){
           // The base ends in a separator, e.g. .../files/Download/ plus "apk" gives
           // .../files/Download/apk.
           return  getTypedDir(context,Environment.DIRECTORY_DOWNLOADS)+"apk";
    }

    public  static  String getRacingDir(Context context){
        return  getTypedDir(context,Environment.DIRECTORY_DOWNLOADS)+"racing";
    }

    public static String getCsvDir(Context context){
        return  getTypedDir(context,null)+"csv";
    }

    public static String getCertDir(Context context){
        return  getTypedDir(context,Environment.DIRECTORY_PICTURES)+"cert";
    }

    public static String getImageDir(Context context){
        return  getTypedDir(context,Environment.DIRECTORY_PICTURES)+"img";
    }



    public static String getSonicDir(Context context){
        return getCacheBaseDir(context) + "sonic";
    }

    public static String getRecordDir(Context context) {
        return getFilesBaseDir(context)+ "record";
    }

    public static String getTinyDir(Context context){
        return getFilesBaseDir(context) + "tiny";
    }


    public static String getDownloadsDir(Context context){
        return getTypedDir(context,Environment.DIRECTORY_DOWNLOADS);
    }

    public static String getLyricsDir(Context context){
        return getCacheBaseDir(context) + "lyrics";
    }

    public static String getShareDir(Context context) {
        // Calls getExternalDir directly and skips the card check, so it resolves to external
        // storage or the abcmouse fallback even without a card.
        return getExternalDir(context,null)+"share";
    }

    public static  String getCcLogsDir(Context context)
    {
        // Mode 0 gives a private app folder, which getDir creates if missing; the result has no
        // trailing separator.
        return context.getDir("cclogs",0).getAbsolutePath();
    }

    public static  String getExternalCcLogsDir(Context context)
    {
        return  getExternalDir(context,null)+"cclogs";
    }

    public static String getBobbleheadDir(Context context){
        return getFilesBaseDir(context)+ "bobblehead";
    }

    public static String getTalkShowDir(Context context){
        return getFilesBaseDir(context) + "talkshow";
    }

    public static String getWechatLoginQrCodeDir(Context context) {
        // Unlike the neighbouring getters, this path ends with a slash.
        return getFilesBaseDir(context) + "wechatLoginQrCode/";
    }


    public static String getPublicBobbleheadDir(Context context){
        // Ignores context and uses the shared external storage root, outside the app-specific
        // folders.
        return Environment.getExternalStorageDirectory() + "/abcmouse/bobblehead/";
    }

    public static String getArmCacheDir(Context context){
        return  getTypedDir(context,null) + "armcache";
    }

    public static String getGlobalExternalDir() {
        // Uses the process-wide context from GlobalContext, for callers that hold no context of
        // their own.
        return getCacheBaseDir(GlobalContext.getContext());
    }
}
