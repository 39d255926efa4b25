package com.ixrevo.sdk.utils;

import android.content.Context;

/**
 * The SDK's resources; their ids are the host app's (aapt builds com.ixrevo.sdk.R as an extra
 * package of the app's R).
 */
public class Res {

    public static String string(Context context, int resId) {
        return context.getString(resId);
    }

    public static int drawableResource(Context context, int resId) {
        return resId;
    }
}
