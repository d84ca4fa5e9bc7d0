/*
 * Translates between the abc.permission.* names used by the script layer and Android manifest
 * permission names, in both directions. The forward table is filled once in the static block and
 * the reverse table is derived from it, so after class initialization both hold the same nine
 * pairs. Unknown names map to an empty string and are dropped when a JSON array is converted.
 */
package com.tencent.abcmouse.permission;

import android.Manifest;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class PermissionMapper {
    public static Map<String, String> abcToAndroidPermission = new HashMap<>();
    public static Map<String, String> androidToAbcPermission = new HashMap<>();

    static {
        abcToAndroidPermission.put("abc.permission.CAMERA", Manifest.permission.CAMERA);
        abcToAndroidPermission.put("abc.permission.RECORD_AUDIO", Manifest.permission.RECORD_AUDIO);
        abcToAndroidPermission.put("abc.permission.COARSE_LOCATION", Manifest.permission.ACCESS_COARSE_LOCATION);
        abcToAndroidPermission.put("abc.permission.FINE_LOCATION", Manifest.permission.ACCESS_FINE_LOCATION);
        abcToAndroidPermission.put("abc.permission.READ_PHONE_STATE", Manifest.permission.READ_PHONE_STATE);
        abcToAndroidPermission.put("abc.permission.READ_STORAGE", Manifest.permission.READ_EXTERNAL_STORAGE);
        abcToAndroidPermission.put("abc.permission.WRITE_STORAGE", Manifest.permission.WRITE_EXTERNAL_STORAGE);
        abcToAndroidPermission.put("abc.permission.READ_SMS", Manifest.permission.READ_SMS);
        abcToAndroidPermission.put("abc.permission.SEND_SMS", Manifest.permission.SEND_SMS);

        // Each Android name occurs once as a value, so inverting the table loses no entry.
        for (Map.Entry<String, String> entry: abcToAndroidPermission.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            androidToAbcPermission.put(val, key);
        }
    }

    /**
     * Parses a JSON array of abc names into distinct Android names. Unknown names are skipped and
     * duplicates collapse, and the order follows HashSet iteration rather than the input. Example:
     * ["abc.permission.CAMERA","abc.permission.CAMERA","x"] gives one element, CAMERA. Malformed
     * JSON gives an empty array.
     */
    public static String[] convertToAndroidPermissions(String jsonMaps) {
        String[] androidPermissions;
        try {
            JSONArray permissions = new JSONArray(jsonMaps);
            int permissionsSize =  permissions.length();
            Set<String> permissionList = new HashSet<>();
            for (int i = 0; i < permissionsSize; ++i) {
                String val = permissions.get(i).toString();
                String permission = toAndroidPermission(val);
                if (!TextUtils.isEmpty(permission)) {
                    permissionList.add(permission);
                }
            }
            androidPermissions =  toArray(permissionList);
        } catch (Exception e) {
            e.printStackTrace();
            androidPermissions = new String[0];
        }
        return androidPermissions;

    }

    public static String toAbcPermission(String androidPermission) {
        if (androidToAbcPermission.containsKey(androidPermission)) {
            return  androidToAbcPermission.get(androidPermission);
        }
        return "";
    }

    public static String toAndroidPermission(String abcPermission) {
        if (abcToAndroidPermission.containsKey(abcPermission)) {
            return abcToAndroidPermission.get(abcPermission);
        }
        return "";
    }

    /**
     * Copies the set into an array; a null or empty set gives a zero-length array.
     */
    private static String[] toArray(Set<String> set) {
        if (set == null || set.size() == 0) {
            return new String[0];
        }
        String permission[] = new String[set.size()];
        int offset = 0;
        for (String item : set) {
            permission[offset++] = item;
        }
        return permission;
    }
}
