/*
 * Reads display metrics and orientation from the context's resources and keeps the resolution text
 * in shared preferences. getMarResolution therefore returns what the last saveMarResolution
 * stored, not the current screen size.
 */
package com.ixrevo.adss.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceUtils {

    /**
     * Keeps the screen resolution ("WxH" in pixels) for the ene-rslt header and the sign.
     */
    public static void saveMarResolution(Context context) {
        try {
            // A width of 1080 and a height of 2340 pixels give "1080x2340". The metrics follow the
            // current orientation, so the order of the two numbers depends on how the screen is
            // turned when this runs.
            String resolution = getScreenWidthInPixels(context) + "x" + getScreenHeightInPixels(context);
            SharedPreferenceUtils.saveStringValue(context, Constants.SAVE_VALUE_RESOLUTION, resolution);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getMarResolution(Context context) {
        return SharedPreferenceUtils.getStringValue(context, Constants.SAVE_VALUE_RESOLUTION);
    }

    /**
     * Pixels per density-independent pixel: at 2.0, 16dp is 32px.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidthInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * @return Configuration.ORIENTATION_PORTRAIT (1) or Configuration.ORIENTATION_LANDSCAPE (2)
     */
    public static int getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
