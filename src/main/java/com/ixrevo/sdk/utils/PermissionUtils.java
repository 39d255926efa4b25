package com.ixrevo.sdk.utils;

import android.app.Activity;
import android.os.Build;

import com.ixrevo.adss.utils.PackageUtils;
import com.ixrevo.sdk.Library;

/**
 * Runtime permission checks and requests.
 */
public class PermissionUtils {

    private static final int REQUEST_CODE_PERMISSION = 20003;

    public static boolean hasPermission(String permission) {
        return PackageUtils.checkGrantedPermissions(Library.getApplicationContext(), permission);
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
