/*
 * Sends each bundle event to every registered listener on one dedicated background thread instead
 * of the caller's thread. Each on* method captures its arguments in a Runnable and posts it to a
 * Handler bound to that thread's Looper. The caller therefore returns at once, and events run one
 * at a time in the order they were posted. Every event except onStartDownload is logged before
 * delivery. Because the dispatcher itself implements BundleListener, producers can report to it
 * exactly as they would to a single listener.
 */
package com.tencent.ABCBundle.core.listener;

import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.ABCBundle.core.model.AssetBundle;
import com.tencent.ABCBundle.util.FileUtils2;
import com.tencent.ABCBundle.util.Logger;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ListenerDispatcher implements BundleListener {

    /**
     * A CopyOnWriteArraySet, so adding the same listener twice has no effect, and iteration sees
     * a snapshot that changes from other threads do not disturb.
     */
    private Set<BundleListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Bound to the looper of thread in the constructor; every delivery runs through it.
     */
    private Handler handler;
    /**
     * A single named thread with one looper, so listener calls for different events never overlap.
     */
    private HandlerThread thread = new HandlerThread("ABCAssetBundle_Listener");

    /**
     * The thread must be started before getLooper is called. getLooper returns null for a thread
     * that is not alive, and otherwise waits until the looper exists, so the Handler is never
     * built without one.
     */
    public ListenerDispatcher(){
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Affects events delivered after the call. An event already being delivered iterates the
     * earlier snapshot and can miss the new listener.
     */
    public void addListener(BundleListener listener){
        listeners.add(listener);
    }

    /**
     * A listener removed while an event is being delivered can still receive that event, since
     * iteration uses the snapshot taken when delivery began.
     */
    public void removeListener(BundleListener listener){
        listeners.remove(listener);
    }

    @Override
    public void onStartRequest(final String assetBundleId, final String[] dependencies, final int scenes) {
        // The arguments are final so the Runnable can capture them. Listeners are called later on
        // the dispatcher thread, usually after this method has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The try wraps the whole loop, so an exception from one listener ends delivery of
                // this event to the listeners after it and is only logged by its message.
                try {
                    Logger.info("ABCAssetBundle_Listener", "onStartRequest,assetbundleID:" + assetBundleId + ",dependency:" + FileUtils2.joinDependencies(dependencies) + ",type:" + scenes);
                    Iterator<BundleListener> it = listeners.iterator();
                    while (it.hasNext()) {
                        BundleListener listener = it.next();
                        listener.onStartRequest(assetBundleId, dependencies, scenes);
                    }
                } catch (Exception e) {
                    Logger.error("ABCAssetBundle_Listener", e.getMessage());
                }
            }
        });
    }

    @Override
    public void onFinishRequest(final boolean hasAssetBundle, final int scenes, final AssetBundle assetBundle, final AssetBundle[] assetBundles) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null assetBundle is logged as the text null rather than dereferenced;
                    // listeners still receive the null unchanged.
                    if (assetBundle != null) {
                        Logger.info("ABCAssetBundle_Listener", "onFinishRequest,hasAssetbundle:" + hasAssetBundle + ",type:" + scenes + ",assetbundleID:" + assetBundle.assetBundleId);
                    } else {
                        Logger.info("ABCAssetBundle_Listener", "onFinishRequest,hasAssetbundle:" + hasAssetBundle + ",type:" + scenes + ",assetbundleID:null");
                    }
                    Iterator<BundleListener> it = listeners.iterator();
                    while (it.hasNext()) {
                        BundleListener listener = it.next();
                        listener.onFinishRequest(hasAssetBundle, scenes, assetBundle, assetBundles);
                    }
                } catch (Exception e) {
                    Logger.error("ABCAssetBundle_Listener", e.getMessage());
                }
            }
        });
    }

    @Override
    public void onStartDownload(final String assetBundleId, final String[] dependencies, final String version, final int scenes) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unlike the other events, download start is delivered without a log line.
                    for (BundleListener listener : listeners) {
                        listener.onStartDownload(assetBundleId, dependencies, version, scenes);
                    }
                } catch (Exception e) {
                    Logger.error("ABCAssetBundle_Listener", e.getMessage());
                }
            }
        });
    }

    @Override
    public void onDownload(final String assetBundleId, final String[] dependencies, final String version, final int totalSize, final int downloadedSize, final int scenes) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only totalSize is logged; downloadedSize reaches listeners but not the log.
                    Logger.info("ABCAssetBundle_Listener", "onDownload,assetbundleID:" + assetBundleId + ",dependency:" + FileUtils2.joinDependencies(dependencies) + ",version:" + version +",type:"+scenes+",total:"+totalSize);
                    Iterator<BundleListener> it = listeners.iterator();
                    while (it.hasNext()) {
                        BundleListener listener = it.next();
                        listener.onDownload(assetBundleId, dependencies, version, totalSize, downloadedSize, scenes);
                    }
                } catch (Exception e) {
                    Logger.error("ABCAssetBundle_Listener", e.getMessage());
                }
            }
        });

    }

    @Override
    public void onDownloadFailed(final String assetBundleId, final String[] dependencies, final String version, final int errorCode, final String msg, final int scenes) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.info("ABCAssetBundle_Listener", "onDownloadFailed,assetbundleID:" + assetBundleId + ",dependency:" + FileUtils2.joinDependencies(dependencies) + ",version:" + version +",type:"+scenes+",errorCode:"+errorCode+",msg:"+msg);
                    Iterator<BundleListener> it = listeners.iterator();
                    while (it.hasNext()) {
                        BundleListener listener = it.next();
                        listener.onDownloadFailed(assetBundleId, dependencies, version, errorCode, msg, scenes);
                    }
                } catch (Exception e) {
                    Logger.error("ABCAssetBundle_Listener", e.getMessage());
                }
            }
        });

    }

    @Override
    public void onDownloadSuccess(final String assetBundleId, final String[] dependencies, final String version, final int scenes) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.info("ABCAssetBundle_Listener", "onDownloadSuccess,assetbundleID:" + assetBundleId + ",dependency:" + FileUtils2.joinDependencies(dependencies) + ",version:" + version+",type:"+scenes);
                    Iterator<BundleListener> it = listeners.iterator();
                    while (it.hasNext()) {
                        BundleListener listener = it.next();
                        listener.onDownloadSuccess(assetBundleId, dependencies, version, scenes);
                    }
                } catch (Exception e) {
                    Logger.error("ABCAssetBundle_Listener", e.getMessage());
                }
            }
        });

    }

    @Override
    public void onError(final String assetBundleId, final String[] dependencies, final String version, final int errorCode, final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Logged at info level and without errorCode or msg, though both still reach
                    // the listeners.
                    Logger.info("ABCAssetBundle_Listener", "onError,assetbundleID:" + assetBundleId + ",dependency:" + FileUtils2.joinDependencies(dependencies) + ",version:" + version);
                    Iterator<BundleListener> it = listeners.iterator();
                    while (it.hasNext()) {
                        BundleListener listener = it.next();
                        listener.onError(assetBundleId, dependencies, version, errorCode, msg);
                    }
                } catch (Exception e) {
                    Logger.error("ABCAssetBundle_Listener", e.getMessage());
                }
            }
        });

    }
}
