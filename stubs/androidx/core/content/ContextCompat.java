/*
 * Stand-in for androidx.core (served only by Google's repository, which this build cannot reach): the
 * permission check that this plug-in calls.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
