package com.quanozo.saassdk;

import android.content.Context;
import android.view.View;

/**
 * Callbacks for one reader session. startReader reports failed preconditions through onError, with
 * ELLA_ERROR_OTHER or ELLA_ERROR_NOT_DOWNLOAD, before any activity starts, and keeps the accepted
 * instance in readerCallback.
 */
public interface IEllaReaderUse {
	/**
	 * 阅读过程发生的错误码
	 */
	//下载类错误
	int ELLA_ERROR_NETWORK_ERROR = 0x00FC;
	//权限类错误
	int ELLA_ERROR_NO_PERMISSION = 0x00FB;
	//其他错误
	int ELLA_ERROR_OTHER = 0x00FD;
	//绘图MD5不正确
	int ELLA_ERROR_INVALID_MD5 = 0x0100;
	//未下载完成
	int ELLA_ERROR_NOT_DOWNLOAD = 0x00FE;
	//解压错误
	int ELLA_ERROR_DECOMPRESS = 0x00FF;

	/**
	 * 阅读模式
	 */
	// 手动翻页;
	int ELLA_READ_MODE_MANUAL = 0x201;
	// 自动翻页。
	int ELLA_READ_MODE_AUTO = 0x202;

	/**
	 * 阅读控制器就绪回调
	 */
	void onControllerReady(IEllaReaderControl controller);

	/**
	 * 书籍开始进入
	 */
	void onStart();

	/**
	 * 书籍退出
	 */
	void onExit();

	/**
	 * 错误回调
	 *
	 * @param errorCode 错误码
	 * @param msg       错误描述
	 */
	void onError(int errorCode, String msg);


	//生命周期
	void onResume();

	void onPause();

	void onStop();

	void onProgressChanged(String page, int currentIndex, int totalPageCount);

	/**
	 * 图书加载View
	 *
	 * @param context1 上下文
	 */
	default View genLoadingView(Context context1) {
		return null;
	}

	/**
	 * 图书开始加载时的回调
	 */
	default void loadingBook() {
		//default impl ignored
	}

	/**
	 * 图书加载成功回调
	 */
	default void loadingSuccess() {
		//default impl ignored
	}

	/**
	 * 图书加载失败回调
	 */
	default void loadingErr(int errorCode) {
		//default impl ignored
	}

	/**
	 * 图书加载成功的回调，在这里可以添加控件等功能，交由直接调用模块处理
	 *
	 * @param contentView 视图区域
	 */
	void onLoadComplete(View contentView);

	/**
	 * 图书加载完成时，提供的控制UI控件
	 *
	 * @param context1 上下文
	 */
	View genControlView(Context context1);

	/**
	 * Logo图标的右位移
	 */

	int logoRightMargin();


	/**
	 * Logo图标的下位移
	 */
	int logoTopMargin();

	/**
	 * 尾页回调
	 */
	void onBookEnd();


	/**
	 * 试读结束回调
	 */
	void onTryEnd();

	/**
	 * 返回阅读模式
	 *
	 * @param mode  手动翻页或自动翻页。
	 *              手动翻页{@link #ELLA_READ_MODE_MANUAL}, 自动翻页{@link #ELLA_READ_MODE_AUTO}
	 */
	void onReaderModeChanged(int mode);


	/**
	 * Viewer加载完成回调
	 * @param isSuccess true表示加载成功  false 表示加载失败
	 */
	void onViewerReady(boolean isSuccess);

	/**
	 * 阅读权限获取成功回调
	 */
	void onSuccess();
}
