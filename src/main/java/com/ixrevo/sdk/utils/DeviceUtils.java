package com.ixrevo.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Device facts sent with every request.
 */
public class DeviceUtils {

    private static final String SHARED_PREF_DEVICE_ID = "shared_pref_device_id";

    public static String getDevice() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * "android-" and the release, as the ad library sends it (it does not use the context).
     */
    public static String getOSInfo() {
        return com.ixrevo.adss.utils.Utils.getVersionOS(null);
    }

    /**
     * Width by height in pixels, e.g. "1080x1920".
     */
    public static String getResolution(Context context) {
        return com.ixrevo.adss.utils.DeviceUtils.getScreenWidthInPixels(context) + "x"
                + com.ixrevo.adss.utils.DeviceUtils.getScreenHeightInPixels(context);
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    public static int getScreenOrientation(Context context) {
        return com.ixrevo.adss.utils.DeviceUtils.getScreenOrientation(context);
    }

    /**
     * The default locale's language (the ad library's helper does not use the context).
     */
    public static String getLanguage() {
        return com.ixrevo.adss.utils.Utils.getLanguage(null);
    }

    public static String getAdvertisingID(Context context) {
        return com.ixrevo.adss.utils.Utils.getAdvertisingID(context);
    }

    /**
     * ANDROID_ID, or when the device gives none an id made once and kept.
     */
    public static String getUniqueDeviceID(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)) {
                return androidId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String deviceId = Preference.getString(context, SHARED_PREF_DEVICE_ID);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            Preference.save(context, SHARED_PREF_DEVICE_ID, deviceId);
        }
        return deviceId;
    }
}
