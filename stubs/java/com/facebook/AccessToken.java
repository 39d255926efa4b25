/*
 * Stand-in for the Facebook SDK's AccessToken: the token and user id a login answered with,
 * and the current token that a login sets and a logout clears.
 */
package com.facebook;

public final class AccessToken {

    private static AccessToken currentAccessToken;
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
