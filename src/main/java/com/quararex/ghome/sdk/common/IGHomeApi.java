/*
 * Contract for the platform bridge: lifecycle hooks mirroring those of the host activity, business
 * calls that report through a Callback, and a channel code query. Pay has two overloads, one
 * taking a product id and one taking an item name and money.
 */
package com.quararex.ghome.sdk.common;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

/**
 * GHome 对外接口：Unity 与 OverrideUnityActivity 通过 GHome.getInstance() 调用。
 */
public interface IGHomeApi {
	/**
	 * 各接口的结果回调
	 */
	interface Callback {
		/**
		 * @param code 返回码，0 为成功
		 * @param message 信息
		 * @param data 信息里面的数据
		 */
		void callback(int code, String message, Map<String, String> data);
	}

	// Activity 生命周期
	void create(Activity activity);

	void start(Activity activity);

	void resume(Activity activity);

	void pause(Activity activity);

	void stop(Activity activity);

	void destroy(Activity activity);

	void onNewIntent(Intent intent);

	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	// 业务接口
	void initialize(Activity activity, String gameId, Callback callback);

	void login(Activity activity, Callback callback);

	void logout(Activity activity, Callback callback);

	void pay(Activity activity, String orderId, String areaId, String productId, String extend, Callback callback);

	/**
	 * Unlike the other overload, this one names the item and amount itself instead of a product
	 * id.
	 */
	void pay(Activity activity, String orderId, String areaId, String itemName, String money, String extend, Callback callback);

	void doExtend(Activity activity, int command, Map<String, String> params, Callback callback);

	String getChannelCode();

	/**
	 * QRCodeScanActivity answers with the scanned text under qrcode and
	 * QRCodeStaticField.qrcodeExtend under extend.
	 */
	void scanQRCode(Activity activity, String extend, Callback callback);
}
