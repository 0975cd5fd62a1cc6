package com.pellalix.channelagent;

/**
 * Implemented by the main logic; every method is called only after SetEventListener has set a
 * non-null listener.
 */
public interface IEventListener {
	/**
	 * 通知初始化结果 渠道的初始化接口，用于当主逻辑初始化的时候会调用到该接口处
	 * 
	 * @param error
	 *            错误信息
	 * 
	 */
	void onInit(String error);

	/**
	 * 通知登录结果 渠道的帐号登录接口，用于当主逻辑需要帐号的信息的时候会调用到该接口处
	 * 
	 * @param data
	 *            账户信息
	 */
	void onLogin(LoginData data);

	/**
	 * 通知登出结果 渠道的登出接口，用于当主逻辑需要登出的时候调用该接口处
	 */
	void onLogout(String error);

	/**
	 * 通知查询货币结果
	 * 
	 * @param data
	 *            货币信息
	 */
	void onCharge(ChargeData data);

	/**
	 * 通知支付结果
	 * 
	 * @param data
	 *            支付返回信息
	 */
	void onPay(PayData data);

	/**
	 * Sent from doExit, which the default channel calls when the back key is pressed.
	 */
	void onRequestExit();

	/**
	 * 主动刷新账号信息接口
	 * 
	 * @param data
	 *            账户信息
	 */
	void onRefreshUserInfo(UserInfo data);
};
