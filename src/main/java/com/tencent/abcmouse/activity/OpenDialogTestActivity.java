/*
 * Test screen with two buttons: one opens a file-picker dialog rooted at the app's data directory
 * and hands the result to a share window, the other posts a notification whose tap fires a deep
 * link. The file button goes through the Activity managed-dialog path, showDialog then
 * onCreateDialog, keyed by dialogId. Each post takes the next value of notificationId. On Android
 * 8.0 and later, the channel the builder names is created just before posting.
 */
package com.tencent.abcmouse.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.util.FileShareUtils;
import com.tencent.abcmouse.widget.OpenFileDialog;
import com.tencent.abcmouse.widget.bundle.CallbackBundle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class OpenDialogTestActivity extends Activity {
    private static final String className = OpenDialogTestActivity.class.getCanonicalName();

    /**
     * Static and never reassigned, so showDialog and onCreateDialog always agree on id 0. The
     * framework builds the managed dialog once and reuses it on later clicks.
     */
    private static int dialogId = 0;
    // 为每个通知生成不同的id,所有id不相同的通知都是独立的通知。
    private int notificationId = 1;
    private static final String NOTIFY_CHANNEL_ID = "abcmouse_expiry";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_openfile);

        findViewById(R.id.button_openfile).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OpenDialogTestActivity.this.showDialog(dialogId);
            }

        });

        findViewById(R.id.button_notify).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showNotification(v);
            }
        });
    }

    private void showNotification(View view) {

        // Returns without posting when the icon resource cannot be resolved.
        Drawable drawable = ContextCompat.getDrawable(this, R.mipmap.icon_main);
        if (drawable == null) {
            return ;
        }

        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();

        NotificationCompat.Builder builder =new NotificationCompat.Builder(this, NOTIFY_CHANNEL_ID);
        builder.setSmallIcon(R.mipmap.icon_main);
        builder.setLargeIcon(bitmap);

        builder.setContentTitle("您的ABCmouse即将到期");

        builder.setContentText("点击查看详情");

        builder.setAutoCancel(true);

        builder.setContentInfo("Info");
        builder.setNumber(1);
        builder.setTicker("您的ABCmouse即将到期，点击查看详情");
        builder.setColor(2);
        builder.setOngoing(true);

        // Builder priority and vibration apply on releases before Android 8.0. From then on, the
        // channel's importance decides how the notification behaves.
        builder.setPriority(1);
        builder.setVibrate(new long[] { 0, 1000, 1000, 1000 });

        // 点击通知后通过deep link打开购买页
        Intent notificationIntent = new Intent("android.intent.action.VIEW");
        notificationIntent.setData(Uri.parse("abcmouse://goscene?scene=purchase/purchase"));
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);

        NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel must exist before notify on Android 8.0 and later. Creating it again with the
        // same id keeps the channel's existing settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFY_CHANNEL_ID, "ABCmouse",
                    NotificationManager.IMPORTANCE_HIGH));
        }

        // Post-increment: the first tap posts id 1 and the next posts id 2. The counter belongs to
        // the instance, so after the activity is recreated it restarts at 1, and a new post
        // replaces any shown notification with that id.
        manager.notify(this.notificationId++, builder.build());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Kept in a final local because inside the anonymous CallbackBundle, this refers to the
        // callback, not the activity.
        final Activity activity = this;
        if (id == dialogId) {
            // Pairs five keys (the root marker, "..", ".", "log" and the empty string) with
            // drawable ids handed to OpenFileDialog.
            Map<String, Integer> extensionToDialog = new HashMap<String, Integer>();
            extensionToDialog.put(OpenFileDialog.sRoot, R.drawable.filedialog_root);
            extensionToDialog.put("..", R.drawable.filedialog_parent);
            extensionToDialog.put(".", R.drawable.filedialog_folder);
            extensionToDialog.put("log", R.drawable.filedialog_log);
            extensionToDialog.put("", R.drawable.filedialog_file);
            // The callback reads the "path" entry of the returned bundle. The start directory ends
            // with a separator, and the filter is passed as one semicolon-separated string.
            dialog = OpenFileDialog.createDialog(id, this, "发送log", new CallbackBundle() {
                @Override
                public void callback(Bundle bundle) {
                    FileShareUtils.showShareWayWindow(activity, bundle.getString("path"));
                }
            },
            StoragePaths.getDataDir()+File.separator, ".app.log;.wns.log", extensionToDialog);
        }
        // Any other id yields null.
        return dialog;
    }

}
