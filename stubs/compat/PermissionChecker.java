package compat;

import android.content.Context;

import permission.PermissionHelper;

/** Stand-in for the AndroidX permission check, the same thing as PermissionHelper. */
public final class PermissionChecker {
    private PermissionChecker() {
    }

    /**
     * No app-op check here, unlike AndroidX.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return PermissionHelper.checkPermission(context, permission);
    }
}
