/*
 * Stand-in for the GamePlus sign-in and billing SDK, which is not part of this project and is not
 * rebuilt: only the members GHome calls, doing plain local work with no server. Its login view is
 * one plain dialog; its billing always answers unpaid.
 */
package com.nornetia.gameplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.nornetia.gameplus.callback.ConfigurationCallback;
import com.nornetia.gameplus.callback.GlobalCallback;
import com.nornetia.gameplus.callback.LoginCallback;
import com.nornetia.gameplus.callback.LogoutCallback;
import com.nornetia.gameplus.callback.PayCallback;
import com.nornetia.gameplus.config.Assembly;

import java.util.HashMap;
import java.util.Map;

public class GamePlus {
	public static String MSG_PROFIX = "G_";
	public static String MSG_RESETPASS = "GP#";
	public static String MSG_GUESTUPDATE = "GU#";

	/** The configuration JSON the service would answer; "{}" until a run or a test sets it. */
	public static String appConfiguration = "{}";

	public static String sdkVersion;
	public static String gameId;
	public static boolean logEnabled = false;
	public static boolean guestSubLoginEnable = false;
	public static boolean aliFastPay = false;
	public static String smsCenter;
	public static int loadWaitTime;
	public static String marketCode;
	private static GlobalCallback globalCallback;
	private static String lastUserId;

	public static void setSdkVersion(String version) {
		sdkVersion = version;
	}

	public static void my_initGame(Activity activity, String id) {
		gameId = id;
	}

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void setGuestSubLoginEnable(boolean enabled) {
		guestSubLoginEnable = enabled;
	}

	public static void setaliFastPay(boolean enabled) {
		aliFastPay = enabled;
	}

	public static void setSmsCenter(Activity activity, String number) {
		smsCenter = number;
	}

	public static void setLoadWaitTime(int time) {
		loadWaitTime = time;
	}

	public static void setMarketCode(String code) {
		marketCode = code;
	}

	public static void my_getAppConfiguration(Activity activity, String code, ConfigurationCallback callback) {
		callback.callback(0, "", appConfiguration);
	}

	/** The error-code table lives on the service, which is not here: nothing to fetch. */
	public static void my_getErrorCode(Activity activity, String id, String code, boolean needGetCode) {
	}

	/** Records the current agreement version as the accepted one. */
	public static void my_updateAgreement(Activity activity) {
		activity.getSharedPreferences("gameplus_agreement", 0).edit().putString("accepted", Assembly.agreementVersion).commit();
	}

	public static void my_setGlobalCallback(GlobalCallback callback) {
		globalCallback = callback;
	}

	public static void my_loginView(Activity activity, LoginCallback callback, boolean fullScreen, boolean portrait) {
		showAccountDialog(activity, "登录", callback);
	}

	public static void my_guestUpgradeView(Activity activity, LoginCallback callback, boolean fullScreen, boolean portrait) {
		showAccountDialog(activity, "游客升级", callback);
	}

	/** One dialog with an account field: 登录 answers the callback, 关闭 calls the global callback. */
	private static void showAccountDialog(Activity activity, String title, final LoginCallback callback) {
		final EditText account = new EditText(activity);
		account.setHint("账号");
		new AlertDialog.Builder(activity).setTitle(title).setView(account).setCancelable(false)
				.setPositiveButton("登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String userId = account.getText().toString().trim();
						Map<String, String> data = new HashMap<String, String>();
						if (userId.length() == 0) {
							callback.callback(-100, "账号不能为空", data);
						} else {
							lastUserId = userId;
							data.put("userid", userId);
							callback.callback(0, "登录成功", data);
						}
					}
				})
				.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (globalCallback != null) {
							Map<String, String> data = new HashMap<String, String>();
							data.put("code", "-10869624");
							globalCallback.callback(data);
						}
					}
				}).show();
	}

	public static void my_logout(Activity activity, LogoutCallback callback) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("userid", lastUserId);
		lastUserId = null;
		callback.callback(0, "注销成功", data);
	}

	public static void my_payInGameProduct(Activity activity, String orderId, String areaId, String productId, String extend, PayCallback callback) {
		answerUnpaid(orderId, callback);
	}

	public static void my_payInGameMoney(Activity activity, String orderId, String areaId, String itemName, String money, String extend, PayCallback callback) {
		answerUnpaid(orderId, callback);
	}

	/** The billing service is not here: every payment answers, later on the main thread, as not paid. */
	private static void answerUnpaid(String orderId, final PayCallback callback) {
		final Map<String, String> data = new HashMap<String, String>();
		data.put("orderId", orderId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.callback(-1, "支付未完成", data);
			}
		});
	}
}
