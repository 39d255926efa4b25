package com.ixrevo.sdk.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * Looks up the SDK's resources by their entry name in the host app's package, so an app that
 * overrides a resource of the same name wins; falls back to the id itself.
 */
public class Res {

    public static String string(Context context, int resId) {
        return context.getString(resolve(context, resId, "string"));
    }

    public static int drawableResource(Context context, int resId) {
        return resolve(context, resId, "drawable");
    }

    private static int resolve(Context context, int resId, String type) {
        try {
            Resources resources = context.getResources();
            int id = resources.getIdentifier(resources.getResourceEntryName(resId), type, context.getPackageName());
            if (id != 0) {
                return id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resId;
    }
}
