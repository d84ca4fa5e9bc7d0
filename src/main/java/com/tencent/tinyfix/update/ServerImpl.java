/*
 * Runs the hot update client: it asks the server for a newer package, downloads and verifies it,
 * merges it into the asset directories, rolls back on reported errors, and reports outcomes to the
 * server. Each public request method only posts a message to a private HandlerThread.
 * handleMessage dispatches that message to queryUpdate, doUpdate, rollback or silentUpdate, so
 * these run one at a time on that thread. Progress and results go out through the UpdateListener
 * given to the constructor. Persistent state lives in HotUpdatePrefs: the pack being downloaded,
 * the downloaded bytes, rollback marks and black-listed versions.
 */
package com.tencent.tinyfix.update;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.tinyfix.TinyFix;
import com.tencent.tinyfix.TinyFixConfig;
import com.tencent.tinyfix.storage.HotUpdatePrefs;
import com.tencent.tinyfix.storage.HotVersionManager;
import com.tencent.tinyfix.util.FileUtil2;
import com.tencent.tinyfix.util.Logger;
import com.tencent.tinyfix.util.OkHttpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

import org.json.JSONObject;

public class ServerImpl implements UpdateServer {

    /**
     * queryUpdate, doUpdate, rollback and silentUpdate set their own value while working, and
     * resetStatus returns it to normal.
     */
    public enum Status{
        normal,
        checking,
        updating,
        rollbacking,
        silenceUpdating
    }


    private Status status;
    private VersionComparator comparator;
    private UpdateListener listener;
    private Handler handler;
    /**
     * Single worker thread for all four tasks; it is started in the constructor before its looper
     * is used.
     */
    private HandlerThread handlerThread = new HandlerThread("ServerImpl");

    public ServerImpl(UpdateListener listener) {
        handlerThread.start();
        this.listener = listener;
        this.status = Status.normal;
        this.comparator = new SimpleVersionComparator();
        // Message codes: 0 is check (callback in obj, secretKey in the bundle), 1 is update (pack
        // in obj), 2 is rollback (boxed int type in obj, exception text in the bundle), 3 is
        // silent update. Each public request method builds exactly the matching shape.
        this.handler = new Handler(handlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:{
                        CheckCallback callback = (CheckCallback) msg.obj;
                        Bundle data = msg.getData();
                        String secretKey = data.getString("secretKey");
                        queryUpdate(secretKey, callback);
                    }break;
                    case 1:{
                        HotUpdatePack pack = (HotUpdatePack) msg.obj;
                        doUpdate(pack);
                    }break;
                    case 2:{
                        // reportError stored an int here, so obj is an Integer that unboxes.
                        int type = (int) msg.obj;
                        Bundle data = msg.getData();
                        String exception = data.getString("exception");
                        rollback(type, exception);
                    }break;
                    case 3:{
                        silentUpdate();
                    }break;
                }
            }
        };
    }

    private void resetStatus() {
        this.status = Status.normal;
    }

    @Override
    public void checkUpdate(final String secretKey, final CheckCallback callback) {

        // A queued check that has not started yet is dropped, so only the latest secretKey and
        // callback are used. A check that is already running is not affected.
        if (handler.hasMessages(0)){
            handler.removeMessages(0);
        }

        Bundle bundle = new Bundle();
        bundle.putString("secretKey", secretKey);
        Message message = handler.obtainMessage(0, callback);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    private void queryUpdate(String secretKey, final CheckCallback callback) {

        // Once a serious exception is recorded, and unless HotUpdatePrefs reports a hot update, no
        // server request is made and the callback hears that nothing was found.
        if (HotUpdatePrefs.isSeriousException() && !HotUpdatePrefs.isHotUpdate()){
            if (callback != null){
                callback.onResult(false, null);
            }
            return;
        }

        this.status = Status.checking;
        final String url = "https://update.example/gateway/cocos/check_diff";
        Map<String, String> params = new HashMap<>();
        params.put("appId", TinyFixConfig.appId);
        params.put("appVersion", TinyFixConfig.appVersion);
        params.put("cocosVersion", TinyFixConfig.cocosVersion);
        params.put("platForm", TinyFixConfig.platform);
        params.put("platFormVersion", TinyFixConfig.platformVersion);
        params.put("userId", TinyFixConfig.userId);
        params.put("sdkVersion", TinyFixConfig.tinyFixVersion);
        params.put("localHotVersion", TinyFixConfig.hotPackVersion);

        // The secret key travels as a cookie, not as a query parameter.
        List<Cookie> cookies = new ArrayList<>();
        Cookie cookie = new Cookie.Builder().name("secretKey").value(secretKey).domain("update.example.").build();
        cookies.add(cookie);

        OkHttpUtil.getAsync(url, params, cookies, new OkHttpUtil.DownloadListener() {

            @Override
            public void onProgress(int total, int fileSize) {
            }

            @Override
            public void onSuccess(String response) {

                if (callback != null) {
                    try {
                        Logger.info("ServerImpl", response);
                        JSONObject jsonObject = new JSONObject(response);
                        String body = jsonObject.getString("body");
                        if (!TextUtils.isEmpty(body)){
                            JSONObject bodyJson = new JSONObject(body);
                            boolean found = bodyJson.getBoolean("existNewVersion");
                            if (found){
                                HotUpdatePack pack = HotUpdatePack.fromJson(bodyJson.getString("resource"));
                                // Java binds && before ||. The pack is refused when a rollback is
                                // marked and the pack targets the version rolled back from, or
                                // when its target is black-listed, for example after three md5
                                // failures in downloadPack.
                                if (HotUpdatePrefs.isRollBack() && TextUtils.equals(HotUpdatePrefs.getRollBackFrom(), pack.getToVersion())
                                        || HotUpdatePrefs.getBlackVersions().contains(pack.getToVersion())){
                                    callback.onResult(false, null);
                                }else {
                                    callback.onResult(true, pack);
                                }
                            }else {
                                callback.onResult(false, null);
                            }
                        }else {
                            callback.onResult(false, null);
                        }
                    } catch (Exception e) {
                        callback.onError(2, e.getMessage());
                    }
                }

                // Runs whether or not a callback was given, so the status leaves checking once any
                // response arrives.
                resetStatus();
            }

            @Override
            public void onError(int code, String response) {
                if (callback != null){
                    callback.onError(code, response);
                }

                resetStatus();
            }
        });
    }

    @Override
    public void requestUpdate(HotUpdatePack pack) {

        // A pending update that has not started yet is replaced by this pack.
        if (handler.hasMessages(1)){
            handler.removeMessages(1);
        }

        Message message = handler.obtainMessage(1, pack);
        handler.sendMessage(message);
    }

    private void doUpdate(HotUpdatePack pack) {

        // Same refusal rule as in queryUpdate. It returns before status is changed.
        if (HotUpdatePrefs.isRollBack() && TextUtils.equals(HotUpdatePrefs.getRollBackFrom(), pack.getToVersion())
                || HotUpdatePrefs.getBlackVersions().contains(pack.getToVersion())){
            return;
        }

        this.status = Status.updating;

        try {

            // A stored updating pack equal to this one in every field means an earlier download
            // stopped, so the download resumes from the stored byte count. A different stored pack
            // has its record and temp files cleared, and the download restarts from zero.
            HotUpdatePack updatingPack = HotUpdatePrefs.getUpdatingPack();
            if (updatingPack == null){
                downloadPack(pack, 0);
            }else {
                if (updatingPack.isSameAs(pack)){
                    downloadPack(pack, HotUpdatePrefs.getDownloaded());
                }else {
                    HotUpdatePrefs.clearUpdating();
                    FileUtil2.clearChildren(HotVersionManager.getTempDir());
                    downloadPack(pack, 0);
                }
            }

        } catch (Exception e){
            // Exceptions from downloadPack are logged with the config description and reported to
            // the listener with code -1.
            Logger.error("ServerImpl", FileUtil2.stackTraceToString(e));
            Logger.error("ServerImpl", TinyFixConfig.describe());
            listener.onError(-1, e.getMessage());
        }

        resetStatus();

    }

    private void downloadPack(final HotUpdatePack pack, final int downloadedSize) throws Exception{
        // The versions must compare as -1: both must parse as integers and fromVersion must be
        // lower. For example, 3 to 5 passes. 5 to 5 gives 0 and a non-numeric version gives 2, and
        // both are reported as error 8.
        if (pack == null || comparator.compare(pack.getFromVersion(), pack.getToVersion()) != -1){
            listener.onError(8, "pack error");
            return;
        }

        final String current = HotVersionManager.getInstance().getCurrentHotVersion();
        // The pack applies only when the current hot version is "0" or equals the pack's
        // fromVersion; any other case ends in error 8 below.
        if (TextUtils.equals(current, "0") || TextUtils.equals(current, pack.getFromVersion())){
            // Saved before downloading, so doUpdate's isSameAs check can recognise an interrupted
            // run and resume it.
            HotUpdatePrefs.saveUpdatingPack(pack);
            File packFile = new File(TinyFixConfig.tempDir + "/" + FileUtil2.toSafeName(pack.getToVersion()) + ".zip");

            // One-element array, so the anonymous listener can set the flag that ends the retry
            // loop.
            final boolean[] finish = new boolean[]{false};

            // Up to three attempts, each starting from the same downloadedSize. Only the first
            // attempt reports progress, and failures reach the listener only on the third.
            for (int i = 0; i < 3; i++){
                final int attempt = i + 1;

                //重试的时候通知用户，但是不回调任何失败结果
                if (i > 0){
                    listener.onRetry();
                }

                OkHttpUtil.downloadFile(pack.getUrl(), packFile, pack.getSize(), downloadedSize, new OkHttpUtil.DownloadListener() {
                    @Override
                    public void onProgress(int total, int fileSize) {
                        // Stores the resume point as the start offset plus this attempt's count;
                        // for example, resuming at 4000 with 1000 more stores 5000.
                        HotUpdatePrefs.setDownloaded(downloadedSize + fileSize);

                        //只回调首次下载进度
                        if (attempt == 1){
                            listener.onDownloadProcess(total, fileSize);
                        }
                    }

                    @Override
                    public void onSuccess(String response) {

                        listener.onDownloadFinished();

                        // Checks the whole zip against the pack's md5; onDownloadFinished has
                        // already been sent by this point.
                        boolean valid = FileUtil2.verifyMd5(packFile, pack.getMd5());
                        if (!valid){
                            //只回调最后一次即可
                            if (attempt == 3){
                                // Black-listing the target makes queryUpdate and doUpdate refuse
                                // this version from then on.
                                HotUpdatePrefs.addBlackVersion(pack.getToVersion());
                                listener.onError(4, "md5");
                            }
                            Logger.error("ServerImpl", "md5 error");
                        }else {

                            // A silence pack is not merged now. Its version is saved, and
                            // silentUpdate later merges the zip that HotVersionManager.getZipFile
                            // finds.
                            if (pack.getType() == HotUpdatePack.silence){
                                HotUpdatePrefs.setSilenceUpdateExist(true);
                                HotUpdatePrefs.setSilenceUpdateVersion(pack.getToVersion());
                                TinyFix.SearchPathHelper.unShitfSearchPath(TinyFixConfig.hotPatchDir);
                            }else {

                                String currentVersion = HotVersionManager.getInstance().getCurrentHotVersion();
                                try {

                                    mergePack(currentVersion, pack.getToVersion(), packFile);

                                } catch (Exception e) {
                                    // Returning here leaves finish false and keeps the updating
                                    // record, so this attempt does not count as done.
                                    if (attempt == 3){
                                        listener.onError(6, e.getMessage());
                                        reportResult(currentVersion, pack.getToVersion(), 2, FileUtil2.buildResultJson(false, e));
                                    }
                                    Logger.error("ServerImpl", FileUtil2.stackTraceToString(e));
                                    return;
                                }

                            }
                            // Success clears the updating record, so the next doUpdate starts
                            // fresh, and sets the flag that ends the loop.
                            HotUpdatePrefs.clearUpdating();
                            finish[0] = true;
                        }
                    }

                    @Override
                    public void onError(int code, String response) {
                        if (attempt == 3){
                            listener.onError(code, response);
                        }
                    }
                });

                if (finish[0]){
                    break;
                }
            }

            //最终依然没有更新成功，清理垃圾
            if (!finish[0]){
                HotUpdatePrefs.clearUpdating();
                FileUtil2.clearChildren(HotVersionManager.getTempDir());
            }

        }else {
            listener.onError(8, "pack error");
        }
    }

    /**
     * Does nothing when the zip is missing. Otherwise it unzips the pack beside itself into a
     * folder named by the safe target version. Unless the current version is "0", it copies the
     * asset directory into the current version's hot directory, then runs the two copyFiles passes
     * between the remote and unzip directories. Listeners then see onMergeFinished, onUpdated and
     * onRestart in that order, and a type 2 success report is sent.
     */
    private void mergePack(final String current, final String toVersion, File packFile) throws Exception{
        if (packFile.exists()) {
            final String unzipFileName = packFile.getAbsoluteFile().getParent() + "/" + FileUtil2.toSafeName(toVersion);
            File unzipFile = new File(unzipFileName);
            FileUtil2.unzip(unzipFile, packFile);

            File remoteDir = HotVersionManager.getRemoteAssetDir();
            File unzipDir = HotVersionManager.getUnzipDir(toVersion);

            if (!TextUtils.equals(current, "0")){
                FileUtil2.copyDirectory(remoteDir, HotVersionManager.getHotDir(current));
            }

            FileUtil2.copyFiles(remoteDir, unzipDir, 1);
            FileUtil2.copyFiles(unzipDir, remoteDir, 2);

            listener.onMergeFinished();
            FileUtil2.clearChildren(HotVersionManager.getTempDir());

            HotVersionManager.getInstance().addHotVersion(toVersion);

            listener.onUpdated();

            HotUpdatePrefs.markUpdated();

            listener.onRestart();

            reportResult(current, toVersion, 2, FileUtil2.buildResultJson(true, "热更新成功"));
        }
    }

    @Override
    public void reportError(int type, String exception) {

        // Only the newest pending rollback request is kept.
        if (handler.hasMessages(2)){
            handler.removeMessages(2);
        }

        Message message = handler.obtainMessage(2, type);
        Bundle data = new Bundle();
        data.putString("exception", exception);
        message.setData(data);
        handler.sendMessage(message);
    }

    private void rollback(int type, String exception) {

        this.status = Status.rollbacking;

        // Only types -1, 1, 2 and 3 go on; 0, or anything outside -1 to 3, returns with no
        // rollback.
        if (type < -1 || type > 3 || type == 0){
            return;
        }

        try {

            String fromVersion = HotVersionManager.getInstance().getCurrentHotVersion();
            // A current version of "0" ends here without a rollback or a report.
            if (TextUtils.equals(fromVersion, "0")){
                return;
            }

            String toVersion = HotVersionManager.getInstance().rollBackVersions(type);
            // The rollback mark lets queryUpdate and doUpdate refuse a pack whose target is the
            // version just left.
            HotUpdatePrefs.markRollBack(fromVersion, toVersion);
            TinyFixConfig.loadHotVersion();
            listener.onRollBack(fromVersion, toVersion);
            listener.onRestart();

            // Type 3 marks a rollback report; update results use type 2.
            reportResult(fromVersion, toVersion, 3, FileUtil2.buildExceptionJson(exception));

        } catch (Exception e) {
            listener.onError(0, e.getMessage());
            Logger.error("ServerImpl", e.getMessage());
        }

        resetStatus();

    }

    @Override
    public void requestSilentUpdate() {
        // Drops a silent update request that is still waiting in the queue.
        if (handler.hasMessages(3)){
            handler.removeMessages(3);
        }
        handler.sendEmptyMessage(3);
    }

    private void silentUpdate() {

        // Acts only after downloadPack has stored a silence pack. The saved target version goes
        // through toSafeName before its zip is looked up.
        if (HotUpdatePrefs.isSilenceUpdateExist()){
            String fromVersion = HotVersionManager.getInstance().getCurrentHotVersion();
            String toVersion = HotUpdatePrefs.getSilenceUpdateVersion();
            toVersion = FileUtil2.toSafeName(toVersion);

            try {
                status = Status.silenceUpdating;

                File packFile = HotVersionManager.getZipFile(toVersion);
                if (!packFile.exists()){
                    return;
                }
                mergePack(fromVersion, toVersion, packFile);

            } catch (Exception e) {
                listener.onError(1, e.getMessage());

                reportResult(fromVersion, toVersion, 2, FileUtil2.buildResultJson(false, e));
                Logger.error("ServerImpl", FileUtil2.stackTraceToString(e));
            }

            // The flag is cleared after any merge attempt, successful or not, so a failed silent
            // merge is not retried on the next request.
            HotUpdatePrefs.setSilenceUpdateExist(false);
        }

        resetStatus();
    }

    /**
     * Fills every field except the versions, type and message from TinyFixConfig.
     */
    public void reportResult(String fromVersion, String toVersion, int type, String resultMsg) {
        reportDiff(TinyFixConfig.appId, TinyFixConfig.appVersion, fromVersion,
                toVersion, TinyFixConfig.cocosVersion, TinyFixConfig.device,
                TinyFixConfig.platform, TinyFixConfig.platformVersion,
                TinyFixConfig.userId, TinyFixConfig.tinyFixVersion, type, resultMsg);
    }

    public void reportDiff(String appId,
                           String appVersion,
                           String fromVersion,
                           String toVersion,
                           String cocosVersion,
                           String device,
                           String platform,
                           String platformVersion,
                           String userId,
                           String sdkVersion,
                           int type,
                           String resultMsg) {
        String url = "https://update.example/gateway/cocos/diff_report";

        Map<String, String> params = new HashMap<>();
        params.put("appVersion", appVersion);
        params.put("appId", appId);
        params.put("fromVersion", fromVersion);
        params.put("toVersion", toVersion);
        params.put("device", device);
        params.put("cocosVersion", cocosVersion);
        params.put("platForm", platform);
        params.put("platFormVersion", platformVersion);
        params.put("userId", userId);
        params.put("sdkVersion", sdkVersion);
        params.put("type", String.valueOf(type));
        params.put("params", resultMsg);

        OkHttpUtil.getAsync(url, params, null);
    }



}
