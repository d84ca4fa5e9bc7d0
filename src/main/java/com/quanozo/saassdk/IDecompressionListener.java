package com.quanozo.saassdk;

import java.io.File;

/**
 * 解压结果监听器
 */
@SuppressWarnings("unused")
public interface IDecompressionListener {

	/**
	 * 解压成功
	 *
	 * @param dest   解压路径
	 * @param source 元包路径
	 * @param result 解压结果
	 */
	void onSuccess(String dest, String source, File result);

	/**
	 * 解压失败
	 *
	 * @param dest      解压路径
	 * @param source    元包路径
	 * @param errorCode 1：路径为空或元包不存在；2：解压错误
	 */
	void onFail(String dest, String source, int errorCode);

}
