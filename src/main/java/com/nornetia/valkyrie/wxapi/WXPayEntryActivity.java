package com.nornetia.valkyrie.wxapi;

import com.quararex.ghome.sdk.common.GHomeWXPayActivity;

/**
 * 微信支付回调
 *
 */
public class WXPayEntryActivity extends GHomeWXPayActivity {
	
}
