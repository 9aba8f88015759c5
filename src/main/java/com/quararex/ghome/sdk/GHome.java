/*
 * Adapts the GamePlus SDK to the IGHomeApi interface through a lazily created singleton whose
 * static flags are shared by every call. initialize has to succeed first: it fetches the app
 * configuration for channel A1, copies its switches into GamePlus and Assembly, registers a global
 * callback and sets initFlag. login refuses to run until that flag is set, and destroy clears it.
 * Most operations run their SDK call on the activity's UI thread and report back through
 * doCallback, passing 1 for initialization, 2 for login, 3 for payment and 4 for logout. login
 * keeps its activity and callback so that onNewIntent can repeat it after a third-party login.
 */
package com.quararex.ghome.sdk;

import android.app.Activity;
import android.content.Intent;

import com.nornetia.gameplus.GamePlus;
import com.nornetia.gameplus.callback.ConfigurationCallback;
import com.nornetia.gameplus.callback.GlobalCallback;
import com.nornetia.gameplus.callback.LoginCallback;
import com.nornetia.gameplus.callback.LogoutCallback;
import com.nornetia.gameplus.callback.PayCallback;
import com.nornetia.gameplus.config.Assembly;
import com.nornetia.gameplus.log.LogDebugger;
import com.nornetia.gameplus.util.AgreementUtil;
import com.nornetia.gameplus.util.ErrorCodeUtil;
import com.quararex.ghome.sdk.common.GHomeApiBase;
import com.quararex.ghome.sdk.common.IGHomeApi;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class GHome extends GHomeApiBase {
	/**
	 * Channel code sent with the configuration and error-code requests, and returned by
	 * getChannelCode.
	 */
	private static final String CHANNEL_MARKET_CODE = "A1";
	/**
	 * Reset from the "thirdLogin" extra of each new intent; false when that extra is absent.
	 */
	public static boolean isThirdLogin = false;
	/**
	 * 是否全屏 true ：全屏，false：非全屏 
	 */
	private static boolean isFullScreen = false;
	/**
	 * 是否为竖屏，初始化接口有返回设置为 true ：竖屏，false：横屏 
	 */
	private static boolean isPortrait = false;
	/**
	 * 登录UI是否存在
	 */
	private static volatile boolean hasLoginView = false;
	/**
	 * Created on the first getInstance call; every later call returns this same object.
	 */
	private static GHome instance;
	/**
	 * Activity from the most recent login call, reused by onNewIntent; it stays null until login
	 * has run.
	 */
	private Activity act;
	public static GHome getInstance(){
		if(instance==null){
			instance = new GHome();
		}
		return instance;
	}
	/**
	 * 是否进行初始化操作
	 */
	private static boolean initFlag  = false;
	
	/**
	 * Callback from the most recent login call, reused by onNewIntent when it repeats the login.
	 */
	private IGHomeApi.Callback loginCallback;

	/**
	 * 初始化接口
	 * @param activity
	 * @param gameId
	 * @param callback
	 */
	@Override
	public void initialize(final Activity activity, final String gameId,final IGHomeApi.Callback callback) {
		LogDebugger.println("GHome.initialize() -> gameId="+gameId);
		// The initFlag check runs on the UI thread. If initialization already succeeded, the
		// callback gets code 0 with empty data and no SDK setup is repeated.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(initFlag){
					doCallback(activity, callback, 0, "", new HashMap<String, String>());
				}else{
					try {
						GamePlus.setSdkVersion("3.4.0.7");
						GamePlus.my_initGame(activity, gameId);
						// Every key is read with opt methods, so a missing key falls back to its
						// default. Only data that is not a JSON object throws; that is reported as
						// failure -10869610.
						GamePlus.my_getAppConfiguration(activity, CHANNEL_MARKET_CODE, new ConfigurationCallback() {
							@Override
							public void callback(int code, String msg, String data) {
								try {
									LogDebugger.println("GHome.initialize() -> data="+data);
									JSONObject mJson = new JSONObject(data);
									int intLogLevel = mJson.optInt("log_enable", 0);
									int intOrient = mJson.optInt("orientation", 1);
									int guestEnabled = mJson.optInt("guest_enable", 0);
									int adBanner_enable = mJson.optInt("adBanner_enable", 0);
									int showGAPPEnable = mJson.optInt("gapp_enable", 0);
									// optInt with no default returns 0 for a missing key, which
									// matches the other switches.
									int aliFastPay_enable = mJson.optInt("aliFastPay_enable");
									int needGetCode = mJson.optInt("needGetCode", 0);
									int smsLogin_enable=mJson.optInt("smsLogin_enable", 0);
									int debug_enable = mJson.optInt("debug_enable", 0);
									final int accountAppLogin_enable = mJson.optInt("accountAppLogin_enable", 0);
									final String accountAppPackageName = mJson.optString("accountAppPackageName", "");
									final String accountAppDownloadUrl = mJson.optString("accountAppDownloadUrl", "");
									Assembly.agreementVersion = mJson.optString("agreementVersion", "1.0.0");
									isFullScreen = false;
									// Only the value 2 means portrait. For example, 1 or a missing
									// key gives false, so the login and guest-upgrade views open
									// in landscape.
									isPortrait = intOrient==2;
									GamePlus.setLogEnabled(intLogLevel==1);
									LogDebugger.print("gameId = " + gameId + " CHANNEL_MARKET_CODE = " + CHANNEL_MARKET_CODE+" data="+data);
									GamePlus.setGuestSubLoginEnable(guestEnabled==1);
									GamePlus.setaliFastPay(aliFastPay_enable==1);
									Assembly.smsLogin_enable=smsLogin_enable;
									Assembly.showGAPPEnable = showGAPPEnable;
									Assembly.accountAppLogin_enable = accountAppLogin_enable;
									Assembly.accountAppPackageName = accountAppPackageName;
									Assembly.accountAppDownloadUrl = accountAppDownloadUrl;

									if(mJson.has("smsCenterNo")) {
										GamePlus.setSmsCenter(activity, mJson.optString("smsCenterNo",""));
									}

									// The wait time is read as a string and parsed. A numeric
									// value such as 3000 comes back from optString as "3000"; a
									// non-numeric value throws, the exception is printed, and
									// setLoadWaitTime is skipped.
									if(mJson.has("loadWaitTime")) {
										try {
											GamePlus.setLoadWaitTime(Integer.parseInt(mJson.optString("loadWaitTime","")));
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

									// Any non-zero value turns the banner on, unlike the switches
									// above, which need exactly 1. For example, 2 enables the
									// banner, but guest_enable 2 does not enable guest login.
									Assembly.adBannerEnable = (adBanner_enable != 0);

									if (debug_enable == 1) {
										GamePlus.MSG_PROFIX = "GT_";
										GamePlus.MSG_RESETPASS = "GTP#";
										GamePlus.MSG_GUESTUPDATE = "GTU#";
									}
									
									GamePlus.my_getErrorCode(activity, gameId, CHANNEL_MARKET_CODE, needGetCode == 1);

                  // if initialization is success then check if agreement update, if so pop up agreement update dialog
                  if (AgreementUtil.isAgreementNeedUpdate(activity, Assembly.agreementVersion)) {
                    GamePlus.my_updateAgreement(activity);
                  }
                  
									// Set only after all configuration has been applied, so a
									// login arriving before this point gets -10869611.
									initFlag = true;
									GamePlus.my_setGlobalCallback(new GlobalCallback(){
										@Override
										public void callback(Map<?, ?> oData) {
											// The code is compared as a string. On a match,
											// hasLoginView is cleared so that a later login can
											// open the view again, and the initialization callback
											// receives 1 with an empty message.
											if("-10869624".equals(oData.get("code"))){
												hasLoginView = false;
												doCallback(activity, callback, 1, "", new HashMap<String, String>());
											}
										}
									});
									// Success is reported with code 0 through the longer
									// doCallback form; the failure paths below use -10869610
									// instead.
									doCallback(activity, callback, 1, "初始化成功", "", 0, "初始化成功", new HashMap<String, String>());
								} catch (JSONException e) {
									e.printStackTrace();
									doToastAndCallback(activity, callback, 1, "初始化失败:"+e.getMessage(), "", -10869610, "初始化失败", new HashMap<String, String>());
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						// Catches exceptions thrown synchronously by my_initGame or by the
						// configuration request, and reports them with the same -10869610 code
						// used for parse failures.
						doToastAndCallback(activity, callback, 1, "初始化失败:"+e.getMessage(), "", -10869610, "初始化失败", new HashMap<String, String>());
					}
				}
			}
		});
		
	}
	
	/**
	 * 用于Activity中的OnDestory()中调用
	 */
	@Override
	public void destroy(Activity activity) {
		LogDebugger.println("GHome.destroy()");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only initFlag is cleared, so the next initialize call runs the whole setup
				// again.
				initFlag = false;
				LogDebugger.println("GHome.destroy() -> end");
			}
		});
		
	}

	@Override
	public void login(final Activity activity, final IGHomeApi.Callback callback) {
		LogDebugger.println("GHome.login()");
		this.act = activity;
		loginCallback = callback;
		//是否初始化登录
		if(!initFlag){
			// Reported directly with -10869611, not with the 2 that login passes for its other
			// outcomes.
			doCallback(activity, callback, -10869611, "没有初始化", new HashMap<String, String>());
		} else {
			// 判断是否有显示
			if (hasLoginView) {
				// 如果有显示就不处理
				LogDebugger.println("login view existed");
			} else {
				// 记录是否有显示（在调用线程设置，紧接的第二次调用即可看到）
				hasLoginView = true;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GamePlus.my_loginView(activity, new LoginCallback() {

							/**
							 * @param code 返回码
							 * @param message 信息
							 * @param data 信息里面的数据
							 */
							@Override
							public void callback(int code, String message, Map<String, String> data) {
								// 如果成功登录或者是登录failed
								if (code == 0 || code == -100) {
									// Only 0 and -100 clear the flag and send a report. Any other
									// code is ignored here, so the flag stays set and nothing is
									// reported.
									hasLoginView = false;
									doCallback(activity, callback, 2, message, "", code, message, data);
								}
							}

						}, isFullScreen, isPortrait);
					}
				});
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		LogDebugger.println("GHome.onNewIntent()");
		isThirdLogin = intent.getBooleanExtra("thirdLogin",false);
		// 如果调起第三方登陆后，直接调起登陆接口
		if(isThirdLogin){
			// Repeats the login with the activity and callback saved by the last login call.
			login(act, loginCallback);
		}
	}
	
	@Override
	public void logout(final Activity activity, final IGHomeApi.Callback callback) {
		LogDebugger.println("GHome.logout()");

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GamePlus.my_logout(activity, new LogoutCallback() {
					@Override
					public void callback(int code, String message, Map<String, String> data) {
						doCallback(activity, callback, 4, message, "", code, message, data);
					}
				});
			}
		});
	}

	@Override
	public void pay(final Activity activity,final String orderId,final String areaId,final String productId, final String extend, final IGHomeApi.Callback callback){
		// The payment handler is prepared before the payment starts and destroyed in the pay
		// callback; the other overload does the same.
		GHomeWXPayHandler.getInstance().handle();
		LogDebugger.println("GHome.pay() ->orderId="+orderId+" areaId="+areaId+" productId="+productId+" extend="+extend);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
					GamePlus.my_payInGameProduct(activity, orderId, areaId, productId, extend, new PayCallback(){
						@Override
						public void callback(int code, String message, Map<String, String> data) {
							doCallback(activity, callback, 3, message, "", code, message, data);
							GHomeWXPayHandler.getInstance().destroy();
						}
					});
			}
		});
	}
	
	@Override
	public void pay(final Activity activity,final String orderId,final String areaId,final String itemName,final String money, final String extend,final IGHomeApi.Callback callback) {
		GHomeWXPayHandler.getInstance().handle();
		LogDebugger.println("GHome.pay() ->orderId="+orderId+" areaId="+areaId+" itemName="+itemName+" money="+money+" extend="+extend);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
					GamePlus.my_payInGameMoney(activity, orderId, areaId, itemName, money, extend, new PayCallback() {
						@Override
						public void callback(int code, String message, Map<String, String> data) {
							doCallback(activity, callback, 3, message, "", code, message, data);
							GHomeWXPayHandler.getInstance().destroy();
						}
					});
			}
		});
	}

	@Override
	public void doExtend(final Activity activity, final int command,final  Map<String, String> params , final  IGHomeApi.Callback callback) {
		LogDebugger.println("GHome.doExtend() ->command="+command+" params="+ params);
		// The base class gets a null callback, so only this method reports to the caller.
		super.doExtend(activity, command, params, null);
		Map<String, String> outMap = new HashMap<String, String>();
		// Echoes the command as a string; e.g. 1006 becomes "1006".
		outMap.put("doExtendRequestCommand", String.valueOf(command));
		// Three cases: 1006 sets the market code from params, 1009 opens the guest-upgrade view,
		// and any other command gets -10869613.
		if (command == 1006) {
			if (params == null) {
				doCallback(activity, callback, -10869612,
						ErrorCodeUtil.getMessageByErrorCode("-10869612", "参数错误"), new HashMap<String, String>());
			} else {
				String code = params.get("marketCode");
				// A missing "marketCode" key yields null, which is still passed on and still
				// reported as success.
				GamePlus.setMarketCode(code);
				doCallback(activity, callback, 0,
						ErrorCodeUtil.getMessageByErrorCode("0", "操作成功"), outMap);

			}
		} else if (command == 1009) {
			// A successful upgrade is reported only when oData is non-null. Any other code is
			// passed on as it is, with a message looked up by that code that falls back to the
			// SDK's own message.
			GamePlus.my_guestUpgradeView(activity, 
	    			new LoginCallback(){
	    				@Override
	    				public void callback(int code, String message, Map<String, String> oData) {	
	    					System.out.println("MyLoginCallback code " + code );
	    					if(code ==0){	    								    						
	    						if(oData != null){
	    							doCallback(activity, callback, 0, ErrorCodeUtil.getMessageByErrorCode("0", "升级成功"), oData);
	    						}
	    					}
	    					else
	    					{

	    						doCallback(activity, callback, code, ErrorCodeUtil.getMessageByErrorCode(String.valueOf(code), message), oData);
	    					}
	    					
	    				}	    				
	    			}, isFullScreen, isPortrait);
		} else {
			doCallback(activity, callback, -10869613,
					ErrorCodeUtil.getMessageByErrorCode("-10869613", "暂不支持"), outMap);
		}
	}

	@Override
	public String getChannelCode(){
		return CHANNEL_MARKET_CODE;
	}

	/**
	 * 调用扫码SDK
	 * @param activity
	 * @param extend
	 * @param callback
	 */
	@Override
	public void scanQRCode(final Activity activity, String extend, IGHomeApi.Callback callback) {
		LogDebugger.println("GHome.scanQRCode() ->activity="+activity+" , callback="+callback);
		// The Intent below carries no extras, so the request reaches the scan activity only
		// through these static fields; a second scan started before the first ends replaces them.
		QRCodeStaticField.qrcodeCallback = callback;
		QRCodeStaticField.qrcodeActivity = activity;
		QRCodeStaticField.qrcodeExtend = extend;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				activity.startActivity(new Intent(activity, QRCodeScanActivity.class));
			}
		});
		
	}
}
