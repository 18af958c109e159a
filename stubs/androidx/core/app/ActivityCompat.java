/*
 * Stand-in for androidx.core (served only by Google's repository, which this build cannot reach): the
 * permission request that this plug-in calls.
 */
package androidx.core.app;

import android.app.Activity;

import androidx.core.content.ContextCompat;

/**
 * Unlike androidx, this has no fallback for Android versions below 6.
 */
public class ActivityCompat extends ContextCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
