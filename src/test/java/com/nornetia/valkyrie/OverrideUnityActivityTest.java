/*
 * Drives OverrideUnityActivity through Robolectric and reads what it sent Unity via
 * LoopbackServer.unity. The tests check the initialize result sent on setup, VIEW URLs forwarded
 * to Unity and stored in shared preferences under their scheme, and the low-memory warning.
 */
package com.nornetia.valkyrie;

import static com.nornetia.valkyrie.LoopbackServer.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OverrideUnityActivityTest {
	@Test
	public void startSendsInitializeResult() throws Exception {
		// setup runs create, start, resume and the following lifecycle steps, and that is where
		// initialization is sent to Unity.
		Robolectric.buildActivity(OverrideUnityActivity.class).setup();
		String message = unity("GHomeUnityAPI.OnInitialize");
		assertNotNull(message);
		assertEquals(0, new JSONObject(message).getInt("code"));
	}

	@Test
	public void viewUrlIsStoredUnderSchemeAndSentToUnity() {
		ActivityController<OverrideUnityActivity> controller = Robolectric.buildActivity(OverrideUnityActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("valkyrie://open?room=1"))).setup();
		OverrideUnityActivity activity = controller.get();
		assertEquals("valkyrie://open?room=1", unity("SchemeReceiver.TriggerOpenURL"));
		// The preferences file is named after the package, and the key is the URI scheme.
		assertEquals("valkyrie://open?room=1", activity.getSharedPreferences(activity.getPackageName(), 0).getString("valkyrie", null));

		// The new intent arrives between pause and resume, as it would for a running activity. A
		// second scheme gets its own key, and unity returns the newest message.
		controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("other://gift"))).resume();
		assertEquals("other://gift", unity("SchemeReceiver.TriggerOpenURL"));
		assertEquals("other://gift", activity.getSharedPreferences(activity.getPackageName(), 0).getString("other", null));
	}

	@Test
	public void lowMemoryWarnsUnity() {
		Robolectric.buildActivity(OverrideUnityActivity.class).setup().get().onLowMemory();
		assertTrue(unity("PerformanceMonitor.DidReceiveMemoryWarning") != null);
	}
}
