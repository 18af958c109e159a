/*
 * Stand-in for the WeChat sign-in service that the uni-app runtime ships (a sign-in service, not rebuilt
 * here): the Activity that WeChat starts with its answer. It reads that Intent, answers not signed in
 * (RESULT_CANCELED) and finishes. Nothing makes it answer signed in.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AbsWXCallbackActivity", "WeChat sign-in callback, not signed in: " + getIntent());
        setResult(RESULT_CANCELED);
        finish();
    }
}
