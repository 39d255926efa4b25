/*
 * Stand-in for Google Play services' Auth entry point: the sign-in API key and GoogleSignInApi.
 * Sign-in is an intent started for result, answered by whoever plays the user (a run or a test,
 * with shadowOf(activity).receiveResult):
 *   action com.google.android.gms.auth.standin.SIGN_IN; extras sent: "requestEmail" (boolean),
 *   "serverClientId" (the id token's audience, when asked) and "scopes" (String[]).
 *   Answer: data with extras "email" (required) and "idToken" signs in; data
 *   without "email" fails (12500, SIGN_IN_FAILED); no data is a cancel (12501, SIGN_IN_CANCELLED).
 */
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class Auth {

    public static final String GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";
    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    public static final class SignInApi {

        public Intent getSignInIntent(GoogleApiClient client) {
            GoogleSignInOptions options = client.getSignInOptions();
            Intent intent = new Intent("com.google.android.gms.auth.standin.SIGN_IN");
            intent.putExtra("requestEmail", options.isEmailRequested());
            intent.putExtra("serverClientId", options.getServerClientId());
            intent.putExtra("scopes", options.getScopes());
            return intent;
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) {
                return new GoogleSignInResult(new Status(12501, null), null);
            }
            Bundle extras = data.getExtras();
            if (extras == null || extras.getString("email") == null) {
                return new GoogleSignInResult(new Status(12500, "Google sign-in returned no account"), null);
            }
            Log.i("Auth", "signed in " + extras.getString("email"));
            GoogleSignInAccount account = new GoogleSignInAccount(extras.getString("email"), extras.getString("idToken"));
            return new GoogleSignInResult(new Status(0, null), account);
        }
    }
}
