/*
 * Stand-in for Google Play services' GoogleAuthUtil: the OAuth token for an account and scope.
 * The stand-in derives it from its inputs (SHA-256 of account name and scope), so the same
 * account and scope always give the same token.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(scope) || !scope.startsWith("oauth2:")) {
            throw new GoogleAuthException("No token for account " + accountName + " and scope " + scope);
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((accountName + "\n" + scope).getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder("ya29.");
            for (byte b : hash) {
                token.append(String.format("%02x", b));
            }
            Log.i("GoogleAuthUtil", "getToken " + accountName + " " + scope);
            return token.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
