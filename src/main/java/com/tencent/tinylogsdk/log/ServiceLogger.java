/*
 * Runs as a bound service that takes log items from other processes and writes them with this
 * process's loggers. Each bind records the caller's key as a tag. Messages with what 1 arrive on a
 * background HandlerThread, are rebuilt as a LogItem and written to the logger that TinylogSdk
 * returns for each recorded tag.
 */
package com.tencent.tinylogsdk.log;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.tencent.tinylogsdk.TinylogSdk;

import java.util.ArrayList;
import java.util.List;

public class ServiceLogger extends Service {

    private Handler handler;
    private Messenger messenger;
    /**
     * Grows with each bind that carries a non-empty key; no entry is removed in this class.
     */
    private List<String> tags = new ArrayList<>();
    private HandlerThread thread = new HandlerThread("ServiceLogger");

    @Override
    public void onCreate() {
        super.onCreate();
        thread.start();
        // Messages run on the started thread's looper, so writing happens off the main thread.
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // 创建LogItem日志对象
                        try {
                            LogItem logItem = LogItem.fromBundle(msg.getData());
                            // fromBundle gives null when tag or msg is missing, and the message is
                            // then dropped.
                            if (logItem != null) {
                                for (String tag : tags) {
                                    Logger logger = TinylogSdk.getLogger(tag);
                                    if (logger != null) {
                                        logger.write(logItem);
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
        messenger = new Messenger(handler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Without a key the binder is still returned, but no tag is recorded.
        String key = intent.getStringExtra("key");
        if (!TextUtils.isEmpty(key)) {
            tags.add(key);
        }
        return messenger.getBinder();
    }

}
