/*
 * Holds process-wide SDK state in one lazily created instance: the game configuration, the
 * signed-in user and character, the access token, the app key and a few UI flags. setGameConfig is
 * the entry point that fans the configuration out. It first normalizes the language, then starts
 * Google sign-in, Facebook, Analytics, AdWords reporting and the ads key, in that order. The
 * access token and app key are cached in fields but backed by Preference storage, so their getters
 * reload from storage when the cache is empty. Each step catches and prints its own exceptions, so
 * failures do not reach callers.
 */
package com.ixrevo.sdk.component;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ixrevo.adss.AdsManager;
import com.ixrevo.sdk.Library;
import com.ixrevo.sdk.model.CharacterInfo;
import com.ixrevo.sdk.model.Game;
import com.ixrevo.sdk.model.UserInfo;
import com.ixrevo.sdk.utils.Preference;
import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;

public final class GameConfigManager {

    private static GameConfigManager INSTANCE;

    /**
     * Preference keys under which the access token and app key persist across launches;
     * getAccessToken and getAppKey(Context) read them back.
     */
    public static final String SHARED_PREF_MACCESS_TOKEN = "shared_pref_maccess_token";
    public static final String SHARED_PREF_APPKEY = "shared_pref_appkey";

    private static final String TAG = GameConfigManager.class.getSimpleName();
    private Game gameConfig;

    private UserInfo userInfo;
    private CharacterInfo characterInfo;
    private String accessToken;
    private boolean hasUnreadNotifications;
    /**
     * Starts as an empty string rather than null, so getNewsEventUrl returns "" until a URL is
     * set.
     */
    private String newsEventUrl = "";
    private String appkey;
    private Boolean isShowAd=false;
    private Boolean isShowPopup=false;
    private String linkShowPopup;

    /**
     * Creates the instance on first use; later calls return the same object and its cached state.
     */
    public static GameConfigManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GameConfigManager();
        }
        return INSTANCE;
    }
    public Boolean getShowAd() {
        return isShowAd;
    }

    public void setShowAd(Boolean showAd) {
        isShowAd = showAd;
    }
    public Boolean getShowPopup() {
        return isShowPopup;
    }

    public void setShowPopup(Boolean showPopup) {
        isShowPopup = showPopup;
    }

    public String getLinkShowPopup() {
        return linkShowPopup+"";
    }

    public void setLinkShowPopup(String linkShowPopup) {
        this.linkShowPopup = linkShowPopup;
    }

    public String getAppKey() {
        return appkey;
    }

    /**
     * Falls back to stored preferences only when the cached key is null or empty, so a non-empty
     * key set by setAppKey(String) is returned without touching storage. If reading storage
     * throws, the old cached value is returned.
     */
    public String getAppKey(Context context) {
        try {
            if (appkey == null || appkey.isEmpty()) {
                appkey = Preference.getString(context, SHARED_PREF_APPKEY);
            }
            return appkey;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appkey;
    }

    public void setAppKey(String appkey) {
        this.appkey = appkey;
    }

    /**
     * The cache is updated before saving, so the new key is visible to getAppKey even if the save
     * throws.
     */
    public void setAppKey(Context context, String appkey) {
        try {
            this.appkey = appkey;
            Preference.save(context, SHARED_PREF_APPKEY, appkey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getNewsEventUrl() {
        return newsEventUrl;
    }

    public void setNewsEventUrl(String newsEventUrl) {
        this.newsEventUrl = newsEventUrl;
    }

    public Game getGameConfig() {
        return gameConfig;
    }

    /**
     * The field must be assigned before initLang, because initLang writes the normalized code back
     * through gameConfig. A null config throws at getLang and the catch absorbs it, so no service
     * is initialized. Each init method also catches its own errors, so one failing service does
     * not stop the later ones.
     */
    public void setGameConfig(Game gameConfig) {
        try {
            this.gameConfig = gameConfig;
            initLang(gameConfig.getLang());
            initGoogleAuth();
            initFacebook(gameConfig.getFacebookId());
            // Three tracking IDs are passed, so GoogleAnalyticsManager gets one tracker per ID,
            // and each tracker sends its own app start event.
            initGoogleAnalytics(new String[]{gameConfig.getGoogleAnalyticsId(), gameConfig.getGoogleAnalyticsIdTotal(), gameConfig.getGoogleAnalyticsIdLocal()});
            initAdwords(gameConfig.getAdwords());
            initAds(gameConfig.getAdsConfig());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initAds(Game.AdsConfig adsConfig) {
        try {
            AdsManager.setApiKey(adsConfig.getApiKey());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void clearUserInfo() {
        this.userInfo = null;
    }

    public CharacterInfo getCharacterInfo() {
        // Never returns null: after clearCharacterInfo, the next call creates a fresh empty
        // CharacterInfo and keeps it.
        if (characterInfo == null)
            characterInfo = new CharacterInfo();
        return characterInfo;
    }

    public void setCharacterInfo(CharacterInfo characterInfo) {
        this.characterInfo = characterInfo;
    }

    public void clearCharacterInfo() {
        this.characterInfo = null;
    }

    public String getAccessToken() {
        // Null means not yet loaded. The field is set to "" before reading, so if Preference
        // throws it stays "" and later calls return "" without retrying. The activity is used as
        // the context when present, otherwise the application context.
        if (accessToken == null) {
            accessToken = "";
            try {
                Activity activity = Library.activity;
                if (activity != null) {
                    accessToken = Preference.getString(activity, SHARED_PREF_MACCESS_TOKEN);
                } else {
                    accessToken = Preference.getString(Library.getApplicationContext(), SHARED_PREF_MACCESS_TOKEN);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        Activity activity = Library.activity;
        try {
            if (activity != null) {
                Preference.save(activity, SHARED_PREF_MACCESS_TOKEN, accessToken);
            } else {
                Preference.save(Library.getApplicationContext(), SHARED_PREF_MACCESS_TOKEN, accessToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cache is updated even when saving fails, so the token stays usable for this process.
        this.accessToken = accessToken;
    }

    public void clearAccessToken() {
        try {
            Activity activity = Library.activity;
            if (activity != null) {
                Preference.remove(activity, SHARED_PREF_MACCESS_TOKEN);
            } else {
                Preference.remove(Library.getApplicationContext(), SHARED_PREF_MACCESS_TOKEN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Resetting to null rather than "" makes the next getAccessToken go back to storage
        // instead of returning a cached value.
        this.accessToken = null;
    }

    /**
     * Clears the in-memory user and character and both the cached and the stored token; the game
     * config, app key and notification flag are kept.
     */
    public void clearLogin() {
        clearUserInfo();
        clearCharacterInfo();
        clearAccessToken();
    }

    public boolean isHasUnreadNotifications() {
        return hasUnreadNotifications;
    }

    public void setHasUnreadNotifications(boolean hasUnreadNotifications) {
        this.hasUnreadNotifications = hasUnreadNotifications;
    }

    public void clearUnreadNotifications() {
        this.hasUnreadNotifications = false;
    }

    public String getFacebookId() {
        return gameConfig.getFacebookId();
    }

    private void initFacebook(String fbAppId) {
        try {
            Log.i(TAG, "initFacebook" + fbAppId);
            Activity activity = Library.activity;
            FacebookManager.getInstance().init(activity.getApplicationContext(), fbAppId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initGoogleAuth() {
        try {
            GoogleAuthManager.getInstance().init(Library.activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initGoogleAnalytics(String trackingId) {
        initGoogleAnalytics(new String[]{trackingId});
    }

    private void initGoogleAnalytics(String[] trackingIds) {
        try {
            Activity activity = Library.activity;
            if (activity != null) {
                GoogleAnalyticsManager.getInstance().init(activity.getApplicationContext());
            } else {
                GoogleAnalyticsManager.getInstance().init(Library.getApplicationContext());
            }
            for (String tId : trackingIds) {
                GoogleAnalyticsManager.getInstance().addTracker(tId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a null AdwordsConfig only a debug log is written. Otherwise usage reporting is enabled
     * for the conversion ID, using the activity's application context when an activity exists.
     */
    private void initAdwords(Game.AdwordsConfig adwords) {
        try {
            if (adwords != null) {
                Activity activity = Library.activity;
                String conversionId = adwords.getConversionId();
                if (activity != null) {
                    AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(activity.getApplicationContext(), conversionId);
                } else {
                    AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(Library.getApplicationContext(), conversionId);
                }
            } else {
                Log.d(TAG, "initAdwords: config null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps accepted spellings onto one canonical code, ignoring case: "VI" becomes "vie", "en"
     * becomes "eng", "zh_tw" becomes "zh_cn" and "id" becomes "ind". An unrecognized code such as
     * "fr", or null, matches no branch and leaves the config's language unchanged.
     */
    private void initLang(String lang) {
        try {
            if ("vie".equalsIgnoreCase(lang) || "vi".equalsIgnoreCase(lang)) {
                gameConfig.setLang("vie");
            } else if ("eng".equalsIgnoreCase(lang) || "en".equalsIgnoreCase(lang)) {
                gameConfig.setLang("eng");
            } else if ("es_es".equalsIgnoreCase(lang)) {
                gameConfig.setLang("es_es");
            } else if ("zh".equalsIgnoreCase(lang) || "zh_cn".equalsIgnoreCase(lang) || "zh_tw".equalsIgnoreCase(lang)) {
                gameConfig.setLang("zh_cn");
            } else if ("th".equalsIgnoreCase(lang) || "tha".equalsIgnoreCase(lang)) {
                gameConfig.setLang("tha");
            } else if ("ind".equalsIgnoreCase(lang) || "id".equalsIgnoreCase(lang)) {
                gameConfig.setLang("ind");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
