package org.cocos2dx.javascript;

import android.Manifest;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.tencent.abckit.DownloaderRegistry;
import com.tencent.abcmouse.ActivityLifecycleDispatcher;
import com.tencent.abcmouse.audio.ArmAudioPlayerController;
import com.tencent.abcmouse.dingdang.DingDangWrapper;
import com.tencent.abcmouse.network.NetworkReceiver;
import com.tencent.abcmouse.account.qq.QQManager;
import com.tencent.abcmouse.permission.PermissionHelper;
import com.tencent.abcmouse.util.ThirdPartyDeviceAdapter;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The app's launcher: the screen that runs the game. It registers the downloaders that the game's
 * "@downloadFile"/"@downloadZipFile" calls reach, asks for the permissions that the game's bridge
 * requests and hands every permission result to PermissionHelper. While it lives, the game's audio
 * players hear the app go to the background and the network change, NetworkReceiver hears the
 * network changes (the manifest can't register it for them from Android 7 on), and on the voice
 * assistant's device the recorder reaches the assistant's service.
 */
public class AppActivity extends Cocos2dxActivity {
    /** When the game's screen was created (ms); loading reports count from here. */
    public static long TIME;

    /** The permissions the game asks for on its first screens. */
    private static final String[] START_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    /** The request code of requestPermissions(PermissionEnded, String[]), apart from PermissionHelper's. */
    private static final int REQUEST_PERMISSIONS_ENDED = 55;

    private final List<PermissionEnded> permissionEndedList = new ArrayList<>();
    private ArmAudioPlayerController audioPlayers;
    private final NetworkReceiver networkReceiver = new NetworkReceiver();

    /** Called once the system has answered a requestPermissions(PermissionEnded, String[]). */
    public interface PermissionEnded {
        void onPermissionEnded();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TIME = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        DownloaderRegistry.init(this);
        audioPlayers = new ArmAudioPlayerController();
        ActivityLifecycleDispatcher.register(audioPlayers);
        audioPlayers.addNetworkListener();
        if (ThirdPartyDeviceAdapter.isDingDang()) {
            DingDangWrapper.getInstance(this).bind();
        }
        IntentFilter network = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        network.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        network.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(networkReceiver, network);
    }

    @Override
    protected void onDestroy() {
        audioPlayers.removeNetworkListener();
        ActivityLifecycleDispatcher.unRegister(audioPlayers);
        if (ThirdPartyDeviceAdapter.isDingDang()) {
            DingDangWrapper.getInstance(this).unbind();
        }
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    /** QQ's login and share started from the game answer here (QQManager). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        QQManager.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** True while any of the permissions the game asks for at start is not granted. */
    public boolean checkNeedShowPermissionDialog() {
        return !PermissionHelper.hasPermissions(this, START_PERMISSIONS);
    }

    public void requestPermissions(PermissionEnded permissionEnded, String[] permissions) {
        permissionEndedList.add(permissionEnded);
        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS_ENDED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, null);
        if (requestCode == REQUEST_PERMISSIONS_ENDED) {
            List<PermissionEnded> ended = new ArrayList<>(permissionEndedList);
            permissionEndedList.clear();
            for (PermissionEnded permissionEnded : ended) {
                permissionEnded.onPermissionEnded();
            }
        }
    }
}
