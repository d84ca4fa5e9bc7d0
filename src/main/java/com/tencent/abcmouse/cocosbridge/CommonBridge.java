/*
 * Static entry points the Cocos game layer calls into native Android: switches for web offline and
 * preload, device-tier checks, gallery, clipboard and app-store intents, the music-hall
 * notification, bobble-head camera and video composing, the talk show, permissions, the eye
 * protector and hotfix paths. Results go back in one of three ways: a plain return value,
 * Transfer.onSuccess/onFailure, or a JavaScript string evaluated on the GL thread, either through
 * responseToCocos or directly with evalString and escapeJsString. Most shared state lives in
 * static fields of other classes such as BobbleHeadCommon, ABCApplicationLike and
 * OfflineManagerNew, and this class keeps only sCurSceneStack. The music-hall controls depend on
 * call order: updateMusicNotification must first build and store the notification, and only then
 * do destroyMusicHall, changePlayStatus and changeLoveBtnStatus send their broadcasts.
 */
package com.tencent.abcmouse.cocosbridge;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import b.a.h;

import com.bumptech.glide.Glide;
import com.tencent.abckit.binding.Transfer;
import com.tencent.abckit.binding.TransferData;
import com.tencent.abcmouse.AppActivityManager;
import com.tencent.abcmouse.AppConfig;
import com.tencent.abcmouse.R;
import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.bobblehead.BobbleHeadCommon;
import com.tencent.abcmouse.bobblehead.camera.CameraOldActivity;
import com.tencent.abcmouse.bobblehead.camera.CameraXActivity;
import com.tencent.abcmouse.bobblehead.video.VideoComposeActivity;
import com.tencent.abcmouse.bobblehead.video.VideoUploadThread;
import com.tencent.abcmouse.cosupload.CosUploader;
import com.tencent.abcmouse.eyeprotector.AIEyeProtectorController;
import com.tencent.abcmouse.gemini.permission.PermissionCallback;
import com.tencent.abcmouse.gemini.permission.PermissionRequest;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.permission.PermissionHelper;
import com.tencent.abcmouse.report.CSVUtils;
import com.tencent.abcmouse.report.NewDcReport;
import com.tencent.abcmouse.report.mta.MTAReportUtil;
import com.tencent.abcmouse.system.MusicHallReceiver;
import com.tencent.abcmouse.system.MusicHallService;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.talkshow.activity.TalkShowMainActivity;
import com.tencent.abcmouse.talkshow.activity.preview.PreviewManager;
import com.tencent.abcmouse.talkshow.activity.preview.TalkShowPreviewActivity;
import com.tencent.abcmouse.talkshow.report.TalkShowReport;
import com.tencent.abcmouse.tinkerhotfix.ABCApplicationLike;
import com.tencent.abcmouse.util.AppUtils;
import com.tencent.abcmouse.util.DeviceUtils;
import com.tencent.abcmouse.util.FileShareUtils;
import com.tencent.abcmouse.util.FileUtils;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.PreferencesUtils;
import com.tencent.abcmouse.util.PrivacyInit;
import com.tencent.abcmouse.util.TaskPool;
import com.tencent.abcmouse.util.ThirdPartyDeviceAdapter;
import com.tencent.abcmouse.util.ToastUtils;
import com.tencent.abcmouse.util.Util;
import com.tencent.abcmouse.util.ZipUtils;
import com.tencent.abcmouse.web.KingCardWebviewActivity;
import com.tencent.abcmouse.web.NativeBrowser;
import com.tencent.abcmouse.web.OfflineManager;
import com.tencent.abcmouse.web.OfflineManagerNew;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;
import com.tencent.tinyfix.TinyFixConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tmsdk.common.KcSdkManager;

public class CommonBridge{
    public static final String TAG = "CommonBridge";

    public static boolean enableDebug() {
        return false;
    }

    public static void toggleWebOffline(boolean enable) {
        Logger.w(TAG, "toggleWebOffline:" + enable);
        // The argument is written straight into OfflineManagerNew.STOP_OFFLINE, so passing true
        // sets the stop flag.
        OfflineManagerNew.STOP_OFFLINE = enable;
    }

    public static void toggleTinyOnly(boolean enable) {
        Logger.w(TAG, "toggleTinyOnly:" + enable);
    }

    public static void toggleTdeConfig(Transfer transfer) {
        // Missing keys fall back to "", so an absent result overwrites any stored TDE config with
        // an empty string.
        String cacheResult = transfer.get("tdeCacheResult", "");
        // TDE_CONFIG is declared below this method, but as a static field it is already
        // initialised when this runs.
        PreferencesUtils.putString(TDE_CONFIG, cacheResult);
        PreferencesUtils.apply();
    }

    /**
     * Preference key under which toggleTdeConfig stores the cached TDE result.
     */
    static public String TDE_CONFIG = "TDE_CONFIG";
    public static void toggleWebPreload(boolean enable) {
        Logger.w(TAG, "toggleWebPreload:" + enable);
        // As with toggleWebOffline, enable is copied as-is, so true sets
        // NativeBrowser.STOP_PRELOAD.
        NativeBrowser.STOP_PRELOAD = enable;
    }

    public static void preDownloadOffline() {
        Logger.w(TAG, "preDownloadOffline");
        OfflineManager.getInstance().updateOfflineConf();
    }

    public static void preDownloadBusiOffline(int level, int lesson) {
        Logger.w(TAG, "preDownloadBusiOffline level:" + level + " lesson:" + lesson);
        OfflineManager.getInstance().preDealUpdateJson(level, lesson);
    }

    public static void preDownloadRespageOffline(String type, String topic) {
        Logger.w(TAG, "preDownloadRespageOffline type:" + type + " topic:" + topic);
        OfflineManager.getInstance().preDealUpdateJson(type, topic);
    }

    public static void preDownloadUCOffline() {
        Logger.w(TAG, "preDownloadUCOffline");
        OfflineManager.getInstance().preDealUCUpdateJson();
    }

    /**
     * Uses the application context from GlobalContext, so it can be called when no activity is in
     * the foreground.
     */
    public static void saveImgToAlbum(String imgUrl) {
        Logger.w("CommonBridge", "saveImgToAlbum:" + imgUrl);
        saveImageToGallery(GlobalContext.getContext(), imgUrl);
    }

    public static void saveImageToGallery(Context context, String imgUrl) {
        // b stays null when the file is missing or cannot be decoded, and that sends the method
        // down the early return below.
        Bitmap b = null;
        try {
            File file = new File(imgUrl);
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 stores 2 bytes per pixel instead of 4, so a 1000x1000 image takes about
                // 2 MB of memory instead of 4 MB; the alpha channel is lost, which the JPEG output
                // would drop anyway.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                options.inInputShareable = true;
                b = BitmapFactory.decodeFile(imgUrl, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Nothing is written and no scan is broadcast when the source could not be decoded.
        if (b == null) {
            return;
        }
        //保存到相册
        File appDir = new File(StoragePaths.getImageDir(context));
        // mkdir creates only the last path segment, so this relies on the parent of the image dir
        // already existing.
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        //set fileName.
        String fileName = System.currentTimeMillis() + ".jpg";
        // The name is the current time in milliseconds, e.g. 1700000000000.jpg; two saves within
        // the same millisecond would target the same file.
        File file = new File(appDir, fileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Re-encodes at JPEG quality 100 no matter what the source format was.
            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Registers the saved file with MediaStore using the file name as its title; a
            // FileNotFoundException is only printed, and the scan broadcast below is still sent.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Notify the media scanner of the new file.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /**
     * The clipboard is reached from the UI thread of the current Cocos activity; if no activity
     * exists, the call is silently dropped.
     */
    public static void copyToClipboard(final String text){
        if (Cocos2dxHelper.getActivity() != null) {
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ClipboardManager clipboard = (ClipboardManager) Cocos2dxHelper.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    if(clipboard != null){
                        // "Label" is the clip description shown by the system, not part of the
                        // copied text.
                        ClipData clip = ClipData.newPlainText("Label", text);
                        if(clip != null){
                            clipboard.setPrimaryClip(clip);
                        }
                    }
                }
            });
        }
    }

    /**
     * Scene stack string set and read by the game through setCurSceneStack and getCurSceneStack;
     * it starts empty and is not persisted.
     */
    private static String sCurSceneStack = "";

    /**
     * 重启App
     */
    public static void restartApp() {
        Context context = GlobalContext.getContext();
        if (context != null) {
            try {
                // Wraps the app's launch intent as a one-shot PendingIntent so the alarm below can
                // start it after this process has died.
                PendingIntent restartIntent = PendingIntent.getActivity(context,
                    0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The relaunch is scheduled one second ahead on the wall clock, giving System.exit
                // time to end the current process first.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
                // Ends the process right away; nothing after this line runs on success, so the
                // toast below only appears when scheduling throws.
                System.exit(0);
            } catch (Exception e) {
                Logger.d(TAG, "restartApp() exception.");
                ToastUtils.showToast("重启失败,请手动重启应用");
            }
        } else {
            Logger.i(TAG, "restartApp() context is empty.");
            ToastUtils.showToast("重启失败,请手动重启应用");
        }
    }

    public static void preDownloadAudioWithUrls(String filePath){
        Logger.i(TAG, "preDownloadAudioWithUrls=" + filePath);
    }

    // 设备在在低端机的范围，低端机、中端机时返回true
    public static boolean isMediumOrLowMachine(){
        // Defaults to true, so every device counts as medium or low unless it passes the stricter
        // test below.
        boolean result = true;
        // A low-end device short-circuits to true; otherwise only RAM above 3 and more than 6
        // cores clears the flag, e.g. ram 4 with 8 cores gives false, while ram 3 with 8 cores or
        // ram 6 with 6 cores gives true.
        if (!isLowMachine()) {
            int ram = DeviceUtils.getTotalRam();
            int cpuNo = DeviceUtils.getNumOfCPUCores();
            int sdk = Build.VERSION.SDK_INT;
            if (ram > 3 && cpuNo > 6) {
                result = false;
            }
        }
        return result;
    }

    public static int getRam(){
        return DeviceUtils.getTotalRam();
    }

    // 低端机返回true
    public static boolean isLowMachine(){
        String model = DeviceUtils.getDeviceModel();
        // Thresholds come from the remote GlobalComm config with defaults of 2 for RAM, 4 for CPU
        // cores and 21 for SDK; if a value fails to parse, its threshold stays at 0.
        String sRam = ABCWnsConfigParser.getStringConfig("GlobalComm", "androidLowRAM", "2");
        int minRam = 0;
        try {
            minRam = Integer.parseInt(sRam);
        }catch (Exception e){}
        String sCpu = ABCWnsConfigParser.getStringConfig("GlobalComm", "androidLowCPUCoreNum", "4");
        int minCpuNo = 0;
        try {
            minCpuNo = Integer.parseInt(sCpu);
        }catch (Exception e){}
        int sdk = Build.VERSION.SDK_INT;
        String sMinSDK = ABCWnsConfigParser.getStringConfig("GlobalComm", "androidLowSDKVersion", "21");
        int minSDK = 0;
        try {
            minSDK = Integer.parseInt(sMinSDK);
        }catch (Exception e){}
        String devicesStr = ABCWnsConfigParser.getStringConfig("GlobalComm", "androidLowDevices", "");
        // Splitting "" yields a single empty element, which the isEmpty check skips, so an empty
        // device list matches nothing.
        String[] devices = devicesStr.split(",");
        if(devices != null && devices.length > 0){
            for (String device : devices) {
                // A model listed in androidLowDevices (case-insensitive, exact match) is low-end
                // whatever its RAM or CPU.
                if(!TextUtils.isEmpty(device) && device.equalsIgnoreCase(model)){
                    return true;
                }
            }
        }
        int ram = DeviceUtils.getTotalRam();
        int cpuNo = DeviceUtils.getNumOfCPUCores();
        // && binds tighter than ||, so this reads (ram <= minRam && cpu <= minCpu) || sdk <=
        // minSDK; with the defaults, 2 GB and 4 cores is low, 2 GB and 8 cores on SDK 28 is not,
        // and any device on SDK 21 or below is.
        return ram <= minRam && cpuNo <= minCpuNo || sdk <= minSDK;
    }

    public static String getQUA(){
        return AppConfig.QUA;
    }

    public static boolean goWechat(){
        boolean result = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://"));
            Activity context = Cocos2dxHelper.getActivity();
            if(context != null){
                context.startActivity(intent);
                // true only means the intent was dispatched, not that the target app finished
                // opening.
                result = true;
            }else{
                Logger.d(TAG, "context is null");
            }
        }catch(ActivityNotFoundException e){
            Logger.v(TAG, "没有安装微信", e);
        }catch(Exception e){
            Logger.v(TAG, "跳转微信失败", e);
        }
        return result;
    }

    public static String getFullVersion(){
        return AppConfig.FULL_VERSION;
    }

    public static void setCocosVersion(String cocosVersion){
        Account.cocosVersion = cocosVersion;
    }

    public static void commonMtaReport(String eventId, String mtaValue){
        // Reporting is skipped when either argument is null or empty.
        if(TextUtils.isEmpty(eventId) || TextUtils.isEmpty(mtaValue)){
            return;
        }
        JSONObject jsonObject = null;
        try{
            // mtaValue must be a JSON object string; if parsing fails, the error is logged,
            // jsonObject stays null and nothing is reported.
            jsonObject = new JSONObject(mtaValue);
        }catch (JSONException e){
            Logger.i(TAG, "commonMtaReport exception ", e);
        }

        if(jsonObject != null){
            Iterator<String> it = jsonObject.keys();
            Map<String, String> map = new HashMap<>();
            while (it.hasNext()) {
                String key = it.next();
                // optString turns non-string values into text, so {"a":1,"b":""} gives the map
                // {a="1"}, because entries with an empty value are dropped.
                String value = jsonObject.optString(key);
                if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)){
                    map.put(key, value);
                }
            }
            MTAReportUtil.getInstance(GlobalContext.getContext()).reportKVEvent(eventId, map);
        }
    }

    public static boolean goAppShop(){
        boolean result = false;
        try {
            Activity context = Cocos2dxHelper.getActivity();
            if (context != null) {
                // Builds a market: details link for this app's own package.
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addCategory(Intent.CATEGORY_DEFAULT);
                PackageManager manager = context.getPackageManager();
                if (manager != null) {
                    // Lists every activity that can handle the market link; an empty list returns
                    // false without launching anything.
                    List<ResolveInfo> infoList = manager.queryIntentActivities(goToMarket, 0);
                    if (infoList == null || infoList.size() == 0) {
                        result = false;
                    } else {
                        // When the only handler is the com.android.vending package, the method
                        // returns false and starts nothing.
                        if (infoList != null && infoList.size() == 1 && infoList.get(0) != null && infoList.get(0).activityInfo != null
                                && "com.android.vending".equalsIgnoreCase(infoList.get(0).activityInfo.packageName)) {
                            result = false;
                        } else {
                            String packageName = "";
                            if (infoList != null && infoList.size() > 0) {
                                // AppUtils.MARKETPACKAGES holds the known store packages; the
                                // first handler found in that list wins, in the order the system
                                // returned the handlers.
                                List<String> marketPackages = Arrays.asList(AppUtils.MARKETPACKAGES);
                                // 取第一个属于已知应用市场的包名
                                searchLoop:
                                for (ResolveInfo resolveInfo : infoList) {
                                    // The labelled break leaves both loops as soon as a match is
                                    // found, so later handlers are never checked.
                                    if (resolveInfo != null && resolveInfo.activityInfo != null) {
                                        String candidate = resolveInfo.activityInfo.packageName;
                                        for (String marketPackage : marketPackages) {
                                            if (marketPackage.equalsIgnoreCase(candidate)) {
                                                packageName = candidate;
                                                break searchLoop;
                                            }
                                        }
                                    }
                                }
                            }
                            // With no recognised store, the intent stays unbound and the system
                            // picks the handler or shows a chooser.
                            if (!TextUtils.isEmpty(packageName)) {
                                goToMarket.setPackage(packageName);
                            }
                            // NEW_TASK lets the store open in its own task rather than on top of
                            // the game's.
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(goToMarket);
                            result = true;
                        }
                    }
                } else {
                    result = false;
                }
            }
        }catch(Exception e){}
        return result;
    }

    /**
     * Channel id shared by the O+ notification channel and the compat builder used on older
     * versions.
     */
    static String NOTIFICATION_CHANNEL_ID = "ABCmouse_music_hall";
    /*** 唱歌房通知栏相关的控件 start ***/
    public static void updateMusicNotification(String title, String imgUrl, boolean isFavorite){
        Logger.d(TAG, "updateMusicNotification title="+title + "  imgUrl=" + imgUrl+ " isFavorite="+isFavorite);
        try{
            // Without a current Cocos activity the notification is not built, since
            // RemoteViewsRunnable needs that activity both as the tap target and to post to the UI
            // thread.
            if (Cocos2dxHelper.getActivity() != null) {
                loadMusicNotificationView(title,imgUrl,isFavorite);
            }
        }catch (Exception e){
            Logger.i(TAG, "updateMusicNotification exception=", e);
        }
    }

    /**
     * 获取显示在通知栏中的View
     */
    public static void loadMusicNotificationView(final String title, final String imgUrl, final boolean isFavorite) {
        // Runs on a TaskPool worker because the Glide get() below blocks until the image has
        // downloaded and decoded.
        TaskPool.execute(() -> {
            try {
                Activity activity = Cocos2dxHelper.getActivity();
                Context context = GlobalContext.getContext();
                // An empty title or image URL, or a missing context or activity, means no
                // notification is built or updated.
                if (context == null || activity == null || TextUtils.isEmpty(title) || TextUtils.isEmpty(imgUrl)) {
                    return;
                }
                // The artwork is requested at 60dp in pixels, e.g. 180x180 px on a screen with
                // density 3.
                int size = (int)DeviceUtils.dipToPx(context, 60);
                //获取bitmap对象
                Bitmap audioSongImg =
                    Glide.with(context).asBitmap().load(imgUrl).centerCrop().submit(size, size).get();
                // Building and posting the notification is moved back to the activity's UI thread
                // with the decoded bitmap; Glide failures show up as ExecutionException and only
                // print a stack trace.
                activity.runOnUiThread(new RemoteViewsRunnable(context, title, audioSongImg, isFavorite));
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 更新通知栏的View
     */
    static class RemoteViewsRunnable implements Runnable {
        /**
         * Values captured on the worker thread and read later on the UI thread; all are final and
         * set once in the constructor.
         */
        private final Context context;
        private final String title;
        private final boolean isFavorite;
        private final Bitmap bitmap;

        public RemoteViewsRunnable(Context context, String title, Bitmap bitmap, boolean isFavorite) {
            this.context = context;
            this.title = title;
            this.isFavorite = isFavorite;
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            try {
                // The activity is read again here; if it has gone away in the meantime,
                // activity.getClass() throws and the catch block logs it.
                Activity activity = Cocos2dxHelper.getActivity();
                Notification notification = null;
                // The collapsed layout has artwork, the title, a tap-to-open root and a single
                // play/pause button.
                RemoteViews normalRemoteViews = new RemoteViews(context.getPackageName(), R.layout.music_normal_notification);
                if (bitmap != null) {
                    normalRemoteViews.setImageViewBitmap(R.id.normal_songImg, bitmap);
                }
                normalRemoteViews.setTextViewText(R.id.normal_title_music_name, title);
                //点击普通通知栏的root事件，打开当前页面
                Intent normalExplorerCartoon = new Intent(context, activity.getClass());
                // Both the collapsed and expanded roots use request code 0 with the same activity
                // intent, so the system hands back one shared PendingIntent.
                PendingIntent normalExplorerCartoonPendingIntent =
                    PendingIntent.getActivity(context, 0, normalExplorerCartoon, PendingIntent.FLAG_IMMUTABLE);
                normalRemoteViews.setOnClickPendingIntent(R.id.normal_notification_root, normalExplorerCartoonPendingIntent);

                //暂停或播放
                Intent normalPausePlayIntent =
                    new Intent(context, MusicHallService.class);
                normalPausePlayIntent.putExtra("action", "pauseOrPlay");
                // Service PendingIntents differ only in their action extra; extras do not count
                // when the system compares intents, so each action needs its own request code (0
                // pre, 1 pauseOrPlay, 2 next, 3 love) to keep one from overwriting another.
                PendingIntent normalPausePlayPendingIntent =
                    PendingIntent.getService(context, 1, normalPausePlayIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                normalRemoteViews.setOnClickPendingIntent(R.id.normal_paly_pause_music, normalPausePlayPendingIntent);

                // The expanded layout adds previous, next and favorite controls to those of the
                // collapsed one.
                RemoteViews bigRemoteViews = new RemoteViews(context.getPackageName(), R.layout.music_big_notification);
                if (bitmap != null) {
                    bigRemoteViews.setImageViewBitmap(R.id.songImg, bitmap);
                }
                // The favorite state is handed to MusicHallReceiver before the icon is chosen, so
                // the receiver and the displayed icon start out the same.
                MusicHallReceiver.setFavorite(isFavorite);
                bigRemoteViews.setImageViewResource(R.id.favorite,
                    isFavorite ? R.drawable.musichall_favorite_on_selector : R.drawable.musichall_favorite_off_selector);
                bigRemoteViews.setTextViewText(R.id.title_music_name, title);

                //设置点击事件  播放相关
                //点击大通知栏的root事件，打开当前页面
                Intent explorerCartoon = new Intent(context, activity.getClass());
                PendingIntent explorerCartoonPendingIntent =
                    PendingIntent.getActivity(context, 0, explorerCartoon, PendingIntent.FLAG_IMMUTABLE);
                bigRemoteViews.setOnClickPendingIntent(R.id.notification_root, explorerCartoonPendingIntent);
                //上一首
                Intent prePlayIntent =
                    new Intent(context, MusicHallService.class);
                prePlayIntent.putExtra("action", "pre");
                // Request code 0 here is for getService, a different kind of PendingIntent from
                // the getActivity ones that also use 0, so the two do not clash.
                PendingIntent prePlayPendingIntent =
                    PendingIntent.getService(context, 0, prePlayIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                bigRemoteViews.setOnClickPendingIntent(R.id.pre_music, prePlayPendingIntent);

                //暂停或播放
                Intent pausePlayIntent =
                    new Intent(context, MusicHallService.class);
                pausePlayIntent.putExtra("action", "pauseOrPlay");
                // Same request code and intent as the collapsed play/pause button, so both buttons
                // share one PendingIntent.
                PendingIntent pausePlayPendingIntent =
                    PendingIntent.getService(context, 1, pausePlayIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                bigRemoteViews.setOnClickPendingIntent(R.id.paly_pause_music, pausePlayPendingIntent);

                //下一首
                Intent nextPlayIntent =
                    new Intent(context, MusicHallService.class);
                nextPlayIntent.putExtra("action", "next");
                PendingIntent nextPlayPendingIntent =
                    PendingIntent.getService(context, 2, nextPlayIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                bigRemoteViews.setOnClickPendingIntent(R.id.next_music, nextPlayPendingIntent);

                //喜欢
                Intent loveIntent =
                    new Intent(context, MusicHallService.class);
                loveIntent.putExtra("action", "love");
                PendingIntent lovePendingIntent =
                    PendingIntent.getService(context, 3, loveIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                bigRemoteViews.setOnClickPendingIntent(R.id.favorite, lovePendingIntent);

                NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist from Android O onward; earlier versions take the
                // NotificationCompat branch below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //创建通知渠道，关闭提示音
                    NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "ABCmouseMusicHall", NotificationManager.IMPORTANCE_LOW);
                    // Clearing the channel sound, together with IMPORTANCE_LOW, keeps track
                    // changes silent.
                    channel.setSound(null, null);
                    notificationManager.createNotificationChannel(channel);
                    // setOngoing keeps the notification from being swiped away, and
                    // setOnlyAlertOnce stops each repost with the same id from alerting again.
                    notification = new Notification.Builder(context)
                        .setChannelId(NOTIFICATION_CHANNEL_ID)
                        .setCustomContentView(normalRemoteViews)
                        .setCustomBigContentView(bigRemoteViews)
                        .setSmallIcon(R.mipmap.icon_main)
                        .setBadgeIconType(Notification.BADGE_ICON_NONE)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .build();
                }else {
                    // On versions before O the channel id passed to the compat builder has no
                    // effect.
                    NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
                    builder.setCustomBigContentView(bigRemoteViews)
                        .setCustomContentView(normalRemoteViews)
                        .setSmallIcon(R.mipmap.icon_main)
                        .setBadgeIconType(Notification.BADGE_ICON_NONE)
                        .setOngoing(true)
                        .setPriority(Notification.PRIORITY_DEFAULT);

                    notification = builder.build();
                }
                // Storing the notification here is what lets destroyMusicHall, changePlayStatus
                // and changeLoveBtnStatus send their broadcasts; until this runs they do nothing.
                ABCApplicationLike.getInstance().notification = notification;
                //第一个参数是Notification的唯一标识
                notificationManager.notify(ABCApplicationLike.MUSICHALL_NOTIFICATION_ID, notification);
                // The manager is kept alongside the notification, so code elsewhere can reach the
                // same posted notification.
                ABCApplicationLike.getInstance().notificationManager =
                    notificationManager;
            } catch (Exception e) {
                Logger.i(TAG, "create notification exception", e);
            }
        }
    }

    /**
     * 关闭音乐厅，关闭通知栏
     */
    public static void destroyMusicHall(){
        Context context = GlobalContext.getContext();
        // Only sends the close broadcast after a notification has been built; otherwise the call
        // does nothing.
        if (context != null &&
            ABCApplicationLike.getInstance() != null &&
            ABCApplicationLike.getInstance().notification != null) {
            // An explicit broadcast to MusicHallReceiver carrying action "close".
            Intent closePlayIntent = new Intent(context, MusicHallReceiver.class);
            closePlayIntent.putExtra("action", "close");
            context.sendBroadcast(closePlayIntent);
        }
    }

    /**
     * 改变暂停播放按钮状态
     * @param isPlaying 是否正在播放
     */
    public static void changePlayStatus(boolean isPlaying){
        Context context = GlobalContext.getContext();
        // Same gate as destroyMusicHall; the receiver gets action updatePlayStatus with the
        // boolean in the playStatus extra.
        if (context != null &&
            ABCApplicationLike.getInstance() != null &&
            ABCApplicationLike.getInstance().notification != null) {
            Intent updatePlayStatusIntent =
                new Intent(context, MusicHallReceiver.class);
            updatePlayStatusIntent.putExtra("action", "updatePlayStatus");
            updatePlayStatusIntent.putExtra("playStatus", isPlaying);
            context.sendBroadcast(updatePlayStatusIntent);
        }
    }

    /**
     * 改变喜欢按钮的状态
     * @param isFavorite 是否喜欢
     */
    public static void changeLoveBtnStatus(boolean isFavorite){
        Context context = GlobalContext.getContext();
        // Same gate again; the receiver gets action updateFavoriteStatus with the boolean in the
        // favoriteStatus extra.
        if (context != null &&
            ABCApplicationLike.getInstance() != null &&
            ABCApplicationLike.getInstance().notification != null) {
            Intent updateFavoriteStatusIntent =
                new Intent(context, MusicHallReceiver.class);
            updateFavoriteStatusIntent.putExtra("action", "updateFavoriteStatus");
            updateFavoriteStatusIntent.putExtra("favoriteStatus", isFavorite);
            context.sendBroadcast(updateFavoriteStatusIntent);
        }
    }
    /*** 唱歌房通知栏相关的控件 end ***/

    /**
     * 尝试清除native 界面
     */
    public static void tryClearNativeView(){
        Activity activity = AppActivityManager.getInstance().getCurrentActivity();
        // Nothing is done when there is no current activity or when it is already the Cocos
        // AppActivity.
        if(activity == null || AppActivityManager.isAppActivity(activity)){
            return;
        }
        Context context = GlobalContext.getContext();
        if(context == null){
            return;
        }
        Intent appActivityIntent = new Intent(context, AppActivity.class);
        // CLEAR_TOP finishes the native activities above an existing AppActivity in its task and
        // brings that AppActivity forward; NEW_TASK is needed because the application context
        // starts it.
        appActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(appActivityIntent);
    }

    /** 存储本地图片到相册 **/
    public static void saveLocalImageToGallery(String filePath) {
        Context context = GlobalContext.getContext();
        try {
            // With a null context the method returns without calling either JS callback.
            if (context != null) {
                File file = new File(filePath);
                // Inserts the file into MediaStore under its own file name; a failure here jumps
                // to the catch block, which reports onFailed.
                MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    file.getAbsolutePath(), file.getName(), null);

                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N  //判断版本是否在7.0以上
                    ? FileProvider.getUriForFile(context, context.getPackageName()+".fileprovider", file) :
                    Uri.fromFile(file);
                intent.setData(path);
                context.sendBroadcast(intent);
                // evalString must run on the Cocos GL thread, so the success callback is posted
                // there.
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // The path is escaped because it is placed inside a single-quoted JS
                        // string; window.ImageDownloader && guards against the object being
                        // absent.
                        Cocos2dxJavascriptJavaBridge.evalString("window.ImageDownloader && window.ImageDownloader.onSuccess('"+escapeJsString(filePath)+"')");
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures report back with the same path through onFailed, also on the GL thread.
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("window.ImageDownloader && window.ImageDownloader.onFailed('"+escapeJsString(filePath)+"')");
                }
            });
        }
    }
    /*---------拍视频相关方法区开始-------*/
    public static void startCameraActivity(String jsonInfo) {
        JSONObject jsonObject = null;
        try {
            // jsonInfo must be a JSON object string; a parse failure leaves jsonObject null and
            // the method logs and returns.
            jsonObject = new JSONObject(jsonInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObject == null) {
            Logger.v(TAG, "startCameraActivity failed!! json is null");
            return;
        }
        // Tracking fields are stored in static BobbleHeadCommon fields for the camera screens to
        // read later; optInt gives 0 and optString "" when a key is missing.
        BobbleHeadCommon.cid = jsonObject.optInt("cid");
        BobbleHeadCommon.scene = jsonObject.optInt("scene");
        BobbleHeadCommon.activityName = jsonObject.optString("activityName");
        BobbleHeadCommon.activitySessionTime = jsonObject.optString("activitySessionTime");

        boolean supportCameraX = false;
        // Comma-separated list of model fragments from the remote config; the default is used when
        // the key is absent.
        String devices = ABCWnsConfigParser.getStringConfig("GlobalComm", "CameraXDevices", "MI CC 9,PRO 6,Umix6");
        if (!TextUtils.isEmpty(devices)) {
            String sysDev = DeviceUtils.getDeviceModel();
            for (String out: devices.split(",")) {
                // Matching uses contains, so any model whose name includes a listed fragment
                // matches, and an entry of "all" enables CameraX on every device.
                if (sysDev.contains(out) || "all".equals(out)) {
                    supportCameraX = true;
                    break;
                }
            }
        }
        Intent intent;
        // CameraX is chosen only when the device adapter does not force the old camera path, the
        // SDK is at least LOLLIPOP, and the model matched above; otherwise CameraOldActivity is
        // used.
        if (!ThirdPartyDeviceAdapter.isUseCamera12OnBobbleHead() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && supportCameraX) {
            intent = new Intent(GlobalContext.getContext(), CameraXActivity.class);
        } else {
            intent = new Intent(GlobalContext.getContext(), CameraOldActivity.class);
        }
        // Audio prompt URLs pass through unchanged; a missing key becomes "".
        intent.putExtra("takeSmilyPictureAudioUrl", jsonObject.optString("takeSmilyPictureAudioUrl"));
        intent.putExtra("audioVerticalCameraUrl", jsonObject.optString("audioVerticalCameraUrl"));
        intent.putExtra("searchingAvatarAudioUrl", jsonObject.optString("searchingAvatarAudioUrl"));
        intent.putExtra("foundAvatarAudioUrl", jsonObject.optString("foundAvatarAudioUrl"));
        intent.putExtra("notfindAvatarAudioUrl", jsonObject.optString("notfindAvatarAudioUrl"));
        intent.putExtra("rephotographAudioUrl", jsonObject.optString("rephotographAudioUrl"));
        intent.putExtra("audioLineAlignMouthUrl", jsonObject.optString("audioLineAlignMouthUrl"));
        intent.putExtra("loop", jsonObject.optBoolean("loop"));
        // volume comes in as a string and is parsed to float here.
        intent.putExtra("volume", Float.parseFloat(jsonObject.optString("volume")));

        // NEW_TASK is needed because the application context, not an activity, starts the camera
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GlobalContext.getContext().startActivity(intent);
    }

    public static void startUpLoadVideo() {
        // Only one upload may run at a time: a non-null uploadThread blocks a new one, and both
        // the video path and the last image path must already be set.
        if (BobbleHeadCommon.uploadThread != null || TextUtils.isEmpty(BobbleHeadCommon.uploadVideoPath) || TextUtils.isEmpty(BobbleHeadCommon.lastImagePath)) {
            Logger.v(TAG, "startUpLoadVideo failed!!");
            return;
        }
        VideoUploadThread videoUploadThread = new VideoUploadThread(BobbleHeadCommon.lastImagePath, BobbleHeadCommon.uploadVideoPath);
        videoUploadThread.start();
        // The thread is recorded right after starting so that a second call sees it and returns
        // early.
        BobbleHeadCommon.uploadThread = videoUploadThread;
    }

    public static boolean startVideoComposeActivity(String jsonInfo) {
        JSONObject jsonObject = null;
        try {
            // Each failure in this method sends notifyCocos a map with type "5" and returns false,
            // so the game gets one error signal whichever step failed.
            jsonObject = new JSONObject(jsonInfo);
        } catch (JSONException e) {
            Logger.w(TAG, "startVideoComposeActivity failed!! json created failed jsonString = " + jsonInfo, e);
            HashMap<String, String> errorMap = new HashMap<>();
            errorMap.put("type", "5");
            BobbleHeadCommon.notifyCocos(errorMap);
            return false;
        }

        BobbleHeadCommon.cid = jsonObject.optInt("cid");
        BobbleHeadCommon.scene = jsonObject.optInt("scene");

        String resourcePath = jsonObject.optString("resourcePath");
        // getBobbleHeadDir must run before cachePath is read as the unzip target.
        BobbleHeadCommon.getBobbleHeadDir(GlobalContext.getContext());
        try {
            // resourcePath is a zip file expanded into cachePath; an IOException takes the type
            // "5" failure path.
            ZipUtils.unZipFolder(resourcePath, BobbleHeadCommon.cachePath);
        } catch (IOException e) {
            Logger.d(TAG, "startVideoComposeActivity unzip failed !! " + "resourceZip = " + resourcePath + " BobbleHeadCommon.cachePath = " + BobbleHeadCommon.cachePath + " ", e);
            HashMap<String, String> errorMap = new HashMap<>();
            errorMap.put("type", "5");
            BobbleHeadCommon.notifyCocos(errorMap);
            return false;
        }
        String[] dirArray = new String[]{BobbleHeadCommon.cachePath};
        // clearOldResources is given only cachePath, so the cleanup runs over the directory just
        // unpacked.
        BobbleHeadCommon.clearOldResources(dirArray);
        BobbleHeadCommon.userHeadPath = jsonObject.optString("avatarPath");
        BobbleHeadCommon.userMouthHeadPath = jsonObject.optString("avatarMouthPath");
        // avatarMouthPathDic is read as a nested object, while wordsAndAudioPathDic below is read
        // as a string and then parsed, so the two fields come in different shapes.
        BobbleHeadCommon.avatarMouthPathMap = Util.convertJSONObjectToMap(jsonObject.optJSONObject("avatarMouthPathDic"), false);
        // The compose results are reset for each new compose session.
        BobbleHeadCommon.composeResultMap = new HashMap<>();
        String wordsAndAudioPathDic = jsonObject.optString("wordsAndAudioPathDic");
        JSONObject wordsAndAudioPathDicJson  = null;
        try{
            wordsAndAudioPathDicJson = new JSONObject(wordsAndAudioPathDic);
        } catch (JSONException e) {
            Logger.w(TAG, "startVideoComposeActivity failed!! json created failed wordsAndAudioPathDic = " + wordsAndAudioPathDic,e);
            HashMap<String, String> errorMap = new HashMap<>();
            errorMap.put("type", "5");
            BobbleHeadCommon.notifyCocos(errorMap);
            return false;
        }
        BobbleHeadCommon.wordsAndAudioPathMap = Util.convertJSONObjectToMap(wordsAndAudioPathDicJson, true);
        Logger.v(TAG, "startVideoComposeActivity wordsAndAudioPathDic = " + wordsAndAudioPathDic);
        // VideoComposeActivity reads its inputs from the BobbleHeadCommon statics set above
        // instead of from intent extras.
        Intent intent = new Intent(GlobalContext.getContext(), VideoComposeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GlobalContext.getContext().startActivity(intent);
        return true;
    }

    public static boolean putVideotoAlbum(String videoPath) {
        // Without storage permission the method returns false straight away.
        if (!PermissionHelper.requestStoragePermissions(true)) {
            Logger.v(TAG, "putVideotoAlbum has no storage permission!!!");
            return false;
        }
        if (videoPath != null) {
            String fileName = FileUtils.getFileName(videoPath);
            String ext = FileUtils.getExtensionName(videoPath);
            File videoFile = new File(videoPath);
            if (videoFile.exists()) {
                // The public copy's name is the base name plus a millisecond timestamp plus the
                // extension, e.g. name X, time T, extension mp4 gives X + T + ".mp4" in the public
                // bobblehead dir, so repeated saves don't collide.
                String dstPath = StoragePaths.getPublicBobbleheadDir(GlobalContext.getContext()) + fileName +
                    System.currentTimeMillis() + "." + ext;

                try{
                    FileUtils.copyFile(videoPath, dstPath);
                } catch (IOException e) {
                    Logger.v(TAG, "putVideotoAlbum " + e.toString());
                    return false;
                }
                // The copy in the public folder, not the source file, is what gets added to the
                // album.
                Util.addVideoToAlbum(dstPath);
                return true;
            }
        }
        // Also reached when videoPath is non-null but the file does not exist, so this log text
        // covers both cases.
        Logger.v(TAG, "putVideotoAlbum videoPath is null");
        return false;
    }
    /*---------拍视频相关方法区结束-------*/
    /*---------发送Csv文件方法区开始-------*/
    /**
     * 上传CSV文件
     */
    public static void sendCsvFile() {
        // Pending report events are flushed before the CSV file is looked up.
        NewDcReport.flushEventDcReport();
        if (Cocos2dxHelper.getActivity() != null) {
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The file is looked up by a fixed name in CSVUtils.CSV_DIR; the share window
                    // needs an activity, hence the UI-thread hop.
                    File csvFile = new File(CSVUtils.CSV_DIR, "dc4143.csv");
                    if (!csvFile.exists()) {
                        ToastUtils.showToast("dc4143.csv文件不存在");
                    } else {
                        FileShareUtils.showShareWayWindow(Cocos2dxHelper.getActivity(), csvFile.getPath());
                    }
                }
            });
        }
    }

    /**
     * 删除CSV文件
     */
    public static void deleteCsvFile() {
        try {
            File csvFile = new File(CSVUtils.CSV_DIR, "dc4143.csv");
            // The return value of delete is ignored, so the success toast shows even when no file
            // was removed.
            csvFile.delete();
            ToastUtils.showToast("删除成功");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*---------发送Csv文件方法区结束-------*/

    /**
     * 跳转口语秀页面
     */
    public static void goTalkShow(final String jsonInfo, String activityId) {
        Logger.i(TAG, "json=" + jsonInfo);
        Logger.i(TAG, "goTalkShow() json=" + jsonInfo);
        final Activity activity = Cocos2dxHelper.getActivity();
        if (activity != null) {
            // An empty jsonInfo skips TalkShowReport.init and only shows the data-error toast.
            if (!TextUtils.isEmpty(jsonInfo)) {
                TalkShowReport.init(activityId);
                try {
                    JSONObject jsonObject = new JSONObject(jsonInfo);
                    // After two or more entries the pre-study video is shown first, e.g. an enter
                    // count of 2 gives true.
                    boolean needPreStudy = PreviewManager.getInstance().getEnterCount() >= 2;
                    // The response must have success equal to the string "TRUE" and a payload
                    // object; anything else falls through to the data-error toast below.
                    if (TextUtils.equals(jsonObject.optString("success"), "TRUE")) {
                        JSONObject payload = jsonObject.optJSONObject("payload");
                        if(payload != null){
                            String newestVideo = "";
                            boolean canLearn = true;
                            JSONObject engineInfo = payload.optJSONObject("engine_info");
                            if(engineInfo !=null){
                                JSONObject content_info = engineInfo.optJSONObject("content_info");
                                if(content_info != null){
                                    newestVideo = content_info.optString("newest_video");
                                    // can_learn defaults to true when missing, and newest_video
                                    // defaults to "".
                                    canLearn = content_info.optBoolean("can_learn", true);
                                }
                            }
                            Intent intent;
                            // The preview screen is opened when there is a newest video or
                            // pre-study is due; the pre-study URL then replaces newest_video.
                            if (!TextUtils.isEmpty(newestVideo) || needPreStudy) {
                                String previewUrl = newestVideo;
                                if (needPreStudy) {
                                    previewUrl = PreviewManager.getInstance().getPreStudyVideoUrl();
                                }
                                intent = new Intent(activity, TalkShowPreviewActivity.class);
                                intent.putExtra("TalkShowPreStudyVideoUrl", previewUrl);
                                intent.putExtra("TalkShowCanLearn", canLearn);
                            }else{
                                // Only when no preview is shown does can_learn block entry; in the
                                // preview branch it is passed along as TalkShowCanLearn instead.
                                if(!canLearn){
                                    Logger.i(TAG, "canLearn = false ");
                                    ToastUtils.showToast("当前设备不支持学习口语秀，请更换设备再重试");
                                    return;
                                }
                                intent = new Intent(activity, TalkShowMainActivity.class);
                            }
                            // The whole original JSON travels as TalkShowExtraData to whichever
                            // screen is opened.
                            intent.putExtra("TalkShowExtraData", jsonInfo);
                            activity.startActivity(intent);
                            // Returning here skips the error toast, which is reached only on
                            // invalid data or a parse failure.
                            return;
                        }
                    }
                    Logger.d(TAG, "goTalkShow() illegal json = " + jsonInfo);
                }catch (JSONException e){
                    Logger.i(TAG, "goTalkShow() JSONException() ", e);
                }
                ToastUtils.showToast("数据异常，请稍后重试");
            } else {
                Logger.d(TAG, "goTalkShow() json is empty");
                ToastUtils.showToast("数据异常，请稍后重试");
            }
        }
    }

    /**
     * TS->Java log 统一入口
     * @param level 打印级别 0:error, 1:debug, 2:info, 3:warn
     */
    public static void abcLog(int level, final String tag, final String logInfo){
        switch (level){
            case 0:
                Logger.e(tag, logInfo); // ERROR = 0,
                break;
            case 1:
                Logger.d(tag, logInfo); //  DEBUG = 1,
                break;
            case 2:
                Logger.i(tag, logInfo); // INFO = 2,
                break;
            case 3:
                Logger.w(tag, logInfo); // WARN = 3,
                break;
            // Any level outside 0 to 3 is logged at warn.
            default:
                Logger.w(tag, logInfo); // WARN
                break;
        }
    }

    public static boolean isKingCard() {
        h kingCardState = KcSdkManager.getInstance().getKingCardManager().b();
        // A null state object leaves the stored flag untouched, so the previously known value is
        // returned.
        if (kingCardState != null) {
            ABCApplicationLike.sIsKingCard = (kingCardState.a == 1);
        }
        return ABCApplicationLike.sIsKingCard;
    }

    public static void goKingCardWebview() {
        Activity activity = Cocos2dxHelper.getActivity();
        if (activity != null) {
            activity.startActivity(new Intent(activity, KingCardWebviewActivity.class));
        }
    }

    public static void gotoMaking(){
        try {
            Activity context = Cocos2dxHelper.getActivity();
            if (context != null) {
                // Unlike goAppShop, the market link is not tied to any store package, and an
                // exception such as no handler shows a toast instead of returning a result.
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(goToMarket);
            }
        } catch (Exception e) {
            ToastUtils.showToast("您的手机没有安装Android应用市场");
            Logger.i(TAG, "gotoMaking exception = ", e);
        }
    }

    /**
     * Returns the global external storage dir from StoragePaths.
     */
    public static String getCachePath(){
        return StoragePaths.getGlobalExternalDir();
    }

    public static String getCurSceneStack() {
        return sCurSceneStack;
    }

    public static void setCurSceneStack(String stack_scene) {
        sCurSceneStack = stack_scene;
    }

    public static void deleteFiles(String path) {
        Logger.i(TAG, "deleteFiles() path" + path);
        try {
            // path is a JSON array of path strings, e.g. ["a/x.png","b/y.png"]; a non-string
            // element or invalid JSON throws, which is logged and stops the loop, while files
            // already deleted stay deleted.
            JSONArray jsonArray = new JSONArray(path);
            for (int i = 0; i < jsonArray.length(); i++) {
                String curPath = (String) jsonArray.get(i);
                Logger.i(TAG, "deleteFile " + curPath);
                FileUtils.deleteFile(curPath);
            }
        } catch (Exception e) {
            Logger.i(TAG, "deleteFiles exception ", e);
        }
    }

    public static void checkPermissions(String permissions, final String callbackMethod) {
        Activity activity = Cocos2dxHelper.getActivity();
        // The game always gets a callback with "{}"; it is delayed only while the permission
        // dialog is shown.
        if (!(activity instanceof AppActivity)) {
            responseToCocos(callbackMethod, null);
            return;
        }

        // Runtime permissions exist from Android M on, and the device adapter can turn the confirm
        // view off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !ThirdPartyDeviceAdapter.isDisablePermissionConfirmView()) {
            if (((AppActivity) activity).checkNeedShowPermissionDialog()) {
                final AppActivity finalActivity = (AppActivity) activity;
                // Requests a fixed set of three permissions on the UI thread and answers the game
                // once the request has finished.
                activity.runOnUiThread(() -> finalActivity.requestPermissions(
                        () -> {
                            responseToCocos(callbackMethod, null);
                        },
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE}));
            } else {
                responseToCocos(callbackMethod, null);
            }
        } else {
            responseToCocos(callbackMethod, null);
        }
    }

    /**
     *  开启隐私授权接口
     */
    public static void authorized(Transfer transfer) {
        Logger.i(TAG, "authorized");
        // Consent is recorded before the full privacy-gated initialisation runs.
        PrivacyInit.authrized();
        PrivacyInit.privacyAllInit();
    }

    public static void uploadScreenshotToCos(String screenshotFilePath) {
        File screenshotFile = new File(screenshotFilePath);
        if (screenshotFile.exists()) {
            // Uploads as png through CosUploader with the given auth command and business key;
            // results come back through the callback on whatever thread it uses.
            CosUploader.uploadFile("abcmouse.game.getUploadAuth", "siwei_activity_screenshot",
                    screenshotFile, "png", new CosUploader.UploadCallback() {
                        @Override
                        public void onSuccess(final String screenshotUrl, String result) {
                            // 上传成功
                            Logger.i(TAG, "upload screenshot success. json=" + result + " screenshotUrl=" + screenshotUrl);
                            // JS callbacks must run on the GL thread; the returned URL is escaped
                            // for the single-quoted JS argument.
                            Cocos2dxHelper.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Cocos2dxJavascriptJavaBridge.evalString("window && window.ScreenShotUtil && window.ScreenShotUtil.onUploadSuccess('" +
                                                escapeJsString(screenshotUrl) + "');");
                                    } catch (Exception e) {
                                        Logger.i(TAG, "uploadScreenshotToCos onSuccess.", e);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFail(final String error) {
                            // 上传失败
                            Logger.d(TAG, "upload file fail error=" + error);
                            // The error text is escaped the same way before being passed to
                            // onUploadFail.
                            Cocos2dxHelper.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Cocos2dxJavascriptJavaBridge.evalString("window && window.ScreenShotUtil && window.ScreenShotUtil.onUploadFail('" +
                                                escapeJsString(error) + "');");
                                    } catch (Exception e) {
                                        Logger.i(TAG, "uploadScreenshotToCos onFail.", e);
                                    }
                                }
                            });
                        }

                        // Progress is ignored, so the game sees only the final success or failure.
                        @Override
                        public void onProgress(long current, long total) {}
                    });
        } else {
            // A missing file is reported through the same onUploadFail callback, so the game
            // handles it like an upload failure.
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A fixed string with no quotes, so it is inserted without escaping.
                        String error = "screenshot not exist";
                        Cocos2dxJavascriptJavaBridge.evalString("window && window.ScreenShotUtil && window.ScreenShotUtil.onUploadFail('" +
                                error + "');");
                    } catch (Exception e) {
                        Logger.i(TAG, "uploadScreenshotToCos onFail.", e);
                    }
                }
            });
            Logger.d(TAG, "screenshotFile not exists");
        }
    }

    public static void requestPermission(String permissionsArrayStr, final String callbackMethod) {
        Activity activity = Cocos2dxHelper.getActivity();
        // When the current activity is not AppActivity, or the array string is empty, the game
        // gets "{}" at once.
        if (activity instanceof AppActivity && !TextUtils.isEmpty(permissionsArrayStr)) {
            // Below M, install-time permissions apply, so the game gets "{}" at once without any
            // result field.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                responseToCocos(callbackMethod, null);
            } else {
                final Activity finalActivity = activity;
                finalActivity.runOnUiThread(() -> {
                    try {
                        // Parsing runs inside the UI-thread task, so invalid JSON is only printed
                        // and the game never receives a callback.
                        JSONArray jsonArray = new JSONArray(permissionsArrayStr);
                        int resultArrLen = jsonArray.length();
                        String[] result = new String[jsonArray.length()];
                        for (int i = 0; i < resultArrLen; i++) {
                            result[i] = jsonArray.getString(i);
                        }
                        // Runs after the request finishes; the callback carries {"result":true} or
                        // {"result":false} according to hasPermissions on the full array, e.g.
                        // ["android.permission.CAMERA"] granted gives {"result":true}.
                        AppActivity.PermissionEnded permissionEnded = () -> {
                            try {
                                JSONObject retJsonObject = new JSONObject();
                                if (PermissionHelper.hasPermissions(finalActivity, result)) {
                                    retJsonObject.put("result", true);
                                } else {
                                    retJsonObject.put("result", false);
                                }
                                responseToCocos(callbackMethod, retJsonObject);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        };

                        ((AppActivity) finalActivity).requestPermissions(permissionEnded, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        } else {
            responseToCocos(callbackMethod, null);
        }
    }

    public static void getHardwareInfo(Transfer transfer) {
        TransferData data = new TransferData();
        data.put("brand", Build.BRAND);
        data.put("model", Build.MODEL);
        data.put("OsVersion", Build.VERSION.RELEASE);
        // Build.VERSION.SDK is the API level as a string, e.g. "30", while RELEASE is the
        // user-facing version name.
        data.put("SdkVersion", Build.VERSION.SDK);
        transfer.onSuccess(data);
    }

    private static void responseToCocos(final String callbackMethod, final JSONObject jsonObject) {
        // Evaluated on the GL thread; a null JSON object becomes "{}", so the game callback always
        // receives an object.
        Cocos2dxHelper.runOnGLThread(() -> {
            String jsonStr = "{}";
            if (jsonObject != null) {
                jsonStr = jsonObject.toString();
            }

            // The window['name'] && guard keeps a missing callback from throwing; the name is
            // inserted as-is, so it must be a plain identifier.
            Cocos2dxJavascriptJavaBridge.evalString("window && window['" + callbackMethod + "'] && window." + callbackMethod + "("
                + jsonStr +
                ");");
        });
    }

    // 转义后再拼入JS单引号字符串
    private static String escapeJsString(String value) {
        // null goes through as null, and concatenating it into JS produces the text null inside
        // the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added for quotes and newlines are not
        // doubled, e.g. it's becomes it\'s and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    //设置AI护眼
    public static void setEyePro(int index) {
        Logger.i(TAG, "AI护眼tag：" + index);
        // The index is passed to AIEyeProtectorController unchanged.
        AIEyeProtectorController.setEyeProtect(index);
    }

    public static void startOrStopAIEyeProtector(boolean isOpen, String source) {
        Logger.i(TAG, "startOrStopAIEyeProtector() isActivity=" + isOpen + " activityId=" + source);
        // source is passed only when starting; stopping always calls stopDetection(false).
        if (isOpen) {
            AIEyeProtectorController.startDetection(source);
        } else {
            AIEyeProtectorController.stopDetection(false);
        }
    }

    /**
     * 判断AI护眼版本是否支持
     */
    public static boolean isSupportEyePro() {
        // Eye protection is supported from API 22 onward.
        return Build.VERSION.SDK_INT >= 22;
    }

    public static void getHotPath(Transfer transfer) {
        TransferData data = new TransferData();
        // A trailing "/" is added so callers can append file names directly.
        data.put("path", TinyFixConfig.hotPatchDir + "/");
        transfer.onSuccess(data);
    }

    public static void getHotVersion(Transfer transfer) {
        TransferData data = new TransferData();
        data.put("hotVersion", TinyFixConfig.hotPackVersion);
        transfer.onSuccess(data);
    }

    public static void requestPermission(Transfer transfer) {
        try{
            Logger.i(TAG, "requestOriginpermission");
            String permissionsArrayStr = transfer.get("permissions", "");
            JSONArray jsonArray = new JSONArray(permissionsArrayStr);
            // An empty array sends no request and calls neither onSuccess nor onFailure; invalid
            // JSON goes to onFailure with the exception message.
            if(jsonArray != null && jsonArray.length() > 0) {
                String[] permissions = new String[jsonArray.length()];
                for (int i = 0; i < permissions.length; i++) {
                    permissions[i] = jsonArray.getString(i);
                }
                // Unlike the other requestPermission overload, this one goes through
                // PermissionRequest with the application context and does not need an AppActivity.
                PermissionRequest.with(GlobalContext.getContext()).permissions(permissions)
                        .callback(new PermissionCallback() {
                            @Override
                            public void onPermissionsCallBack(int requestCode, String[] grantedPermissions, int[] shouldShowRequestPermissions) {
                                TransferData data = new TransferData();
                                // Each granted permission name becomes a key whose value is the
                                // int at the same index of the second array, so the two arrays
                                // must be the same length.
                                for (int i = 0; i < grantedPermissions.length; i++) {
                                    data.put(grantedPermissions[i], shouldShowRequestPermissions[i]);
                                }
                                transfer.onSuccess(data);
                            }
                        })
                        .request();
            }
        } catch (Exception e) {
            // Any exception while parsing or starting the request is turned into onFailure with
            // its message.
            transfer.onFailure(e.getMessage());
        }
    }

    /*** 错误搜集 start ***/

    public static void sentryReport(String url, int code) {

    }

    public static void sentryError(String name, String message) {

    }
    /*** 错误搜集 end ***/

    /*** CPU、应用内存占用相关方法 start ***/

    /**
     * 获取Cpu占用率
     */
    public static float getAppCpuRate(){
        // Passes through the CPU rate from DeviceUtils.
        return DeviceUtils.getAppCpuRate();
    }

    /**
     * 获取可用内存
     */
    public static float getAvailMemory(){
        // Passes through the available memory from DeviceUtils.
        return DeviceUtils.getAvailMemory();
    }

    /** 获取APP内存占用 **/
    public static float getAppMemory(){
        // Passes through the app's memory use from DeviceUtils.
        return DeviceUtils.getAppMemory();
    }

    /**
     * 获取进程id
     * @return 进程id
     */
    private static int getAppId(){
        // Returns the current process id, not an app or user id.
        return android.os.Process.myPid();
    }
    /*** CPU、应用内存占用相关方法 end ***/
}
