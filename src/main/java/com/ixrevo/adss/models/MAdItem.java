/*
 * Holds one ad entry read from JSON: an identifier, a title, banner and open URLs, optional banner
 * bytes and a coin count. Both JSON constructors pass the parsed object to init, which copies only
 * the keys that are present. An absent key leaves its field null, or zero for the coin. The
 * setters let callers fill in or replace any field afterwards, including the banner bytes, which
 * JSON never supplies.
 */
package com.ixrevo.adss.models;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MAdItem {
    private String id;
    private String title;
    private String externalUrl;
    private String bannerUrl;
    private byte[] bannerData;
    private int coin;

    public MAdItem() {
    }

    public MAdItem(String jsonStr) throws JSONException {
        init(new JSONObject(jsonStr));
    }

    public MAdItem(JSONObject jsonObject) throws JSONException {
        init(jsonObject);
    }

    /**
     * Each key is checked with has() first, so a missing key is skipped rather than throwing. A
     * key that is present but holds the wrong type still throws JSONException, for example a
     * non-numeric "coin".
     */
    private void init(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("hide_id")) {
            id = jsonObject.getString("hide_id");
        }

        if (jsonObject.has("title")) {
            title = jsonObject.getString("title");
        }
        if (jsonObject.has("banner_url")) {
            bannerUrl = jsonObject.getString("banner_url");
            bannerUrl.replace("https", "http");
        }
        if (jsonObject.has("open_url")) {
            externalUrl = jsonObject.getString("open_url");
        }

        if (jsonObject.has("coin")) {
            coin = jsonObject.getInt("coin");
        }
    }

    /**
     * Prefixing an empty string turns an unset field into the text "null" rather than a null
     * reference. The other String getters do the same.
     */
    public String getTitle() {
        return "" + title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return "" + id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * True only when a banner URL was set and is not empty.
     */
    public boolean hasBannerUrl() {
        return !TextUtils.isEmpty(bannerUrl);
    }

    public String getBannerUrl() {
        return "" + bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getExternalUrl() {
        return "" + externalUrl;
    }

    /**
     * Unlike getExternalUrl, this parses the raw field, not the "null"-prefixed text.
     */
    public Uri getExternalUri() {
        return Uri.parse(externalUrl);
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public byte[] getBannerData() {
        return bannerData;
    }

    public void setBannerData(byte[] bannerData) {
        this.bannerData = bannerData;
    }

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }
}
