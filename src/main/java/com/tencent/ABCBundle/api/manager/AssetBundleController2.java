/*
 * Coordinates checking, version resolution and downloading of asset bundles, reporting progress
 * and results to a BundleListener. A request first loads dependency versions through the inner
 * controller's loadBundles, drops blacklisted or already-current ones, then checks the main bundle
 * with loadBundle or loadBundleWithVersion, and finally downloads what remains with
 * loadBundleList. In-flight bundle ids are tracked in a map of BundleTask records whose mode is
 * the download type reported back to listeners. The blacklist, failure and completion paths remove
 * the id from the map, which lets a later call for the same id start again. The map is a plain
 * HashMap with no locking.
 */
package com.tencent.ABCBundle.api.manager;

import android.text.TextUtils;

import com.tencent.ABCBundle.api.BundleTask;
import com.tencent.ABCBundle.core.ServiceApi;
import com.tencent.ABCBundle.core.listener.BundleListener;
import com.tencent.ABCBundle.manager.AssetBundleManager;
import com.tencent.ABCBundle.core.model.AssetBundle;
import com.tencent.ABCBundle.core.model.BundleInfo;
import com.tencent.ABCBundle.core.model.BundleVersion;
import com.tencent.ABCBundle.util.FileUtils2;
import com.tencent.ABCBundle.util.Logger;
import com.tencent.ABCBundle.version.DefaultVersionComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AssetBundleController2 {

  /**
   * Tag of the most recent requestAssetBundle or preDownloadAssetBundle call; reportResult sends
   * this value, so reports use whichever tag was set last, or null before any request.
   */
  private String tag;
  private ServiceApi serviceApi;
  /**
   * Maps a bundle id to its running task: mode is the download type and offset the status, which
   * is always set to 0 here. An id's presence makes preloads and background refreshes for it skip
   * work.
   */
  private Map<String,BundleTask> downloadStatusMap;
  /**
   * Inner controller that performs every version lookup and download this class starts.
   */
  private AssetBundleController requestManager;

  public AssetBundleController2(ServiceApi serviceApi) {
    this.serviceApi = serviceApi;
    downloadStatusMap = new HashMap<>();
    requestManager = new AssetBundleController(serviceApi);
  }

  /**
   * 拉取更新包列表
   */
  public void fetchBundleList(String tag,final ServiceApi.BundleListCallback callback) {
    // Categories are stored in AssetBundleManager before the caller is told, and are stored even
    // when callback is null.
    serviceApi.fetchBundleList(tag,new ServiceApi.BundleListCallback() {
      @Override
      public void onError(int code, String msg) {
        Logger.error("ABCAssetBundle_Controller", "code = " + code + ",msg = " + msg);
        if(callback != null){
          callback.onError(code,msg);
        }
      }

      @Override
      public void onResult(List<BundleInfo> categories) {
        AssetBundleManager.getInstance().setCategories(categories);
        if(callback != null){
          callback.onResult(categories);
        }
      }
    });
  }


  /**
   * 加载接口,调用回调
   *
   * @param assetBundleId 更新包id
   * @param dependencies  依赖包
   * @param listener      回调
   */
  public void requestAssetBundle(String tag,final String assetBundleId,
      final String[] dependencies, final BundleListener listener) {
    this.tag = tag;
    AssetBundle assetBundle = AssetBundleManager.getInstance().getBundle(assetBundleId);
    // The listener is required here: it is called without a null check, and this start notice
    // always uses type 2.
    listener.onStartRequest(assetBundleId, dependencies, 2);
    //有依赖request,没依赖检查本地版本
    if ((dependencies != null && dependencies.length != 0 ) || (assetBundle == null)) {
      //检查更新
      Logger.info("ABCAssetBundle_Controller", "start request " + assetBundleId);
      // With dependencies or no local copy, the result comes only after the network round trip;
      // passing null as the version for a missing bundle makes requestBundleVersions use
      // loadBundle instead of loadBundleWithVersion.
      setDownloadStatus(assetBundleId, 2, 0);
      requestBundle(tag,assetBundleId, assetBundle == null ? null : assetBundle.currentVersion, dependencies,
          listener);
    } else {
      //本地已有包,先回调
      listener.onFinishRequest(true, 2, assetBundle, null);
      // The local copy was already returned, so this check runs as a background refresh in mode 3
      // with a null listener and its outcome is only logged; it is skipped when any request for
      // the id is already tracked.
      if (!downloadStatusMap.containsKey(assetBundleId)) {
        //强制更新无须设置回调
        Logger.info("ABCAssetBundle_Controller",
            "requestAssetBundle update," + assetBundleId + "," + assetBundle.currentVersion);
        setDownloadStatus(assetBundleId, 3, 0);
        requestBundle(tag,assetBundleId, assetBundle.currentVersion, dependencies, null);
      } else {
        Logger.info("ABCAssetBundle_Controller", "requestAssetBundle request,contained," + assetBundleId + "," + assetBundle.currentVersion);
      }
    }
  }

  /**
   * 预加载接口
   *
   * @param assetBundleId 更新包id
   */
  public void preDownloadAssetBundle(String tag,String assetBundleId, final BundleListener listener) {
    this.tag = tag;
    // A tracked id, whether from a normal request or an earlier preload, makes this call return
    // without any listener callback.
    boolean isPreDowning = downloadStatusMap.containsKey(assetBundleId);
    Logger.info("ABCAssetBundle_Controller", "preDownloadAssetBundle," + assetBundleId);
    if (!isPreDowning) {
      AssetBundle assetBundle = AssetBundleManager.getInstance().getBundle(assetBundleId);
      // Only missing bundles are fetched; a local bundle is reported done in mode 1 without
      // checking for a newer version.
      if (assetBundle == null) {
        //不存在则请求预加载
        Logger.info("ABCAssetBundle_Controller", "startPreDownloadAssetBundle," + assetBundleId);
        setDownloadStatus(assetBundleId, 1, 0);
        requestBundle(tag,assetBundleId, null, null, listener);
      } else {
        Logger.info("ABCAssetBundle_Controller", "PreDownloadAssetBundle finish," + assetBundleId);
        if (listener != null) {
          listener.onFinishRequest(true, 1, assetBundle, null);
        }
      }
    }
  }

  /**
   * 发起请求
   *
   * @param assetBundleId 更新包id
   * @param assetBundleVersion 检查更新时更新包版本
   * @param dependencies 更新包依赖
   * @param listener 回调接口
   */
  private void requestBundle(String tag,final String assetBundleId,
      final String assetBundleVersion, final String[] dependencies,
      final BundleListener listener) {
    // Without dependencies the main version check runs at once with no extra dependency versions.
    if (dependencies == null || dependencies.length == 0) {
      requestBundleVersions(tag,assetBundleId, assetBundleVersion, dependencies, null, listener);
    } else {
      AssetBundleManager.getInstance().setDependencies(assetBundleId, dependencies);
      //多依赖分类
      requestManager.loadBundles(tag,dependencies, new AssetBundleCallbacks.ArrayCallback() {
        @Override public void onLoaded(String[] assetBundle) {
          Logger.info("ABCAssetBundle_Controller", "realRequest multiRequest," + FileUtils2.joinDependencies(assetBundle));
        }

        @Override
        public void onComplete(boolean hasVersion, List<BundleVersion> assetBundleVersions) {
          Logger.info("ABCAssetBundle_Controller",
              "onFinishRequest multiRequest ,hasAsstBundle = "
                  + hasVersion
                  + ",assetbundleID = "
                  + assetBundleId);
          // A single blacklisted dependency version aborts the whole request with code 302, before
          // any download or deletion.
          if (assetBundleVersions != null) {
            for (BundleVersion version : assetBundleVersions) {
              if (isVersionBlackListed(version)) {
                //可能收到一个版本黑名单，如果有的话就回调通知失败，因为不会去下载了。
                if (listener != null) {
                  listener.onError(assetBundleId, dependencies, assetBundleVersion, 302,
                      "依赖包在黑名单" + version.assetBundleId + "," + version.version);
                }
                removeDownloadStatus(assetBundleId, "multiRequest onFinished");
                return;
              }
            }
            //已下载更新都给删掉
            for (BundleVersion version : new ArrayList<>(assetBundleVersions)) {
              // Inside this loop the name refers to the dependency's id; after the loop
              // assetBundleId again means the requested main bundle.
              String assetBundleId = version.assetBundleId;
              AssetBundle innerAssetBundle =
                  AssetBundleManager.getInstance().getBundle(assetBundleId);
              // compare returning 1 means the remote version is newer than the local one. A
              // dependency that is missing or outdated invalidates every bundle that depends on
              // it, so those are deleted.
              if (innerAssetBundle == null || new DefaultVersionComparator()
                  .compare(version.version,
                      innerAssetBundle.currentVersion) == 1) {
                Set<String> dependents =
                    AssetBundleManager.getInstance().getDependents(assetBundleId);
                if (dependents != null && dependents.size() > 0) {
                  for (String dependent : dependents) {
                    AssetBundleManager.getInstance().deleteBundle(dependent);
                  }
                }
              } else {
                assetBundleVersions.remove(version);
              }
            }
          }
          //请求主包版本
          AssetBundle assetBundle = AssetBundleManager.getInstance().getBundle(assetBundleId);
          // The main bundle is looked up after the deletions above rather than reused from before
          // them, so if it is gone a version-less load is requested.
          if(assetBundle != null){
            requestBundleVersions(tag,assetBundleId,assetBundle.currentVersion,dependencies,assetBundleVersions,listener);
          }else{
            requestBundleVersions(tag,assetBundleId,null,dependencies,assetBundleVersions,listener);
          }
        }

        @Override
        public void onFailed(String[] error, int code, String msg) {
          Logger.info("ABCAssetBundle_Controller",
              "onFinishRequest multiRequest,code =" + code + ",msg = " + msg);
          // On dependency failure the listener receives the failing ids reported by the inner
          // controller in place of the original dependency list.
          if (listener != null) {
            listener.onError(assetBundleId, error, assetBundleVersion, code, msg);
          }
          removeDownloadStatus(assetBundleId, "multiRequest onerror");
        }
      });
    }
  }

  private void requestBundleVersions(String tag,final String assetBundleId,final String assetBundleVersion,final String[] dependencies,final List<BundleVersion> otherAssetBundleVersions,final BundleListener listener){
    // onItemResult merges the main bundle's new version with the dependency versions still needing
    // download; onSuccess does nothing.
    AssetBundleCallbacks.ResultCallback resultCallback = new AssetBundleCallbacks.ResultCallback() {
      @Override public void onSuccess(String assetBundleId) {

      }

      @Override
      public void onItemResult(boolean hasAssetBundle, BundleVersion newAssetBundleVersion) {
        Logger.info("ABCAssetBundle_Controller", "requestAB onFinished,hasAssetBundle:" + hasAssetBundle+",assetbundleVersion:"+(newAssetBundleVersion == null ? null : newAssetBundleVersion.toJsonString()));
        //有新版本
        List<BundleVersion> assetBundleVersions = new ArrayList<>();
        if(hasAssetBundle){
          //黑名单检查
          if(isVersionBlackListed(newAssetBundleVersion)){
            //该下载包在黑名单
            if (listener != null) {
              // A blacklisted main version ends the request reporting true with a null bundle, and
              // nothing is downloaded.
              listener.onFinishRequest(true,getDownloadType(assetBundleId),null,null);
            }
            removeDownloadStatus(assetBundleId, "RequestAB onFinished,inblacklist");
          } else{
            assetBundleVersions.add(newAssetBundleVersion);
            if(otherAssetBundleVersions != null){
              assetBundleVersions.addAll(otherAssetBundleVersions);
            }
            if(assetBundleVersions.size() > 0){
              //真正下载
              downloadBundles(tag,assetBundleId,assetBundleVersion,dependencies,assetBundleVersions,listener);
            }else{
              //无需加载
              removeDownloadStatus(assetBundleId, "RequestAB onFinished,assetbundle in local");
              if (listener != null) {
                listener.onFinishRequest(false,getDownloadType(assetBundleId),null,null);
              }
            }

          }
        }else{
          //无新版本
          //获取本地包
          AssetBundle assetBundle = AssetBundleManager.getInstance().getBundle(assetBundleId);
          // With no newer main version but a known local version and copy, downloadBundles still
          // runs so outdated dependencies are fetched and the final result is built from local
          // state; otherwise the request ends reporting false.
          if(!TextUtils.isEmpty(assetBundleVersion) && assetBundle != null){
            downloadBundles(tag,assetBundleId,assetBundleVersion,dependencies,otherAssetBundleVersions,listener);
          }else{
            removeDownloadStatus(assetBundleId, "RequestAB onFinished , noAssetbundle");
            if (listener != null) {
              listener.onFinishRequest(false,getDownloadType(assetBundleId),null,null);
            }
          }
        }
      }

      @Override
      public void onFailed(String assetBundleId, String assetBundleVersion, int code,
          String msg) {
        if (listener != null) {
          listener.onError(assetBundleId, dependencies, assetBundleVersion, code, msg);
        }
        Logger.error("ABCAssetBundle_Controller",
            "requestAB onerror,code = " + code + ",msg = " + msg);
        removeDownloadStatus(assetBundleId, "RequestAB onError");
      }
    };
    // An empty or null version means no local copy, so the latest version is requested instead of
    // an update check.
    if(TextUtils.isEmpty(assetBundleVersion)){
      requestManager.loadBundle(tag,assetBundleId,resultCallback);
    }else{
      requestManager.loadBundleWithVersion(tag,assetBundleId,assetBundleVersion,resultCallback);
    }
  }

  private void downloadBundles(String tag,final String assetBundleId, final String assetBundleVersion, final String[] dependencies, final List<BundleVersion> assetBundleVersions,final BundleListener listener){
    // Nothing to download: the result is built straight from what the manager holds.
    if(assetBundleVersions == null || assetBundleVersions.size() == 0){
      //无需下载
      finishRequest(assetBundleId,dependencies,listener);
      return;
    }
    Logger.info("ABCAssetBundle_Controller", "realDownload," + assetBundleId);
    //本地已有的版本不再下载
    List<BundleVersion> localVersions = new ArrayList<>();
    // Keeps only versions the manager does not already hold at that exact version.
    for(BundleVersion version : assetBundleVersions){
      if(AssetBundleManager.getInstance().getBundle(version.assetBundleId) != null
          && AssetBundleManager.getInstance().getBundle(version.assetBundleId).hasVersion(version.version)){
        localVersions.add(version);
      }
    }
    // removeAll takes out the same objects collected above. Example: [A 2.0, B 1.0] where local B
    // has 1.0 leaves [A 2.0].
    assetBundleVersions.removeAll(localVersions);
    // onStartDownload is skipped when every version is already local, yet loadBundleList is still
    // called with the empty list.
    if (listener != null && !assetBundleVersions.isEmpty()) {
      listener.onStartDownload(assetBundleId, dependencies, assetBundleVersion, getDownloadType(assetBundleId));
    }
    requestManager.loadBundleList(tag,assetBundleVersions, new AssetBundleCallbacks.ListProgressCallback() {
      @Override
      public void onProgress(List<BundleVersion> assetBundleVersions, int index,
          int totalSize) {
        Logger.info("ABCAssetBundle_Controller", "realDownload downloading," + assetBundleId);
        if (listener != null) {
          listener.onDownload(assetBundleId, dependencies, assetBundleVersion,
              index, totalSize,getDownloadType(assetBundleId));
        }
      }

      @Override
      public void onFailed(List<BundleVersion> assetBundles, int code, String msg) {
        Logger.info("ABCAssetBundle_Controller",
            "downloadSuccess,multiDownload " + assetBundleId + " code = " + code + ",msg = " + msg);
        if (listener != null) {
          listener.onDownloadFailed(assetBundleId, dependencies, assetBundleVersion, code,
              msg,getDownloadType(assetBundleId));
          // A failed download sends both onDownloadFailed and onError, and finishRequest
          // afterwards still reports whatever bundles are local.
          listener.onError(assetBundleId,dependencies,assetBundleVersion,code,msg);
        }
        finishRequest(assetBundleId,dependencies,listener);
      }

      @Override
      public void onLoaded(List<BundleVersion> assetBundles) {
        Logger.info("ABCAssetBundle_Controller", "downloadSuccess,multiDownload " + assetBundleId);
        if (listener != null) {
          listener.onDownloadSuccess(assetBundleId, dependencies,
              assetBundleVersion,getDownloadType(assetBundleId));
        }
        finishRequest(assetBundleId,dependencies,listener);
      }
    });
  }

  private boolean isVersionBlackListed(BundleVersion assetBundleVersion){
    // A null version counts as not blacklisted.
    if(null == assetBundleVersion) return false;
    return AssetBundleManager.getInstance().isBlackListed(assetBundleVersion.assetBundleId,assetBundleVersion
        .version);
  }
  private void finishRequest(String assetBundleId,String[] dependencies,BundleListener listener){
    // The entry is removed after the listener ran, so getDownloadType below returns this
    // request's type.
    if (listener != null) {
        // Success needs the main bundle and every dependency present. The array holds each
        // dependency's current-version bundle in dependency order. Example: dependencies {"a","b"}
        // with b missing stops at index 1 and reports false with the main bundle and a null array.
        AssetBundle bundle =
            AssetBundleManager.getInstance().getBundle(assetBundleId);
      if(bundle != null){
          if(dependencies != null && dependencies.length != 0 ){
            //获取依赖包完成情况
            boolean isFinished = true;
            AssetBundle[] dependBundles = new AssetBundle[dependencies.length];
            for(int i = 0; i < dependencies.length; i++){
              AssetBundle dependBundle =
                  AssetBundleManager.getInstance().getBundle(dependencies[i]);
              if(dependBundle == null){
                Logger.error("ABCAssetBundle_Controller","获取依赖包为空");
                isFinished = false;
                break;
              }
              dependBundles[i] = dependBundle.getCurrentVersionBundle();
            }
            if(isFinished){
              listener.onFinishRequest(true,getDownloadType(assetBundleId),bundle,dependBundles);
            }
            else{
              listener.onFinishRequest(false,getDownloadType(assetBundleId),bundle,null);
            }
          }else{
            listener.onFinishRequest(true, getDownloadType(assetBundleId), bundle, null);
          }
        }
        else{
          listener.onFinishRequest(false, getDownloadType(assetBundleId), null, null);
        }
    }
    // Runs even with a null listener, which is how background refresh entries in mode 3 are
    // cleared.
    removeDownloadStatus(assetBundleId, "download finish");
  }

  /**
   * 更新包加载结果回调（记录失败包）
   *
   * @param assetBundleId 更新包id
   * @param result 加载结果
   */
  public void recordLoadResult(String assetBundleId, String assetBundleVersion, String[] dependencies, boolean result) {
    Logger.info("ABCAssetBundle_Controller", "loadAssetBundleResult,recordfailed,"
        + "result:"+result
        + assetBundleId);
    // Only failures are passed to the manager, keyed by id and version; successful loads are just
    // logged.
    if (!result) {
      AssetBundleManager.getInstance().recordFailed(assetBundleId,assetBundleVersion);
    }
  }

  /**
   * 接口：更新包是否已经在本地了
   *
   * @param assetbundleId 更新包id
   * @return 是否存在
   */
  public boolean isDownloaded(String assetbundleId) {
    // Tests the manager's categories map for the id, which fetchBundleList fills; it does not look
    // at downloaded bundles.
    return AssetBundleManager.getInstance().getCategories().containsKey(assetbundleId);
  }

  /**
   * 接口：上报更新包加载情况
   *
   * @param assetbundleId 更新包id
   * @param loadTime 加载耗时
   * @param reason 加载失败原因
   */
  public void reportResult(String assetbundleId, String assetbundleVersion, boolean result, int loadTime, String reason) {
    // Uses the tag field, so the report carries the tag of the last request or preload rather than
    // one tied to this bundle.
    serviceApi.reportEvent(tag,assetbundleId,assetbundleVersion,result,loadTime,reason);
  }


  private void removeDownloadStatus(String assetBundleId,String tag){
    Logger.info("ABCAssetBundle_Controller", "remove downloadStatus:" + assetBundleId + ",tag = " + tag);
    // The second parameter is only a log label and shadows the tag field; empty or null ids leave
    // the map untouched.
    if(!TextUtils.isEmpty(assetBundleId)){
      downloadStatusMap.remove(assetBundleId);
    }
  }

  //downloadType: 1 预加载, 2 一般加载, 3 强制刷新
  private void setDownloadStatus(String assetBundleId, int downloadType,int downloadStatus){
    // An existing task is reused, so a later call overwrites its mode. Example: a preload in mode
    // 1 followed by a normal request with dependencies switches the task to 2, and the preload's
    // later callbacks report 2.
    BundleTask task = null;
    if(downloadStatusMap.containsKey(assetBundleId)){
      task = downloadStatusMap.get(assetBundleId);
    }else{
      task = new BundleTask(assetBundleId);
    }
    task.mode = downloadType;
    task.offset = downloadStatus;
    Logger.info("ABCAssetBundle_Controller", "setstatus,assetbundleid=" + assetBundleId + ",downloadType=" + downloadType + ",downloadstatus = " + downloadStatus);
    downloadStatusMap.put(assetBundleId,task);
  }
  private int getDownloadType(String assetBundleId){
    // Untracked ids, including ids already removed, report 2, the normal-load type.
    return downloadStatusMap.containsKey(assetBundleId) ? downloadStatusMap.get(assetBundleId).mode : 2;
  }
}
