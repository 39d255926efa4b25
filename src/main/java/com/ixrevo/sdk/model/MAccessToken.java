package com.ixrevo.sdk.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The platform's access token and its expiry.
 */
public class MAccessToken {

    private String token;
    private String expire;

    public MAccessToken(String token, String expire) {
        this.token = token;
        this.expire = expire;
    }

    /**
     * Keys (as LoginResponse): "maccess_token", "token_expire". Returns null when the text is not
     * a JSON object or holds no token.
     */
    public static MAccessToken parse(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String token = jsonObject.optString("maccess_token", null);
            if (TextUtils.isEmpty(token)) {
                return null;
            }
            return new MAccessToken(token, jsonObject.optString("token_expire", null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getToken() {
        return token;
    }
}
