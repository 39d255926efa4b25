package com.ixrevo.sdk.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.ixrevo.sdk.Library;

/**
 * Runtime permission checks and requests.
 */
public class PermissionUtils {

    private static final int REQUEST_CODE_PERMISSION = 20003;

    public static boolean hasPermission(String permission) {
        try {
            return Library.getApplicationContext().checkPermission(permission, Process.myPid(), Process.myUid())
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Asks the user from the given activity (Android 6+; older versions grant at install).
     */
    public static void requestPermission(Activity activity, String permission) {
        try {
            if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.requestPermissions(new String[]{permission}, REQUEST_CODE_PERMISSION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
