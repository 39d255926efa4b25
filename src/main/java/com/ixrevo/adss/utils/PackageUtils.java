/*
 * Reads facts about installed packages through PackageManager: this app's version name, version
 * code and install time; the non-system apps; whether permissions are granted or a package exists;
 * whether a package is a system app; and a hash of a package's signing certificate. Most methods
 * catch failures and return "", 0 or false. isSystemApp and isUserApp instead let
 * NameNotFoundException reach the caller.
 */
package com.ixrevo.adss.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PackageUtils {

    /**
     * @param context
     * @return true if device support camera hardware
     */
    public static boolean isCameraSupport(Context context) {
        // FEATURE_CAMERA reports a camera facing away from the screen, so a device with only a
        // front camera returns false.
        return context.getPackageManager().hasSystemFeature
                (PackageManager.FEATURE_CAMERA);
    }

    /**
     * Get current app version name
     *
     * @param context
     * @return
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            // Flags of 0 request no extra sections. Any failure falls through to "".
            PackageInfo info = manager.getPackageInfo(context.getPackageName(),
                    0);
            return info.versionName;
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * Get current app version code
     *
     * @param context
     * @return
     */
    public static int getAppBuildNumber(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(),
                    0);
            // Returns the manifest version code as an int, or 0 on failure.
            return info.versionCode;
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * Install time of this app in milliseconds since the epoch, or 0 when it cannot be read.
     */
    public static long getFirstInstallTime(Context context) {
        try {
            return getFirstInstallTime(context, context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Although declared to throw NameNotFoundException, the broad catch inside handles it, so an
     * unknown package gives 0 instead of an exception.
     */
    public static long getFirstInstallTime(Context context, String packagename)
            throws PackageManager.NameNotFoundException {
        try {
            PackageInfo packinfo = context.getPackageManager().getPackageInfo(
                    packagename, 0);
            // firstInstallTime exists from Gingerbread on. Earlier releases fall back to the
            // last-modified time of the current APK file.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                return packinfo.firstInstallTime;
            } else {
                File apkFile = new File(packinfo.applicationInfo.sourceDir);
                return apkFile.lastModified();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Get list info of all user installed app
     *
     * @param context
     * @return
     */
    public static List<ApplicationInfo> getInstalledApplicationInfos(
            Context context) {
        // GET_META_DATA also fills each entry's metaData bundle.
        List<ApplicationInfo> packages = context.getPackageManager()
                .getInstalledApplications(PackageManager.GET_META_DATA);
        List<ApplicationInfo> appInfos = new ArrayList<>();
        for (ApplicationInfo info : packages) {
            // Skips every entry flagged FLAG_SYSTEM, which includes system apps that have been
            // updated, since those keep the flag.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            } else {
                appInfos.add(info);
            }
        }
        return appInfos;
    }

    /**
     * check if permissions granted
     *
     * @param context
     * @param permission
     * @return
     */
    public static boolean checkGrantedPermissions(Context context,
                                                  String permission) {
        // A call with a single String resolves to this overload instead of the varargs one; both
        // wrap their input in a list for the List version.
        return checkGrantedPermissions(context, Arrays.asList(permission));
    }

    /**
     * check if permissions granted
     *
     * @param context
     * @param permissions
     * @return
     */
    public static boolean checkGrantedPermissions(Context context, String... permissions) {
        return checkGrantedPermissions(context, Arrays.asList(permissions));
    }

    /**
     * check if permissions granted
     *
     * @param context
     * @param permissions
     * @return
     */
    public static boolean checkGrantedPermissions(Context context, List<String> permissions) {
        // Returns true only when every permission is granted. An empty list gives true, while a
        // null list or any exception gives false.
        try {
            for (String permission : permissions) {
                if (context.checkCallingOrSelfPermission(permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isPackageInstalled(Context context, String packname) {
        try {
            // Installed means the lookup succeeds. Only NameNotFoundException is turned into
            // false, so other failures reach the caller.
            context.getPackageManager()
                    .getApplicationInfo(packname, 0);
            return true;
        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Throws NameNotFoundException for a package that is not installed, and isUserApp passes it
     * on.
     */
    public static boolean isSystemApp(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
        return ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    public static boolean isUserApp(Context context, String packageName) throws PackageManager.NameNotFoundException {
        return !isSystemApp(context, packageName);
    }

    public static String getSignature(Context context, String packageName) {
        try {
            // Only signatures[0] is hashed, so for a package with several signing certificates the
            // others are ignored.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures.length > 0) {
                Signature signature = info.signatures[0];
                // "SHA" is the Java security name for SHA-1. Flag 0 in Base64.encode is DEFAULT,
                // so the returned key ends with a line break.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String key = new String(Base64.encode(md.digest(), 0));
                Log.e("hash key", key);
                return key;
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("name not found", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also returned when the package reports no signatures.
        return "";
    }
}
