/*
 * Binds to an external voice service app, registers the audio listener and the callback with it
 * once connected, and shares the service handle through ThirdPartyDeviceAdapter. Both listeners
 * post to a Handler on the main looper whose callback is this object, so handleMessage and
 * handleCallback run on the main thread whatever binder thread delivered the event. Codes 1 to 3
 * and 1000 come from the audio listener and 1001 from the callback; only the exit callback acts,
 * by finishing the held activity. bind must come before unbind, which calls unbindService
 * unconditionally.
 */
package com.tencent.abcmouse.dingdang;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.ktcp.aiagent.device.aidl.IDeviceAudioEventAidl;
import com.ktcp.aiagent.device.aidl.IDeviceCallbackAidl;
import com.ktcp.aiagent.device.aidl.IDeviceVoiceServiceAidl;
import com.tencent.abcmouse.util.ThirdPartyDeviceAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DingDangWrapper implements Handler.Callback {

    /**
     * One wrapper per process, holding the Activity it was first created with.
     */
    private static volatile DingDangWrapper instance = null;
    private Activity activity;
    private IDeviceAudioEventAidl audioListener = null;
    private IDeviceCallbackAidl eventCallback = null;
    private Handler handler = null;

    private DingDangWrapper(Activity activity) {
        this.activity = activity;
        handler = new Handler(Looper.getMainLooper(), this);
        audioListener = new AudioEventListener(handler);
        eventCallback = new DingDangCallback(handler);
    }

    /**
     * The activity argument only matters on the first call; later callers get the wrapper tied to
     * the first activity.
     */
    public static DingDangWrapper getInstance(Activity activity) {
        if (instance == null) {
            instance = new DingDangWrapper(activity);
        }
        return instance;
    }

    /**
     * 初始化叮当星球
     */
    public void bind() {
        Intent intent = new Intent("com.tencent.dingdang.screenspeaker.BINDER_POOL_SERVICE");
        // Setting the package makes the intent explicit, which recent Android versions require for
        // bindService.
        intent.setPackage("com.tencent.dingdang.screenspeaker");
        // BIND_AUTO_CREATE starts the service if needed; the result arrives later through
        // connection.
        activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 反初始化叮当星球
     */
    public void unbind() {
        // Null if the service never connected or has disconnected, in which case only the unbind
        // runs.
        IDeviceVoiceServiceAidl mDingdangService = ThirdPartyDeviceAdapter.getDingdangService();
        if (mDingdangService != null) {
            try {
                mDingdangService.startService();
                // The shared handle is cleared only if the remote call succeeds; on
                // RemoteException it stays set.
                ThirdPartyDeviceAdapter.setDingdangService(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // The platform does not call onServiceDisconnected for a client's own unbind, which is why
        // the handle is cleared above.
        activity.unbindService(connection);
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            IDeviceVoiceServiceAidl mDingdangService = IDeviceVoiceServiceAidl.Stub.asInterface(service);
            // Published before registration, so the handle is available even if the calls below
            // throw.
            ThirdPartyDeviceAdapter.setDingdangService(mDingdangService);
            try {
                // 注册语音事件监听
                mDingdangService.configureAudio(16000, 1, 0, audioListener);
                // From here onResult calls reach handleMessage as code 1001.
                mDingdangService.registerCallback(eventCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service process dies; when the platform reconnects,
            // onServiceConnected runs again and registers both listeners anew.
            ThirdPartyDeviceAdapter.setDingdangService(null);
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                Log.d("DingDangWrap", "EVENT_DATA_READABLE");
                logMessage("receive EVENT_DATA_READABLE event...");
                break;
            case 2:
                Log.d("DingDangWrap", "EVENT_DATA_END");
                logMessage("receive EVENT_DATA_END event...");
                break;
            case 3:
                Log.d("DingDangWrap", "EVENT_ASR_TEXT_RESULT");
                logMessage("receive EVENT_ASR_TEXT_RESULT event... result: " + msg.obj);
                break;
            case 1000:
                Log.d("DingDangWrap", "EVENT_PRINT_LOG");
                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("YYYY-MM-dd HH:mm:ss.SSS");
                String line = sdf.format(date) + " - " + msg.obj;
                break;
            case 1001:
                Log.d("DingDangWrap", "EVENT_HANDLE_CALLBACK");
                // DingDangCallback is the only sender shown for code 1001, and it always puts a
                // Bundle here.
                Bundle params = (Bundle) msg.obj;
                String method = params.getString("method");
                String jsonData = params.getString("params");
                // 处理IDeviceCallbackAidl中的通知
                handleCallback(method, jsonData);
                break;
        }
        return true;
    }

    private void logMessage(String message) {
    }

    /**
     * Method names must match exactly; an unknown name is only logged by the first line.
     */
    private void handleCallback(String method, String jsonData) {
        Log.d("DingDangWrap", "handleCallback method: " + method + ", jsonData: " + jsonData);
        switch (method) {
            case "ON_GUIDANCE_BAR_SHOWN":
                Log.d("DingDangWrap", "CALLBACK_GUIDANCE_BAR_SHOWN");
                logMessage("receive CALLBACK_GUIDANCE_BAR_SHOWN event..." + jsonData);
                // 当叮当星球的语音提示浮窗或者引导气泡展示后触发
                break;
            case "ON_GUIDANCE_BAR_HIDED":
                Log.d("DingDangWrap", "CALLBACK_GUIDANCE_BAR_HIDED");
                logMessage("receive CALLBACK_GUIDANCE_BAR_HIDED event...");
                // 当叮当星球的语音提示浮窗或者引导气泡消失后触发
                break;
            case "ON_GUIDANCE_BAR_CLICKED":
                Log.d("DingDangWrap", "CALLBACK_GUIDANCE_BAR_CLICKED");
                logMessage("receive CALLBACK_GUIDANCE_BAR_CLICKED event..." + jsonData);
                break;
            case "ON_WAKEUP_DETECTED":
                Log.d("DingDangWrap", "EVENT_WAKEUP_DETECTED");
                logMessage("receive EVENT_WAKEUP_DETECTED event...");
                break;
            case "ON_ENTER_FOREGROUND":
                Log.d("DingDangWrap", "EVENT_ENTER_FOREGROUND");
                logMessage("receive EVENT_ENTER_FOREGROUND event...");
                // 接收叮当星球的通知，App进入前台
                break;
            case "ON_ENTER_BACKGROUND":
                Log.d("DingDangWrap", "EVENT_ENTER_BACKGROUND");
                logMessage("receive EVENT_ENTER_BACKGROUND event...");
                // 接收叮当星球的通知，App进入后台
                break;
            case "ON_EXIT_APP":
                Log.d("DingDangWrap", "EVENT_EXIT_APP");
                logMessage("receive EVENT_EXIT_APP event...");
                // 收到退出通知，关闭当前页面
                activity.finish();
                break;
        }
    }
}
