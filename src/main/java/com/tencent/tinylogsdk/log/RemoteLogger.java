package com.tencent.tinylogsdk.log;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.tencent.tinylogsdk.TinylogSdk;

public class RemoteLogger extends BaseLogger {

    private Messenger messenger;

    /**
     * Uses the default config. The tag names the main process's logger that the service writes
     * to, and this logger's own config entry.
     */
    public RemoteLogger(String tag) {
        this.tag = tag;
        connectService(tag);
    }

    private void connectService(String tag) {
        // Without an app context or a tag nothing is bound, and write drops every item.
        if (TinylogSdk.appContext == null || TextUtils.isEmpty(tag)) {
            return;
        }
        Intent intent = new Intent(TinylogSdk.appContext, ServiceLogger.class);
        intent.putExtra("key", tag);
        // Extras aside, equal intents share one onBind: the tag in the data gives each tag its own.
        intent.setData(Uri.fromParts("tinylog", tag, null));
        TinylogSdk.appContext.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                messenger = new Messenger(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                messenger = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void write(LogItem logItem) {
        // Before the service connects and after it disconnects, items are dropped, not queued.
        // What 1 must match ServiceLogger.
        if (messenger != null) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.setData(logItem.toBundle());
            try {
                messenger.send(msg);
            }
            catch (Exception e) {
                // A failed send is only printed; the item is lost.
                e.printStackTrace();
            }
        }
    }
}
