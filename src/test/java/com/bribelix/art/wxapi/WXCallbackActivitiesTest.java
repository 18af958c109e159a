/*
 * Starts each callback activity by an explicit component in the app's package. It checks that the
 * package manager resolves the intent to that same exported class, and that setup leaves the
 * activity finishing with RESULT_CANCELED.
 */
package com.bribelix.art.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WeChat starts its callbacks by the app's package and the activity's exact class name. */
@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivitiesTest {

    private static void startsAndAnswersCanceled(Class<? extends Activity> type) {
        // The command-type extra is the only input given, so the cancel answer follows from the
        // activity's own handling.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setComponent(new ComponentName("com.bribelix.art", type.getName()))
                .putExtra("_wxapi_command_type", 1);
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        // A manifest entry under any other class name would resolve differently, or not at all,
        // and fail here.
        assertEquals(type.getName(), resolved.activityInfo.name);
        assertTrue(resolved.activityInfo.exported);

        Activity activity = Robolectric.buildActivity(type, intent).setup().get();

        // Checked right after setup, so the activity must finish during its own
        // create/start/resume.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void signInCallbackResolvesStartsAndAnswersNotSignedIn() {
        startsAndAnswersCanceled(WXEntryActivity.class);
    }

    @Test
    public void payCallbackResolvesStartsAndAnswersUnpaid() {
        startsAndAnswersCanceled(WXPayEntryActivity.class);
    }
}
