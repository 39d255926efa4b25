/*
 * Parses one popup API answer from a JSON string in the constructor. A missing key leaves its
 * field at the Java default: 0, null or an empty item list. Malformed JSON, or a present value
 * that cannot be read as its type, makes the constructor throw JSONException.
 */
package com.ixrevo.adss.models;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The ad answer of the popup API.
 */
public class MAd {
    // JSON keys: status (int, 1 = ok), error, popup_type (int 1..5), show_ads_url, items (array of MAdItem objects)
    private int status;
    private String error;
    private int popupType;
    private String showAdsUrl;
    private ArrayList<MAdItem> adItems = new ArrayList<>();

    public MAd(String jsonStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonStr);

        if (jsonObject.has("status")) {
            status = jsonObject.getInt("status");
        }
        if (jsonObject.has("error")) {
            error = jsonObject.getString("error");
        }
        if (jsonObject.has("popup_type")) {
            popupType = jsonObject.getInt("popup_type");
        }
        if (jsonObject.has("show_ads_url")) {
            showAdsUrl = jsonObject.getString("show_ads_url");
        }
        if (jsonObject.has("items")) {
            JSONArray items = jsonObject.getJSONArray("items");
            // Items keep the array's order. Each element must be a JSON object, and an empty array
            // gives an empty list.
            for (int i = 0; i < items.length(); i++) {
                adItems.add(new MAdItem(items.getJSONObject(i)));
            }
        }
    }

    public int getStatus() {
        return status;
    }

    public boolean hasError() {
        return !TextUtils.isEmpty(error);
    }

    public String getError() {
        // Concatenation turns a missing error into the text "null" instead of returning null, so
        // use hasError to test for one.
        return "" + error;
    }

    public int getPopupType() {
        return popupType;
    }

    public String getShowAdsUrl() {
        return showAdsUrl;
    }

    public ArrayList<MAdItem> getAdItems() {
        return adItems;
    }
}
