package com.melnera.suw;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Keeps the last usable UpgradeInfo (as JSON) for when the update server cannot be reached.
 */
public class SPUtil {
    private static final String PREF_NAME = "suw_prefs";
    private static final String KEY_UPGRADE_INFO = "upgradeInfo";

    public static void saveUpgradeInfo(final Context context, final UpgradeInfo upgradeInfo) {
        final SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(KEY_UPGRADE_INFO, JsonUtils.toJson(upgradeInfo)).apply();
    }

    /**
     * Null when nothing was saved or the saved text does not parse.
     */
    public static UpgradeInfo getUpgradeInfo(final Context context) {
        final SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        final String json = sp.getString(KEY_UPGRADE_INFO, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return JsonUtils.fromJson(json, UpgradeInfo.class);
    }
}
