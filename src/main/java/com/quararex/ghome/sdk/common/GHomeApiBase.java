/*
 * Shared base of IGHomeApi implementations: the lifecycle hooks from create to stop and
 * onActivityResult only log, doExtend logs the command without answering, and results go out
 * through the doCallback overloads. The long overload logs api, detail and extend and then
 * delegates to the short one, which logs again and invokes the callback directly on the calling
 * thread. doToastAndCallback shows the detail text first. destroy, onNewIntent and the business
 * methods are left to subclasses, since the class is abstract.
 */
package com.quararex.ghome.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.nornetia.gameplus.log.LogDebugger;

import java.util.Map;

/**
 * IGHomeApi 的公共部分：生命周期调用只记日志，结果统一经 doCallback 回调。
 */
public abstract class GHomeApiBase implements IGHomeApi {

	@Override
	public void create(Activity activity) {
		LogDebugger.println("GHome.create()");
	}

	@Override
	public void start(Activity activity) {
		LogDebugger.println("GHome.start()");
	}

	@Override
	public void resume(Activity activity) {
		LogDebugger.println("GHome.resume()");
	}

	@Override
	public void pause(Activity activity) {
		LogDebugger.println("GHome.pause()");
	}

	@Override
	public void stop(Activity activity) {
		LogDebugger.println("GHome.stop()");
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		LogDebugger.println("GHome.onActivityResult() ->requestCode=" + requestCode + " resultCode=" + resultCode);
	}

	/**
	 * 这里不认识任何命令，只记日志；由子类回调结果
	 */
	@Override
	public void doExtend(Activity activity, int command, Map<String, String> params, IGHomeApi.Callback callback) {
		// A caller that relies on this version waits forever, as the callback is never invoked; a
		// subclass handling a command must answer itself.
		LogDebugger.println("GHomeApiBase.doExtend() ->command=" + command);
	}

	/**
	 * 在调用者的线程上直接回调
	 */
	public void doCallback(Activity activity, IGHomeApi.Callback callback, int code, String message, Map<String, String> data) {
		LogDebugger.println("GHome.doCallback() ->code=" + code + " message=" + message + " data=" + data);
		// callback must not be null.
		callback.callback(code, message, data);
	}

	/**
	 * @param api 1 初始化，2 登录，3 支付，4 登出
	 * @param detail 详细信息
	 * @param extend 扩展信息
	 */
	public void doCallback(Activity activity, IGHomeApi.Callback callback, int api, String detail, String extend, int code, String message, Map<String, String> data) {
		LogDebugger.println("GHome.doCallback() ->api=" + api + " detail=" + detail + " extend=" + extend);
		doCallback(activity, callback, code, message, data);
	}

	/**
	 * 先用 Toast 显示 detail，再回调
	 */
	public void doToastAndCallback(Activity activity, IGHomeApi.Callback callback, int api, String detail, String extend, int code, String message, Map<String, String> data) {
		// Toast.makeText needs a thread with a Looper, so this overload should run on the main
		// thread.
		Toast.makeText(activity, detail, Toast.LENGTH_SHORT).show();
		doCallback(activity, callback, api, detail, extend, code, message, data);
	}
}
