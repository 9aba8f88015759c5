/*
 * Drives the upgrade module end to end under Robolectric, against a loopback server that serves
 * the version-control file, the V1 query, the package and the report endpoint, and records each
 * request it gets. The tests check the codes of the synchronous checks, the messages sent to U
 * during asynchronous checks and downloads, resume through the Range header, the install intent
 * and the posted reports.
 */
package com.nornetia.gameplus.upgrade;

import static com.nornetia.valkyrie.LoopbackServer.await;
import static com.nornetia.valkyrie.LoopbackServer.awaitUnity;
import static com.nornetia.valkyrie.LoopbackServer.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.nornetia.valkyrie.LoopbackServer;
import com.nornetia.valkyrie.OverrideUnityActivity;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The upgrade module through sdgUpgradeU3dWrap's static calls. The wrap keeps one UpgradeUtility and
 * binds its Unity object once for the whole run, so every test uses the object U. The V2 check
 * waits about 1 s for the address check by design.
 */
@RunWith(UpgradeTest.Runner.class)
public class UpgradeTest {
	/**
	 * Takes all of org.apache.http from the Apache jar: android-all holds a few of its classes
	 * (SSLSocketFactory among them), which don't fit the jar's DefaultHttpClient over HTTPS. The
	 * class is named too, as Robolectric tells sandboxes apart by classes, not packages.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> test) throws InitializationError {
			super(test);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Starts from the default configuration; the exclusions load these classes from the
			// test class path instead of the sandbox.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http")
					.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
		}
	}

	/**
	 * U keys every recorded message, e.g. U + ".onDownloadChange".
	 */
	static final String U = "Upgrade", VERCTRL = "/update/verctrl.json", QUERY = "/update/query";
	/**
	 * Seeded with 5 so the bytes, and their MD5, are the same on every run; 40000 is the total the
	 * progress and resume checks expect.
	 */
	static final byte[] APK = new byte[40000];
	static {
		new Random(5).nextBytes(APK);
	}
	LoopbackServer server;
	/**
	 * An instance field, and JUnit builds a new instance per test, so v2StalledDownloadIsRestarted
	 * can point it at another server without touching other tests.
	 */
	String base = "http://mobileupdate.example/pkg/";
	Activity activity;
	File dir;

	@Before
	public void setUp() throws Exception {
		// Mounted storage with registered stats lets the storage checks pass.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		// The same directory as CommonUtility.STORAGE_DIR under the shadow external storage.
		dir = new File(Environment.getExternalStorageDirectory(), "sdgUpgrade");
		// Each test starts with only the report and package routes; the checks add their JSON
		// routes themselves.
		server = new LoopbackServer(80).route("/update/submit", 200, "ok").route("/pkg/v.apk", 200, APK);
		activity = Robolectric.buildActivity(OverrideUnityActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Stopped after each test, so the next setUp can open a server on the same port.
		server.stop();
	}

	void route(String path, String json) {
		// Lets JSON be written with single quotes, e.g. {'a':1} is served as {"a":1}.
		server.route(path, 200, json.replace('\'', '"'));
	}

	static String md5(byte[] data) throws Exception {
		// %032x pads to 32 digits, since BigInteger drops leading zeros and a digest starting with
		// 0x0a would otherwise give 31 characters.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	/** Channel A1, areas "cn" and "default", packages 0.0.1 and 1.0.1 at base + "v.apk". */
	String verctrl(String open, String test, String md5) {
		// %s takes the version name; each package points at v.apk under base with the real size
		// and the given md5.
		String pack = "{'version_name':'%s','install_package_url':'v.apk','install_package_size':" + APK.length
				+ ",'install_package_md5':'" + md5 + "'}";
		return "{'versions':[{'channel_id':'A1','base_url':'" + base + "','backup_base_url':'x',"
				+ "'areas':[{'ids':['cn','default'],'open_version':'" + open + "','test_version':'" + test + "'}]}],"
				+ "'packages':[{'channel_id':'A1','pack_info':[" + String.format(pack, "0.0.1") + ","
				+ String.format(pack, "1.0.1") + "]}]}";
	}

	static String v1(int rcode, int need, int force) throws Exception {
		// Fills rcode, needUpdate and isForce in that order; version 2.0.0 names the file the
		// auto-update test expects.
		return String.format("{'rcode':%d,'rdesc':'','data':{'needUpdate':%d,'isForce':%d,'latestVersion':'2.0.0',"
				+ "'downloadUrl':'http://mobileupdate.example/pkg/v.apk','md5':'%s','size':%d}}", rcode, need, force,
				md5(APK), APK.length);
	}

	boolean reported(String codes) throws InterruptedException {
		// Polls for up to 3 s for a report whose form body begins with codes, relying on the field
		// order in EventSubmit.sendReport.
		return await(() -> server.hits("/update/submit").stream().anyMatch(h -> h.body.startsWith(codes)), 3000);
	}

	@Test
	public void v2CheckAnswersByVersionControlJson() throws Exception {
		// md5 "x" is enough since this test never downloads.
		route(VERCTRL, verctrl("0.0.1", "1.0.1", "x"));
		// the local 1.0.0 is newer than 0.0.1 (a compare from the last segment says it is older)
		assertEquals(0, sdgUpgradeU3dWrap.InitUpgradeEx(800, "default"));
		new File(dir, "sdgUpdateTest.flag").createNewFile();
		// The flag file is created in the download directory just before the cn check, which then
		// expects 1.
		assertEquals(1, sdgUpgradeU3dWrap.InitUpgradeEx(800, "cn"));
		// An area listed in no ids array answers -5.
		assertEquals(-5, sdgUpgradeU3dWrap.InitUpgradeEx(800, "nowhere"));
		route(VERCTRL, "{");
		// A body that is not valid JSON answers -4.
		assertEquals(-4, sdgUpgradeU3dWrap.InitUpgradeEx(800, "default"));
		// The first request for the control file is a HEAD and goes over HTTPS.
		assertEquals("HEAD", server.hits(VERCTRL).get(0).method);
		assertTrue(server.hits(VERCTRL).get(0).secure);
	}

	@Test
	public void v2DownloadStopsResumesInstallsAndReports() throws Exception {
		route(VERCTRL, verctrl("1.0.1", "1.0.1", md5(APK)));
		long start = System.currentTimeMillis();
		sdgUpgradeU3dWrap.InitUpgradeAsync(U, 800, "default");
		// the address check's wait of 1 s is not on the calling thread
		assertTrue(System.currentTimeMillis() - start < 1000);
		// The answer arrives as a message to U, not as a return value.
		assertTrue(awaitUnity(U + ".onUpgradeInfoResult", 5000).startsWith("{\"code\":1,"));

		File apk = new File(dir, "Valkyrie_1.0.1.apk");
		// 20 ms between chunks slows the download enough for stopUpdate to land part way.
		server.chunkDelayMs = 20;
		sdgUpgradeU3dWrap.startUpdate(U);
		// Waits for progress above 0 out of 40000, so part of the file is on disk before stopping.
		assertTrue(await(() -> String.valueOf(unity(U + ".onDownloadChange"))
				.matches(".*\"progress\":[1-9]\\d*,\"total\":40000.*"), 5000));
		sdgUpgradeU3dWrap.stopUpdate();
		assertTrue(awaitUnity(U + ".onDownloadCancel", 5000) != null);
		long part = apk.length();
		// The partial file survives the cancel so the next start can resume it.
		assertTrue(part > 0 && part < APK.length);

		server.chunkDelayMs = 0;
		sdgUpgradeU3dWrap.startUpdate(U);
		assertTrue(awaitUnity(U + ".onMD5CheckFinish", 10000).startsWith("{\"code\":1,"));
		assertTrue(unity(U + ".onDownloadFinish").startsWith("{\"code\":1,"));
		List<LoopbackServer.Hit> hits = server.hits("/pkg/v.apk");
		// The last package request resumes from exactly the bytes on disk, as HttpUtils.download
		// sets it.
		assertEquals("bytes=" + part + "-", hits.get(hits.size() - 1).range);
		// The intent built by CommonUtility.install for the finished file.
		Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Prefix of the success report, including the app and channel ids.
		assertTrue(reported("type=12&step=02&errType=00&errCode=07&msg=&appId=791000300&channelId=A1"));

		// the complete file with a wrong MD5 is deleted
		route(VERCTRL, verctrl("1.0.1", "1.0.1", "0"));
		// The file left on disk is complete but no longer matches md5 "0".
		assertEquals(1, sdgUpgradeU3dWrap.InitUpgradeEx(800, "default"));
		sdgUpgradeU3dWrap.startUpdate(U);
		// Read without waiting: the file is already complete, so the answer is expected by the
		// time startUpdate returns.
		assertTrue(unity(U + ".onMD5CheckFinish").startsWith("{\"code\":0,"));
		assertFalse(apk.exists());
		// The MD5 failure is reported with step 99.
		assertTrue(reported("type=12&step=99&errType=04&errCode=01"));
	}

	@Test
	public void v1CheckAnswersSyncAndAsync() throws Exception {
		// Bodies and codes pair by index: optional update 2, forced update 1, no update 0, a
		// nonzero rcode 3.
		String[] bodies = { v1(0, 1, 0), v1(0, 1, 1), v1(0, 0, 0), v1(5, 0, 0) };
		int[] codes = { 2, 1, 0, 3 };
		for (int i = 0; i < codes.length; i++) {
			route(QUERY, bodies[i]);
			assertEquals(codes[i], sdgUpgradeU3dWrap.InitUpgrade());
			ShadowLog.clear();
			// The asynchronous check must give U the same code as the synchronous call.
			sdgUpgradeU3dWrap.InitUpgradeAsync(U);
			assertTrue(awaitUnity(U + ".onUpgradeInfoResult", 5000).startsWith("{\"code\":" + codes[i] + ","));
		}
		String query = server.hits(QUERY).get(0).body;
		// The query form carries the game id and the channel.
		assertTrue(query.contains("gameid=791000300") && query.contains("channel=A1"));
		assertTrue(server.hits(QUERY).stream().allMatch(hit -> hit.secure));
	}

	@Test
	public void autoUpdateForcedDialogDownloadsAndNoNetworkIsShown() throws Exception {
		// A forced update, so the dialog must offer no way to cancel.
		route(QUERY, v1(0, 1, 1));
		new UpgradeUtility().startAutoUpdate(activity);
		// The check runs in the background, so the dialog is polled for.
		assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(shadowOf(dialog).isCancelable());
		// The shadow network is not Wi-Fi, so AutoUpgradeCallback adds the mobile-data line.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("流量"));
		// Update passes the callback to startUpdate, which downloads and then installs.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(await(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null, 10000));
		// The installed file name comes from version 2.0.0 in the V1 answer.
		assertTrue(shadowOf(activity.getApplication()).getNextStartedActivity().getData().getPath()
				.endsWith("/Valkyrie2.0.0.apk"));

		// With no active network, isNetworkAvailable answers 0.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals(0, sdgUpgradeU3dWrap.checkNetworkStatus());
		new UpgradeUtility().startAutoUpdate(activity);
		// Expected at once, without polling.
		assertEquals("网络不可用", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void v2StalledDownloadIsRestarted() throws Exception {
		// a separate server: its delay would hold up the reports on the single-threaded main one
		LoopbackServer slow = new LoopbackServer(0).route("/v.apk", 200, APK);
		try {
			slow.chunkDelayMs = 4000;	// 1 KiB each 4 s: about 3 s of each 4 count as stalled
			// url("/") gives the separate server's root as the package base.
			base = slow.url("/");
			route(VERCTRL, verctrl("1.0.1", "1.0.1", md5(APK)));
			assertEquals(1, sdgUpgradeU3dWrap.InitUpgradeEx(800, "default"));
			sdgUpgradeU3dWrap.startUpdate(U);
			// Allows up to 30 s for the stall to be noticed and the download restarted.
			assertTrue(awaitUnity(U + ".onResetDownload", 30000) != null);
			// Removing the delay lets the restarted download finish and pass the MD5 check.
			slow.chunkDelayMs = 0;
			assertTrue(awaitUnity(U + ".onMD5CheckFinish", 15000).startsWith("{\"code\":1,"));
		} finally {
			// Stopped in finally so its port is freed even when an assertion fails.
			slow.stop();
		}
	}
}
