/*
 * Adds no members, so every behavior comes unchanged from AbsWXPayCallbackActivity.
 */
package com.bribelix.art.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity{
}
