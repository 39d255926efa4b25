package com.ixrevo.sdk.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The platform's access token. Its expiry, which LoginResponse also hands over, is not kept:
 * nothing reads it.
 */
public class MAccessToken {

    private String token;

    public MAccessToken(String token, String expire) {
        this.token = token;
    }

    /**
     * Key (as LoginResponse): "maccess_token". Returns null when the text is not a JSON object or
     * holds no token.
     */
    public static MAccessToken parse(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String token = jsonObject.optString("maccess_token", null);
            if (TextUtils.isEmpty(token)) {
                return null;
            }
            return new MAccessToken(token, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getToken() {
        return token;
    }
}
