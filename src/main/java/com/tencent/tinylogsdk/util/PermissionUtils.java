/*
 * Checks runtime permissions against the SDK's stored application context.
 */
package com.tencent.tinylogsdk.util;

import androidx.core.content.ContextCompat;

import com.tencent.tinylogsdk.TinylogSdk;

public class PermissionUtils {
	public static String readStoragePermission = "android.permission.READ_EXTERNAL_STORAGE";
	public static String writeStoragePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
	public static String internetPermission = "android.permission.INTERNET";

	public static boolean hasPermission(String permission) {
		// False while TinylogSdk.appContext is unset; 0 is PackageManager.PERMISSION_GRANTED.
		return TinylogSdk.appContext != null && ContextCompat.checkSelfPermission(TinylogSdk.appContext, permission) == 0;
	}

	public static boolean hasInternetPermission() {
		return hasPermission(internetPermission);
	}
}
