/*
 * Closes at once, first bringing the app's launch activity back to the front only while
 * GHomeWXPayHandler reports a payment in progress.
 */
package com.quararex.ghome.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nornetia.gameplus.log.LogDebugger;
import com.quararex.ghome.sdk.GHomeWXPayHandler;

/**
 * 微信支付返回的页面：有支付在进行时拉起游戏；支付结果由 GamePlus 的支付回调送达
 */
public class GHomeWXPayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogDebugger.println("GHomeWXPayActivity.onCreate()");
		if (GHomeWXPayHandler.getInstance().isHandling()) {
			Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
			// The running launch activity receives the intent through onNewIntent rather than a
			// new instance being created.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		// Finishes either way, so this page never stays on screen.
		finish();
	}
}
