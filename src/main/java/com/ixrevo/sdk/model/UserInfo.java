/*
 * Gson mapping of the signed-in account. parse accepts the JSON only when it holds a nested user
 * object, and the user's four values are kept as text with getters only.
 */
package com.ixrevo.sdk.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in account, from GetInfoAfterAuthenTask's "userInfo".
 */
public class UserInfo {

    @SerializedName("user")
    private User user;

    /**
     * Keys: {"user": {"userId", "accountId", "vip", "vipImage"}}. Bad input or no user gives null.
     */
    public static UserInfo parse(String json) {
        try {
            UserInfo userInfo = new Gson().fromJson(json, UserInfo.class);
            // A JSON object without "user", or with it null, still parses to a UserInfo. This
            // check is what makes every non-null result carry a user.
            if (userInfo != null && userInfo.user != null) {
                return userInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public User getUser() {
        return user;
    }

    public static class User {
        @SerializedName("userId")
        private String userId;
        @SerializedName("accountId")
        private String accountId;
        @SerializedName("vip")
        private String vip;
        @SerializedName("vipImage")
        private String vipImage;

        public String getUserId() {
            return userId;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getVip() {
            return vip;
        }

        public String getVipImage() {
            return vipImage;
        }
    }
}
