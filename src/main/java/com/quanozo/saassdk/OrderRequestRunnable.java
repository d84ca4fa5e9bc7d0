/*
 * Runs the rent-book order request for a RequestOrderTask. It builds the request parameters from
 * the package name, the app signature MD5, the device code and sign, and sends them through
 * QuanoZoViewer. The same values go out twice, as a JSON string and as a query-style string. The
 * reply is mapped to the task's listener as success or an error code.
 */
package com.quanozo.saassdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.quanozo.QuanoZoViewer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderRequestRunnable implements Runnable {

	public final RequestOrderTask task;

	public OrderRequestRunnable(RequestOrderTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		Context context = task.activity;
		String sign = task.sign;
		String[] orderParams;
		try {
			String packageName = context.getPackageName();
			String appSign;
			try {
				// 应用签名的MD5，形如 AA:BB:...
				byte[] signature = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0]
						.toByteArray();
				// Each digest byte becomes two upper-case hex digits joined by colons, so bytes
				// 0x0A and 0xFF give 0A:FF.
				byte[] digest = MessageDigest.getInstance("MD5").digest(signature);
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < digest.length; i++) {
					String hex = Integer.toHexString(0xff & digest[i]).toUpperCase(Locale.US);
					if (hex.length() == 1) {
						builder.append("0");
					}
					builder.append(hex);
					if (i != digest.length - 1) {
						builder.append(":");
					}
				}
				appSign = builder.toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				appSign = null;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				appSign = null;
			}
			String deviceCode = SdkUtils.getDeviceCode(context);
			JSONObject params = new JSONObject();
			params.put("appPackage", packageName);
			params.put("appSign", appSign);
			params.put("deviceCode", deviceCode);
			params.put("sign", sign);
			orderParams = new String[]{params.toString(),
					String.format("appPackage=%s&appSign=%s&deviceCode=%s&sign=%s", packageName, appSign, deviceCode, sign)};
		} catch (JSONException e) {
			e.printStackTrace();
			orderParams = null;
		}
		// Reached only after a JSONException while building the parameters; it is logged, and the
		// listener is not told.
		if (orderParams == null) {
			ViewerUtils.logError("EllaReaderApi", "request order failed, sign=" + task.sign);
			return;
		}
		// Native setup and the api's current linkMode are applied before each request.
		QuanoZoViewer.initLib(task.activity);
		QuanoZoViewer.initJNI(task.activity, task.activity.getAssets());
		QuanoZoViewer.setServerMode(task.api.getLinkMode());
		String path = "/rest/api/service/cloudorder/order/rent/book";
		String response = QuanoZoViewer.onPostHttpsRequest(path, orderParams[0], orderParams[1]);
		if (task.listener != null) {
			// An empty reply, or one not starting with '{', becomes error 1281; JSON that fails to
			// parse becomes 1280. Both pass the raw reply as the message.
			if (!TextUtils.isEmpty(response) && response.startsWith("{")) {
				try {
					JSONObject json = new JSONObject(response);
					String status = json.optString("status");
					String code = json.optString("code");
					String message = json.optString("message");
					// A status of 1 counts as success, and so does code 40001005 with any status;
					// any other reply passes its code and message to onError.
					if (TextUtils.equals("1", status)) {
						task.listener.onSuccess(task.bookCode);
					} else if (TextUtils.equals("40001005", code)) {
						task.listener.onSuccess(task.bookCode);
					} else {
						task.listener.onError(task.bookCode, code, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					task.listener.onError(task.bookCode, "1280", response);
				}
			} else {
				task.listener.onError(task.bookCode, "1281", response);
			}
		}

	}

}
