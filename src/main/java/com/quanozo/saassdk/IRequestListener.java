package com.quanozo.saassdk;

/**
 * 下单结果监听器
 */
public interface IRequestListener {
	/**
	 * 下单成功
	 */
	void onSuccess(String bookCode);

	/**
	 * 下单失败
	 *
	 * @param code 服务端错误码，或 1280（返回内容无法解析）、1281（返回内容为空或不是json）
	 * @param msg  错误描述
	 */
	void onError(String bookCode, String code, String msg);
}
