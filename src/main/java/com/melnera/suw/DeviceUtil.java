/*
 * Gathers app and device details from PackageManager, Build and the display, and getUserAgent
 * joins them into one percent-encoded user-agent string. Each package lookup catches its own
 * failure and returns a default, so getUserAgent still builds a string when those lookups fail.
 */
package com.melnera.suw;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceUtil {

    public static String getUserAgent(final Context context) {

        long vcode = getVersionCode(context);

        // Example before encoding: "com.melnera.suw/12/1.2.0 (Brand; Model; Android 10;
        // Screen/1080*2340)".
        final String userAgent = String.format("%s/%d/%s (%s; %s; Android %s; Screen/%s)",
                getPackageName(context), //pkgname
                vcode, //vcode
                getVersionName(context),//vname
                Build.BRAND,
                Build.MODEL,
                Build.VERSION.RELEASE,
                getResolution(context));

        // Uri.encode escapes spaces, slashes and semicolons but keeps letters, digits and
        // characters such as parentheses, so the example becomes
        // com.melnera.suw%2F12%2F1.2.0%20(Brand%3B%20Model%3B and so on.
        return Uri.encode(userAgent);
    }

    public static String getPackageName(final Context context) {
        String packageName = "";
        try {
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return packageName;
    }


    public static String getVersionName(final Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    public static long getVersionCode(final Context context) {
        // Stays 1 when the lookup fails.
        long version = 1;
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 getLongVersionCode also holds the major version in its upper 32 bits;
            // earlier releases only have the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                version = packageInfo.getLongVersionCode();
            } else {
                version = packageInfo.versionCode;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    public static String getResolution(final Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        // Width and height in pixels joined by an asterisk, for example 1080*2340.
        return dm.widthPixels + "*" + dm.heightPixels;
    }
}
