/*
 * Scans a QR code with the back camera without showing a preview: it decodes each preview frame
 * until one yields a code, then passes the text and the stored extend value to the callback saved
 * in QRCodeStaticField and closes. Every exit goes through answer with a code: 0 on success, -1 on
 * back press, -2 when camera permission is refused, -3 when no back camera exists or it fails to
 * open. answer releases the camera before calling back and finishing, and onDestroy releases it
 * again for exits that skip answer. The static fields must be set before the page starts.
 */
package com.quararex.ghome.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.nornetia.gameplus.log.LogDebugger;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * 扫码页面：打开后置相机，逐帧识别二维码，把结果经 GHome 回调给 scanQRCode 的调用者
 */
public class QRCodeScanActivity extends Activity implements Camera.PreviewCallback {
	/**
	 * The only permission request this page makes, so the result handler does not check the code.
	 */
	private static final int REQUEST_CAMERA = 1;
	Camera camera;
	private SurfaceTexture texture;
	/**
	 * Shared across frames; onCreate limits it to QR codes so other formats are not tried on each
	 * frame.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogDebugger.println("QRCodeScanActivity.onCreate()");
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		reader.setHints(hints);
		// 没有相机权限时先申请
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
		} else {
			openCamera();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array, as after an interrupted request, counts as a refusal.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			answer(-2, "没有相机权限", new HashMap<String, String>());
		}
	}

	private void openCamera() {
		// 找后置相机
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Takes the first back-facing camera and returns right after it, so a failure there does
		// not try another camera.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				try {
					camera = Camera.open(i);
					// 预览画面不显示，只取帧
					texture = new SurfaceTexture(0);
					camera.setPreviewTexture(texture);
					camera.setPreviewCallback(this);
					camera.startPreview();
				} catch (Exception e) {
					e.printStackTrace();
					answer(-3, "相机打开失败", new HashMap<String, String>());
				}
				return;
			}
		}
		// Reached only when no camera faces back.
		answer(-3, "没有可用的相机", new HashMap<String, String>());
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		// NV21 帧的前 width*height 字节是亮度（Y）
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			// Throws ReaderException when the frame holds no readable code.
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			Map<String, String> map = new HashMap<String, String>();
			map.put("qrcode", result.getText());
			map.put("extend", QRCodeStaticField.qrcodeExtend);
			answer(0, "扫码成功", map);
		} catch (ReaderException e) {
			// 这一帧没有二维码，等下一帧
		} finally {
			// Reset after every frame, found or not, so nothing from this frame carries into the
			// next decode.
			reader.reset();
		}
	}

	@Override
	public void onBackPressed() {
		answer(-1, "取消扫码", new HashMap<String, String>());
	}

	@Override
	protected void onDestroy() {
		// Safe after answer has already released, because releaseCamera clears both fields.
		releaseCamera();
		super.onDestroy();
	}

	private void answer(int code, String message, Map<String, String> data) {
		LogDebugger.println("QRCodeScanActivity.answer() ->code=" + code + " data=" + data);
		// Released before the callback, so no more frames reach onPreviewFrame while it runs.
		releaseCamera();
		GHome.getInstance().doCallback(QRCodeStaticField.qrcodeActivity, QRCodeStaticField.qrcodeCallback, code, message, data);
		finish();
	}

	private void releaseCamera() {
		if (camera != null) {
			// Callback cleared before stopping, so no late frame arrives for a camera that is
			// being released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (texture != null) {
			texture.release();
			texture = null;
		}
	}
}
