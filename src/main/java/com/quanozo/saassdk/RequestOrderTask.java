/*
 * Carries the arguments of one requestOrder call. run is posted on the main handler; it pauses the
 * shared download, then hands itself to OrderRequestRunnable through TaskExecutor.
 */
package com.quanozo.saassdk;

import android.app.Activity;

public class RequestOrderTask implements Runnable {

	public final EllaReaderApi api;
	public final Activity activity;
	public final String sign;
	public final IRequestListener listener;
	public final String bookCode;


	public RequestOrderTask(EllaReaderApi api, Activity activity, String sign, IRequestListener listener, String bookCode) {
		this.api = api;
		this.activity = activity;
		this.sign = sign;
		this.listener = listener;
		this.bookCode = bookCode;
	}

	@Override
	public void run() {
		DownloadCallback.SingletonHolder.instance.pauseDownload();
		TaskExecutor.executeTask(new OrderRequestRunnable(this));
	}
}
