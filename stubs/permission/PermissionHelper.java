package permission;

import android.content.Context;
import android.os.Process;

/** Stand-in for the AndroidX permission check: the framework's check for this process. */
public final class PermissionHelper {
    private PermissionHelper() {
    }

    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
