/*
 * Stand-in for the uni-app runtime (the host program that loads this plug-in): the base of a native
 * module. The page that creates the module sets mWXSDKInstance and hands the Activity's result and
 * destroy on to it.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

/**
 * This stub lacks the real base's resume, pause and permission-result hooks.
 */
public class UniModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onActivityDestroy() {
    }
}
