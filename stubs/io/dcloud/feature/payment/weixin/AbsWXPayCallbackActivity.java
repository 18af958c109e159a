/*
 * Stand-in for the WeChat payment service that the uni-app runtime ships (a payment service, not rebuilt
 * here): the Activity that WeChat starts with the payment's result. It reads that Intent, answers unpaid
 * (RESULT_CANCELED) and finishes. Nothing makes it answer paid.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AbsWXPayCallbackActivity", "WeChat payment callback, unpaid: " + getIntent());
        setResult(RESULT_CANCELED);
        finish();
    }
}
