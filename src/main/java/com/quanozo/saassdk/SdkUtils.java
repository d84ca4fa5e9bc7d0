/*
 * Provides a stable hashed device code for SDK requests and finds the running Application by
 * reflection. getDeviceCode keeps a raw id in SharedPreferences, AES-encrypted and Base64-encoded,
 * so the same id is reused across runs. It returns the MD5 of ella_, the id, an underscore and the
 * package name. getApplication caches the Application found through ActivityThread in a static
 * field, which setApplication can also fill. It then works out the process name, but only to log
 * it.
 */
package com.quanozo.saassdk;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.quanozo.saassdk.Utils.CipherUtils;

import com.xsbase.utils.MD5Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;

public class SdkUtils {
	public static Application application;

	/**
	 * 生成标识码
	 *
	 * @param context 上下文
	 * @return 标识码
	 */
	@SuppressWarnings("ConstantConditions")
	public static String getDeviceCode(Context context) {
		//部分机型获取的ANDROID_ID一直为9774d56d682e549c，导致无法正常下载书籍。
		final String ANDROID_ID_DEFAULT = "9774d56d682e549c";

		StringBuilder builder = new StringBuilder();
		builder.append("ella_");
		// The stored id lives in the private ellaSdkSP file under the key ellaDeviceId.
		SharedPreferences sharedPreferences = context.getSharedPreferences("ellaSdkSP", Context.MODE_PRIVATE);
		String deviceId = sharedPreferences.getString("ellaDeviceId", "");
		if (!TextUtils.isEmpty(deviceId)) {
			// The key comes from the same CharTableBuilder call used for encryption below, so
			// stored values decrypt only with a matching table.
			String tableString = CharTableBuilder.buildTableString();
			try {
				byte[] encryptedBytes = Base64.decode(deviceId, Base64.NO_WRAP);
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, CipherUtils.generateKey(tableString));
				byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
				deviceId = new String(decryptedBytes, CipherUtils.charset);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("EllaReaderUtils", "EllaReaderUtils" + e);
				deviceId = null;
			}
		}
		// A new id is ANDROID_ID, or a random 32-character UUID without dashes when that is empty
		// or equals the default value.
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = Settings.System.getString(context.getContentResolver(),
					Settings.System.ANDROID_ID);
			//如果获取的device_id为空或者976...这个值，创建一个新的UUID
			if (TextUtils.isEmpty(deviceId) || TextUtils.equals(ANDROID_ID_DEFAULT, deviceId)) {
				deviceId = UUID.randomUUID().toString().replace("-", "");
			}
			String tableString = CharTableBuilder.buildTableString();
			String encryptedId = null;
			try {
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, CipherUtils.generateKey(tableString));
				encryptedId = Base64.encodeToString(cipher.doFinal(deviceId.getBytes(CipherUtils.charset)), Base64.NO_WRAP);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("EllaReaderUtils", "EllaReaderUtils" + e);
			}
			sharedPreferences.edit().putString("ellaDeviceId", encryptedId).apply();
		}
		// The package name is part of the hashed text, so the same device gives a different code
		// in each app.
		builder.append(deviceId);
		builder.append("_");
		builder.append(context.getPackageName());
		String androidCode = MD5Utils.getStrMD5(builder.toString());
		ViewerUtils.logInfo("DeviceCode", "=androidCode=" + androidCode);
		return androidCode;
	}


	/**
	 * context util
	 */
	public static Object getActivityThread() {
		// Tries the static sCurrentActivityThread field first, then the currentActivityThread
		// method; it returns null if both fail, and errors are only logged.
		Object activityThread = null;
		Object staticFieldThread;
		try {
			Field mCurrentActivityThreadField = Class.forName("android.app.ActivityThread")
					.getDeclaredField("sCurrentActivityThread");
			mCurrentActivityThreadField.setAccessible(true);
			staticFieldThread = mCurrentActivityThreadField.get(null);
		} catch (Exception e) {
			ViewerUtils.logError("UtilsActivityLifecycle", "getActivityThreadInActivityThreadStaticField: " + e.getMessage());
			staticFieldThread = null;
		}
		try {
			activityThread = staticFieldThread != null ? staticFieldThread
					: Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
		} catch (Exception ex) {
			ViewerUtils.logError("UtilsActivityLifecycle", "getActivityThreadInActivityThreadStaticMethod: " + ex.getMessage());
		}

		return activityThread;
	}

	public static Application getApplication() {
		// Reflection runs only while no Application is cached; after that the static field is
		// returned directly.
		if (application == null) {
			Application app = null;
			try {
				Class<?> mActivityThread = Class.forName("android.app.ActivityThread");
				Object at = getActivityThread();
				Object o = mActivityThread.getMethod("getApplication").invoke(at);
				if (o != null) {
					app = (Application) o;
				}
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			setApplication(app);
			// Throws when reflection found nothing and no Application was set earlier.
			if (application == null) {
				throw new NullPointerException("reflect failed.Please init(final Application app) active");
			}
			StringBuilder sb = new StringBuilder();
			String pkName = null;
			try {
				// The process name comes from /proc/<pid>/cmdline first; trim also strips the
				// trailing NUL padding. Then it is looked up among ActivityManager's running
				// processes for this pid, then through the LoadedApk's ActivityThread. Each step
				// runs only if the one before it left the name empty.
				File f = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
				BufferedReader bfr = new BufferedReader(new FileReader(f));
				pkName = bfr.readLine().trim();
				bfr.close();
			} catch (Exception e) {
				e.printStackTrace();
				pkName = "";
			}
			if (TextUtils.isEmpty(pkName)) {
				try {
					// application is already set here, so this nested getApplication returns it
					// without reflecting again.
					ActivityManager am = (ActivityManager) SdkUtils.getApplication()
							.getSystemService(Context.ACTIVITY_SERVICE);
					if (am != null) {
						List<ActivityManager.RunningAppProcessInfo> info = am.getRunningAppProcesses();
						if (info != null && info.size() != 0) {
							int pid = android.os.Process.myPid();
							for (ActivityManager.RunningAppProcessInfo aInfo : info) {
								if (aInfo.pid == pid) {
									if (aInfo.processName != null) {
										pkName = aInfo.processName;
										break;
									}
								}
							}
						}
						if (TextUtils.isEmpty(pkName)) {
							pkName = "";
						}
					} else {
						pkName = "";
					}
				} catch (Exception e) {
					pkName = "";
				}
			}

			if (TextUtils.isEmpty(pkName)) {
				try {
					Application app2 = SdkUtils.getApplication();
					Field mLoadedApk = app2.getClass().getField("mLoadedApk");
					mLoadedApk.setAccessible(true);
					Object apk = mLoadedApk.get(app2);
					Field mActivityThreadField = apk.getClass().getDeclaredField("mActivityThread");
					mActivityThreadField.setAccessible(true);
					Object at = mActivityThreadField.get(apk);
					Method getProcessName = at.getClass().getDeclaredMethod("getProcessName");
					pkName = (String) getProcessName.invoke(at);
				} catch (Exception e) {
					e.printStackTrace();
					pkName = "";
				}
			}
			sb.append(pkName);
			// The process name is used only in this log line.
			ViewerUtils.logInfo("Utils", sb.append(" reflect app success.").toString());
		}
		return application;
	}

	public static void setApplication(Application app) {
		// A null app is logged and ignored, so any Application already stored is kept; a different
		// non-null app replaces it.
		if (app == null) {
			ViewerUtils.logError("Utils", "app is null.");
			return;
		}
		if (application == null) {
			application = app;
		} else {
			if (!application.equals(app)) {
				application = app;
			}
		}
	}
}
