/*
 * Maps the game's config JSON onto fields with Gson. parse builds the whole object, and the four
 * nested static classes hold the ad conversion id, the ad API key, the logo block and the billing
 * key. Apart from lang, which has a setter, the values change only by parsing again. A key missing
 * from the JSON leaves its field at that field's default.
 */
package com.ixrevo.sdk.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The game's config from GetInfoBeforeAuthenTask (aube.json).
 */
public class Game {

    @SerializedName("lang")
    private String lang;
    @SerializedName("facebookId")
    private String facebookId;
    @SerializedName("googleAnalyticsId")
    private String googleAnalyticsId;
    @SerializedName("googleAnalyticsIdTotal")
    private String googleAnalyticsIdTotal;
    @SerializedName("googleAnalyticsIdLocal")
    private String googleAnalyticsIdLocal;
    @SerializedName("adwords")
    private AdwordsConfig adwords;
    @SerializedName("adsConfig")
    private AdsConfig adsConfig;
    // Absent in the answer means no logo: Library reads it without a null check.
    @SerializedName("validationConfig")
    private ValidationConfig validationConfig = new ValidationConfig();
    @SerializedName("googleIAB")
    private GoogleIABConfig googleIAB;
    /**
     * Stays 0 when the key is absent; being a primitive, it cannot tell an absent key from an
     * explicit 0.
     */
    @SerializedName("timeSession")
    private int timeSession;

    /**
     * Keys: "lang", "facebookId", "googleAnalyticsId", "googleAnalyticsIdTotal",
     * "googleAnalyticsIdLocal", "adwords" {"conversionId"}, "adsConfig" {"apiKey"},
     * "validationConfig" {"shouldShowLogo", "logoUrl", "text"}, "googleIAB" {"hashkey"},
     * "timeSession" (minutes). Bad input gives null.
     */
    public static Game parse(String json) {
        try {
            // Gson returns null for a null or empty string rather than throwing, so such input
            // also ends in null. Malformed JSON throws, is printed below and falls through to
            // return null.
            return new Gson().fromJson(json, Game.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getLang() {
        return lang;
    }

    /**
     * The only setter: it lets the caller replace the parsed language, while every other field
     * keeps what parse gave it.
     */
    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getGoogleAnalyticsId() {
        return googleAnalyticsId;
    }

    public String getGoogleAnalyticsIdTotal() {
        return googleAnalyticsIdTotal;
    }

    public String getGoogleAnalyticsIdLocal() {
        return googleAnalyticsIdLocal;
    }

    public AdwordsConfig getAdwords() {
        return adwords;
    }

    public AdsConfig getAdsConfig() {
        return adsConfig;
    }

    public ValidationConfig getValidationConfig() {
        return validationConfig;
    }

    public GoogleIABConfig getGoogleIAB() {
        return googleIAB;
    }

    public int getTimeSession() {
        return timeSession;
    }

    public static class AdwordsConfig {
        @SerializedName("conversionId")
        private String conversionId;

        public String getConversionId() {
            return conversionId;
        }
    }

    public static class AdsConfig {
        @SerializedName("apiKey")
        private String apiKey;

        public String getApiKey() {
            return apiKey;
        }
    }

    /**
     * In the default instance made by Game's initializer, shouldShowLogo is false and logoUrl and
     * text are null. A missing validationConfig key leaves exactly that.
     */
    public static class ValidationConfig {
        @SerializedName("shouldShowLogo")
        private boolean shouldShowLogo;
        @SerializedName("logoUrl")
        private String logoUrl;
        @SerializedName("text")
        private String text;

        public boolean isShouldShowLogo() {
            return shouldShowLogo;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        public String getText() {
            return text;
        }
    }

    public static class GoogleIABConfig {
        @SerializedName("hashkey")
        private String hashkey;

        public String getHashkey() {
            return hashkey;
        }
    }
}
