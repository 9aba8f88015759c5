/*
 * Process-wide flag that the pay-return page reads to see whether a payment is in progress; the
 * single instance is created on first use without locking.
 */
package com.quararex.ghome.sdk;

/**
 * 记录是否有微信支付在进行：pay 调用时 handle()，支付回调后 destroy()
 */
public class GHomeWXPayHandler {
	private static GHomeWXPayHandler instance;
	private boolean handling = false;

	public static GHomeWXPayHandler getInstance() {
		if (instance == null) {
			instance = new GHomeWXPayHandler();
		}
		return instance;
	}

	public void handle() {
		handling = true;
	}

	public void destroy() {
		handling = false;
	}

	public boolean isHandling() {
		return handling;
	}
}
