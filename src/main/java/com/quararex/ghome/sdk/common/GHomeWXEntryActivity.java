/*
 * Brings the app back after a third-party login: it starts the launch activity with the extras it
 * received plus thirdLogin=true, then closes itself.
 */
package com.quararex.ghome.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nornetia.gameplus.log.LogDebugger;

/**
 * 微信第三方登录返回的页面：带上 thirdLogin=true 拉起游戏，GHome.onNewIntent 再次打开登录
 */
public class GHomeWXEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogDebugger.println("GHomeWXEntryActivity.onCreate()");
		// Returns null when the package has no launcher activity, so one must be declared.
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		intent.putExtras(getIntent());
		intent.putExtra("thirdLogin", true);
		// CLEAR_TOP with SINGLE_TOP delivers the intent to the running instance through
		// onNewIntent instead of creating a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
