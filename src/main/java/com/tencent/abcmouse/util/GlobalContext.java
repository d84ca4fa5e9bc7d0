/*
 * Holds one process-wide Context, set by setContext, and forwards package name, shared
 * preferences, file list and files directory to it. Every accessor except currentProcessName goes
 * through getContext, which throws until setContext has been called; currentProcessName reads the
 * field directly.
 */
package com.tencent.abcmouse.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;

public class GlobalContext {
	
	private static Context sContext;
	private static String logSubdirectory = null;
	
	private GlobalContext() {}
	
	public static final String getPackageName() {
		return getContext().getPackageName();
	}

	public static String getLogSubdirectory() {
		
		// Falls back to the package name on first read. setLogSubdirectory ignores null or empty
		// values, so a set value cannot be cleared.
		if(TextUtils.isEmpty(logSubdirectory)){
			logSubdirectory= getPackageName();
		}
		
		return logSubdirectory;
	}
	
	public static void setLogSubdirectory(String subdir){
		if(!TextUtils.isEmpty(subdir)){
			logSubdirectory = subdir;
		}
	}
	
	public static Context getContext() {
		if (sContext == null) {
			throw new RuntimeException("Global's Context is NULL, have you call 'Global.setContext(this)' in ABCApp.java ? ");
		}
		return sContext;
	}

	public static void setContext(Context context) {
		sContext = context;
	}

	public static final SharedPreferences getSharedPreferences(String key, int mode) {
		return getContext().getSharedPreferences(key, mode);
	}

	public static final String currentProcessName() {
		return ProcessUtils.myProcessName(sContext);
	}
	
	public static final String[] fileList() {
		return getContext().fileList();
	}
	
	public static final File getFilesDir() {
		return getContext().getFilesDir();
	}
}
