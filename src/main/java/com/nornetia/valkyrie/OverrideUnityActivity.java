/*
 * Hosts the Unity player and forwards each Android lifecycle event and activity result to the
 * GHome singleton, so the SDK follows this activity's state. On create it initializes the SDK and
 * sends the result to the Unity object GHomeUnityAPI as one JSON string holding code, message and
 * data. On create and on every resume it also checks whether the activity was opened by a VIEW
 * intent and passes that URL to Unity.
 */
package com.nornetia.valkyrie;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.quararex.ghome.sdk.GHome;
import com.quararex.ghome.sdk.common.IGHomeApi;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OverrideUnityActivity extends UnityPlayerActivity {



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GHome.getInstance().create(this);
		// UnitySendMessage takes a single string argument, so the three callback values are packed
		// into one JSON object; e.g. code 0, message "ok" and an empty map give
		// {"code":0,"message":"ok","data":{}}.
		GHome.getInstance().initialize(this, "791000300", new IGHomeApi.Callback() {

			@Override
			public void callback(int code, String message, Map<String, String> data) {
				JSONObject json = new JSONObject();
				try {
					json.put("code", code);
					json.put("message", message);
					json.put("data", new JSONObject(data));

					UnityPlayer.UnitySendMessage("GHomeUnityAPI", "OnInitialize", json.toString());
				} catch (JSONException e) {
					Log.e("OverrideUnityActivity", e.toString());
				}

			}

		});

		checkUrlScheme();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		GHome.getInstance().destroy(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		GHome.getInstance().resume(this);
		// Runs on every resume; a VIEW intent is handled once, so only a new one reaches Unity here.
		checkUrlScheme();
	}

	@Override
	public void onPause() {
		super.onPause();
		GHome.getInstance().pause(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		GHome.getInstance().start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GHome.getInstance().stop(this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets checkUrlScheme in the onResume that follows read this
		// new intent instead of the one that first started the activity.
		setIntent(intent);
		GHome.getInstance().onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GHome.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onLowMemory() {
		// Forwards the system's low-memory signal to the Unity object PerformanceMonitor with an
		// empty payload.
		UnityPlayer.UnitySendMessage("PerformanceMonitor","DidReceiveMemoryWarning","");
	}

	/**
	 * Acts only on a VIEW intent whose data is non-null. The URL is stored under its own scheme as
	 * the key, so two links with the same scheme leave only the later one saved.
	 */
	private void checkUrlScheme() {
		// 应用被外部url调起，取得url
		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			Context context = getApplicationContext();
			if (null != uri) {
				String uriString = uri.toString();
				// Save the URL in SharedPreferences
				SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(uri.getScheme(), uriString);
				// commit writes synchronously, so the URL is already stored when Unity receives
				// the message below.
				editor.commit();

				UnityPlayer.UnitySendMessage("SchemeReceiver", "TriggerOpenURL", uriString);
				intent.setAction(null);	// handled: a later resume doesn't send it again

			}
		}
	}
}
