/*
 * Keeps a process-wide set of the permissions the user has denied, saved in SharedPreferences as a
 * JSON array string. The single instance loads the set when the class is initialized.
 * addRefusedPermissions only adds names and rewrites the whole set, and hasRefusedPermission lets
 * PermissionHelper choose its settings-dialog path.
 */
package com.tencent.abcmouse.permission;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.abcmouse.util.GlobalContext;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class PermissionRecorder {
    private Set<String> refusedPermissions;
    private SharedPreferences preferences;
    /**
     * Created eagerly at class load, so GlobalContext must already supply SharedPreferences by
     * then.
     */
    private static volatile PermissionRecorder instance = new PermissionRecorder();

    private PermissionRecorder() {
        refusedPermissions = new HashSet<>();
        preferences = GlobalContext.getSharedPreferences("PermissionRecorder", Context.MODE_PRIVATE);

        String jsonPermissions = preferences.getString("key_refused_permission", "");
        // A malformed stored value keeps the entries read before the error and is otherwise
        // ignored.
        if (!TextUtils.isEmpty(jsonPermissions)) {
            try {
                JSONArray permissions = new JSONArray(jsonPermissions);
                int size= permissions.length();
                for (int i = 0; i < size; ++i) {
                    refusedPermissions.add(permissions.getString(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void addRefusedPermissions(String... permissions) {
        if (permissions == null || permissions.length == 0) {
            return;
        }
        for (int i = 0; i < permissions.length; ++i) {
            instance.refusedPermissions.add(permissions[i]);
        }
        // apply writes in the background; nothing ever removes a name, so a permission stays
        // recorded after it is later granted.
        instance.preferences.edit().putString("key_refused_permission", new JSONArray(instance.refusedPermissions).toString()).apply();
    }

    /**
     * True when any one of the given permissions was refused; null or empty input gives false.
     */
    public static boolean hasRefusedPermission(String... permissions) {
        if (permissions == null || permissions.length == 0) {
            return false;
        }

        for (int i = 0; i < permissions.length; ++i) {
            if (instance.refusedPermissions.contains(permissions[i])) {
                return true;
            }
        }
        return false;
    }
}
