package org.cocos2dx.javascript;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.tencent.abckit.DownloaderRegistry;
import com.tencent.abcmouse.account.qq.QQManager;
import com.tencent.abcmouse.permission.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The app's launcher: the screen that runs the game. It registers the downloaders that the game's
 * "@downloadFile"/"@downloadZipFile" calls reach, asks for the permissions that the game's bridge
 * requests and hands every permission result to PermissionHelper.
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

    /** Called once the system has answered a requestPermissions(PermissionEnded, String[]). */
    public interface PermissionEnded {
        void onPermissionEnded();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TIME = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        DownloaderRegistry.init(this);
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
