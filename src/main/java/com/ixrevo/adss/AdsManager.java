/*
 * Holds the API key and user ID as process-wide static values; each setter overwrites the last
 * value and each getter returns null until set.
 */
package com.ixrevo.adss;

public class AdsManager {

    private static final String PREFS_FIRST_LAUNCH = "first_launch";

    private static String apiKey;
    private static String userId;

    public static void setApiKey(String apiKey) {
        AdsManager.apiKey = apiKey;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static void setUserId(String userId) {
        AdsManager.userId = userId;
    }

    public static String getUserId() {
        return userId;
    }
}
