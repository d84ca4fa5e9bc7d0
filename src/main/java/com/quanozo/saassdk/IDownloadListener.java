package com.quanozo.saassdk;

/**
 * 书籍下载过程监听器
 */
@SuppressWarnings("unused")
public interface IDownloadListener {
	/**
	 * 下载错误，错误码如下：
	 */

	//网络错误
	int ERROR_DOWNLOAD_NET = 0x0501;
	//权限错误
	int ERROR_DOWNLOAD_PERMISSION = 0x0502;
	//下载被停
	int ERROR_DOWNLOAD_STOP = 0x0503;
	//其他原因
	int ERROR_DOWNLOAD_OTHER = 0x0504;

	/**
	 * 开始下载回调
	 */
	void onStart(String bookId);

	/**
	 * 下载进度回调
	 *
	 * @param percent 下载百分比 [0.0-1.0]
	 */
	void onProgress(String bookId, float percent);

	/**
	 * 下载完成回调
	 */
	void onFinish(String bookId);

	/**
	 * 下载错误回调
	 *
	 * @param errorCode 错误code
	 * @param msg       错误描述
	 */
	void onError(String bookId, int errorCode, String msg);
}
