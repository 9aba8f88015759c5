package com.nornetia.valkyrie.wxapi;

import com.quararex.ghome.sdk.common.GHomeWXEntryActivity;

/**
 * 微信回调
 *
 */
public class WXEntryActivity extends GHomeWXEntryActivity {

}
