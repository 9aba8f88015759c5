/*
 * Exercises GHome on a live OverrideUnityActivity, with GamePlus answering locally: logins through
 * an account dialog, payments always answered as unpaid on a later main-looper pass. The tests
 * cover initialization, login, logout, payment, doExtend commands, QR scanning from camera frames
 * and the WeChat entry activities. Each test starts from configuration "{}" and a freshly set-up
 * activity, and destroys that activity afterwards. Rec keeps the last answer. Dialog buttons are
 * pressed through shadows, and the main looper is idled so that posted callbacks run.
 */
package com.quararex.ghome.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nornetia.gameplus.GamePlus;
import com.nornetia.valkyrie.LoopbackServer;
import com.nornetia.valkyrie.OverrideUnityActivity;
import com.nornetia.valkyrie.wxapi.WXEntryActivity;
import com.nornetia.valkyrie.wxapi.WXPayEntryActivity;
import com.quararex.ghome.sdk.common.IGHomeApi;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GHomeTest {
	/** Keeps the last answer. */
	static class Rec implements IGHomeApi.Callback {
		/**
		 * 99 means no answer yet; the scan test relies on it staying 99 after a frame with no
		 * code.
		 */
		int code = 99;
		String message;
		Map<String, String> data;

		@Override
		public void callback(int code, String message, Map<String, String> data) {
			this.code = code;
			this.message = message;
			this.data = data;
		}
	}

	private final GHome g = GHome.getInstance();
	private final Rec rec = new Rec();
	private ActivityController<OverrideUnityActivity> controller;
	private OverrideUnityActivity act;

	@Before
	public void start() {
		// GamePlus.appConfiguration is static, and my_getAppConfiguration hands it back, so it is
		// reset in case an earlier test changed it.
		GamePlus.appConfiguration = "{}";
		controller = Robolectric.buildActivity(OverrideUnityActivity.class).setup();
		act = controller.get();
	}

	@After
	public void end() {
		controller.destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog d, String account, int which) {
		// The dialog's view is GamePlus's EditText. A null account leaves it as it is, which is
		// used for the close button.
		if (account != null) ((EditText) shadowOf(d).getView()).setText(account);
		d.getButton(which).performClick();
		// Runs whatever the click posted to the main looper.
		idle();
	}

	@Test
	public void initializeAppliesConfigurationOnceUntilDestroy() {
		// The activity initializes during setup, so it is torn down and rebuilt for the new
		// configuration to be read.
		controller.destroy();
		GamePlus.appConfiguration = "{\"log_enable\":1,\"orientation\":2,\"debug_enable\":1}";
		controller = Robolectric.buildActivity(OverrideUnityActivity.class).setup();
		act = controller.get();
		assertTrue(LoopbackServer.unity("GHomeUnityAPI.OnInitialize").contains("\"code\":0"));
		assertTrue(GamePlus.logEnabled);
		assertEquals("GT_", GamePlus.MSG_PROFIX);
		assertEquals("GTU#", GamePlus.MSG_GUESTUPDATE);

		GamePlus.appConfiguration = "not json";
		// A second initialize without destroy answers 0 even though the configuration is now
		// unparsable, so the configuration is not read again.
		g.initialize(act, "791000300", rec);
		assertEquals(0, rec.code);

		g.destroy(act);
		// After destroy, initialize reads the bad JSON, answers this error code and shows a toast.
		g.initialize(act, "791000300", rec);
		assertEquals(-10869610, rec.code);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("初始化失败:"));
	}

	@Test
	public void loginOpensOneViewAndAnswersIt() {
		g.destroy(act);
		g.login(act, rec);
		// Login before initialize answers an error code instead of opening a view.
		assertEquals(-10869611, rec.code);
		Rec init = new Rec();
		g.initialize(act, "791000300", init);
		assertEquals(0, init.code);

		g.login(act, rec);
		g.login(act, rec);
		// While a login view is open, a second login opens no further dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		click(dialog(), "tester", AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, rec.code);
		assertEquals("tester", rec.data.get("userid"));

		g.login(act, rec);
		click(dialog(), "", AlertDialog.BUTTON_POSITIVE);
		// GamePlus answers -100 for a blank account.
		assertEquals(-100, rec.code);

		g.login(act, rec);
		click(dialog(), null, AlertDialog.BUTTON_NEGATIVE);
		// Closing the dialog makes GamePlus call its global callback, and that reaches the
		// callback given to initialize as code 1.
		assertEquals(1, init.code);
		g.login(act, rec);
		// After a close, login can open a view again; this is the fourth dialog of the test.
		assertEquals(4, ShadowDialog.getShownDialogs().size());
		assertTrue(dialog().isShowing());
		// Closes it so no dialog stays open.
		click(dialog(), null, AlertDialog.BUTTON_NEGATIVE);
	}

	@Test
	public void logoutAndPayAnswerAndPaymentPendsUntilAnswered() {
		g.logout(act, rec);
		assertEquals(0, rec.code);

		g.pay(act, "o1", "a1", "p1", "x", rec);
		// The payment is pending: the WeChat pay handler is busy, and rec keeps 0 until the posted
		// unpaid answer runs.
		assertTrue(GHomeWXPayHandler.getInstance().isHandling());
		assertEquals(0, rec.code);
		idle();
		assertNotEquals(0, rec.code);
		assertEquals("o1", rec.data.get("orderId"));
		assertFalse(GHomeWXPayHandler.getInstance().isHandling());

		rec.code = 0;
		// The item-and-amount variant pends and answers the same way.
		g.pay(act, "o2", "a1", "item", "6", "x", rec);
		assertTrue(GHomeWXPayHandler.getInstance().isHandling());
		idle();
		assertNotEquals(0, rec.code);
		assertEquals("o2", rec.data.get("orderId"));
		assertFalse(GHomeWXPayHandler.getInstance().isHandling());
	}

	@Test
	public void doExtendCommands() {
		g.doExtend(act, 1006, Collections.singletonMap("marketCode", "M9"), rec);
		assertEquals(0, rec.code);
		assertEquals("1006", rec.data.get("doExtendRequestCommand"));
		assertEquals("M9", GamePlus.marketCode);

		// 1006 requires a marketCode parameter, so null params give an error.
		g.doExtend(act, 1006, null, rec);
		assertEquals(-10869612, rec.code);

		g.doExtend(act, 1009, null, rec);
		// 1009 opens GamePlus's guest-upgrade dialog, answered like a login.
		click(dialog(), "guest1", AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, rec.code);
		assertEquals("guest1", rec.data.get("userid"));

		g.doExtend(act, 1234, null, rec);
		assertEquals(-10869613, rec.code);
		// An unknown command answers an error and echoes the command number.
		assertEquals("1234", rec.data.get("doExtendRequestCommand"));
	}

	private QRCodeScanActivity scan() {
		g.scanQRCode(act, "ext1", rec);
		Intent started = shadowOf(act).getNextStartedActivity();
		assertEquals(QRCodeScanActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric only records started activities, so the scanner is built from the captured
		// intent.
		return Robolectric.buildActivity(QRCodeScanActivity.class, started).setup().get();
	}

	@Test
	public void scanQRCodeReadsCameraFrames() throws Exception {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// A back camera and the CAMERA permission let the scanner open and preview.
		ShadowCamera.addCameraInfo(0, info);
		shadowOf(act.getApplication()).grantPermissions(Manifest.permission.CAMERA);

		QRCodeScanActivity scanner = scan();
		Camera camera = scanner.camera;
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A YUV 4:2:0 frame: a full-size luminance plane plus half as many bytes of chroma.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// An all-white frame holds no code, so no answer is given.
		Arrays.fill(frame, (byte) 255);
		shadowOf(camera).invokePreviewCallback(frame.clone());
		assertEquals(99, rec.code);

		BitMatrix m = new QRCodeWriter().encode("hello qr", BarcodeFormat.QR_CODE, 300, 300);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				if (m.get(x, y)) frame[y * size.width + x] = 0;
		shadowOf(camera).invokePreviewCallback(frame);
		assertEquals(0, rec.code);
		assertEquals("hello qr", rec.data.get("qrcode"));
		assertEquals("ext1", rec.data.get("extend"));
		// After a successful decode the camera is released and the scanner finishes.
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(scanner.isFinishing());

		rec.code = 0;
		scanner = scan();
		scanner.onBackPressed();
		// Backing out answers a nonzero code and also finishes the scanner.
		assertNotEquals(0, rec.code);
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void wechatReturnsBringTheGameBack() {
		g.login(act, rec);
		// Closing the dialog leaves no dialog showing, so the one opened later is the second
		// shown.
		click(dialog(), null, AlertDialog.BUTTON_NEGATIVE);
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("k", "v")).setup().get();
		Intent back = shadowOf(wx).getNextStartedActivity();
		assertEquals(OverrideUnityActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("thirdLogin", false));
		assertEquals("v", back.getStringExtra("k"));
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		// Masks out other flags; only these two are required.
		assertEquals(flags, back.getFlags() & flags);
		assertTrue(wx.isFinishing());
		// Delivering the return intent, which has thirdLogin set, opens a new login dialog.
		controller.newIntent(back);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		click(dialog(), "tester", AlertDialog.BUTTON_POSITIVE);
		assertEquals("tester", rec.data.get("userid"));

		g.pay(act, "o1", "a1", "p1", "x", rec);
		WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
		// While a payment is pending, WXPayEntryActivity returns to the game and finishes.
		back = shadowOf(pay).getNextStartedActivity();
		assertEquals(OverrideUnityActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(pay.isFinishing());
		idle();
		pay = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
		// Once idle has answered the payment, nothing is pending, so it starts nothing but still
		// finishes.
		assertNull(shadowOf(pay).getNextStartedActivity());
		assertTrue(pay.isFinishing());
	}
}
