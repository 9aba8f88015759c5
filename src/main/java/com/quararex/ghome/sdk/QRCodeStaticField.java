/*
 * Static slots through which the caller's activity, callback and extend text reach the scan page;
 * nothing here clears them, so they keep the last values set.
 */
package com.quararex.ghome.sdk;

import android.app.Activity;

import com.quararex.ghome.sdk.common.IGHomeApi;

/**
 * GHome.scanQRCode 交给 QRCodeScanActivity 的参数（扫码页面不带 extras 启动）
 */
public class QRCodeStaticField {
	public static IGHomeApi.Callback qrcodeCallback;
	public static Activity qrcodeActivity;
	public static String qrcodeExtend;
}
