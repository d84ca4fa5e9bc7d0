/*
 * Fans each update event out to every registered listener by re-posting the call onto a dedicated
 * background looper, so the thread that raises the event never runs listener code. One
 * HandlerThread serves all events, so listeners receive them in the order they were raised. The
 * listener list is copy-on-write, so addListener and removeListener may run on any thread while a
 * delivery loop is iterating. Each loop works on the snapshot taken when it started.
 */
package com.tencent.tinyfix.update;

import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.tinyfix.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MulticastUpdateListener implements UpdateListener {

    /**
     * Copy-on-write, so a delivery loop never throws ConcurrentModificationException when
     * listeners change during it.
     */
    private List<UpdateListener> listeners;
    private Handler handler;
    private HandlerThread handlerThread;

    /**
     * The thread must be started before its looper is taken, because getLooper has no looper to
     * return from a thread that is not alive.
     */
    public MulticastUpdateListener() {
        this.listeners = new CopyOnWriteArrayList<>();
        this.handlerThread = new HandlerThread("TinyFixUpdateListener");
        this.handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Duplicates are not filtered. Adding the same listener twice makes it receive each event
     * twice, and removeListener drops only the first occurrence.
     */
    public void addListener(UpdateListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(UpdateListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Parameters are final so the posted Runnable can capture them; they reach each listener
     * unchanged.
     */
    @Override
    public void onDownloadProcess(final int total, final int fileSize) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The try wraps the whole loop. An exception from one listener is logged, and the
                // listeners after it miss this event.
                try {
                    for (UpdateListener listener : listeners) {
                        listener.onDownloadProcess(total, fileSize);
                    }
                } catch (Exception e) {
                    Logger.error("TinyFixUpdateListener", e.getMessage());
                }
            }
        });
    }

    @Override
    public void onDownloadFinished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (UpdateListener listener : listeners) {
                        listener.onDownloadFinished();
                    }
                } catch (Exception e) {
                    Logger.error("TinyFixUpdateListener", e.getMessage());
                }
            }
        });
    }

    @Override
    public void onMergeFinished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (UpdateListener listener : listeners) {
                        listener.onMergeFinished();
                    }
                } catch (Exception e) {
                    Logger.error("TinyFixUpdateListener", e.getMessage());
                }
            }
        });
    }

    @Override
    public void onUpdated() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (UpdateListener listener : listeners) {
                        listener.onUpdated();
                    }
                } catch (Exception e) {
                    Logger.error("TinyFixUpdateListener", e.getMessage());
                }
            }
        });
    }

    @Override
    public void onRetry() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (UpdateListener listener : listeners) {
                        listener.onRetry();
                    }
                } catch (Exception e) {
                    Logger.error("TinyFixUpdateListener", e.getMessage());
                }
            }
        });
    }

    @Override
    public void onRestart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (UpdateListener listener : listeners) {
                        listener.onRestart();
                    }
                } catch (Exception e) {
                    Logger.error("TinyFixUpdateListener", e.getMessage());
                }
            }
        });
    }

    /**
     * Like the other events, the code and text are captured and delivered later on the handler
     * thread, so the caller returns before any listener has seen the error.
     */
    @Override
    public void onError(final int code, final String exception) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (UpdateListener listener : listeners) {
                        listener.onError(code, exception);
                    }
                } catch (Exception e) {
                    Logger.error("TinyFixUpdateListener", e.getMessage());
                }
            }
        });
    }

    /**
     * When this is raised just before onRestart, as ServerImpl.rollback does, the single looper
     * keeps this event first.
     */
    @Override
    public void onRollBack(final String fromVersion, final String toVersion) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (UpdateListener listener : listeners) {
                        listener.onRollBack(fromVersion, toVersion);
                    }
                } catch (Exception e) {
                    Logger.error("TinyFixUpdateListener", e.getMessage());
                }
            }
        });
    }
}
