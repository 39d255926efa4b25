/*
 * Drives Google Sign-In through a GoogleApiClient, then exchanges the signed-in email for an
 * OAuth2 access token. init builds the client and login launches the sign-in screen. The host
 * activity must forward its results to onActivityResult, which routes them by request code: the
 * sign-in result starts a background GetToken task that reports to the caller's callback, code 123
 * completes a connection-error resolution, and REQUEST_GOOGLE_PLAY_SERVICES follows the Play
 * services error dialog. The callback and the resolving flag live in fields shared across these
 * calls.
 */
package com.ixrevo.sdk.component;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ixrevo.sdk.Library;
import com.ixrevo.sdk.R;
import com.ixrevo.sdk.utils.Constants;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.IOException;

public final class GoogleAuthManager {

    private static GoogleAuthManager INSTANCE;
    private static final String TAG = GoogleAuthManager.class.getSimpleName();
    /**
     * Request code for the Play services error dialog shown by isGoogleServiceAvailable;
     * onActivityResult matches it and calls initGoogleClient.
     */
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 412;
    private GoogleApiClient mGoogleApiClient;
    private Activity activity;
    /**
     * True while a resolution started by onConnectionFailed is pending. It is cleared when the
     * result for request code 123 arrives, so only one resolution runs at a time.
     */
    private boolean mResolvingError = false;
    /**
     * The "oauth2:" prefix is the form GoogleAuthUtil.getToken takes for OAuth2 scope strings;
     * this one requests basic profile access.
     */
    private String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
    /**
     * Set by each login call and used when that sign-in's result arrives; a later login replaces
     * it.
     */
    private GooglePlusResultCallback googlePlusResultCallback;
    private GoogleAuthManager() {

    }

    public static GoogleAuthManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GoogleAuthManager();
        }
        return INSTANCE;
    }

    private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
        }

        @Override
        public void onConnectionSuspended(int i) {

        }
    };

    private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            try {
                Log.i(TAG, "onConnectionFailed:" + connectionResult);

                // A resolvable failure starts the resolution UI with request code 123 and sets the
                // flag. A failure that cannot be resolved only clears the flag.
                if (mResolvingError) {
                    // Already attempting to resolve an error.
                    return;
                } else if (connectionResult.hasResolution()) {
                    try {
                        mResolvingError = true;
                        connectionResult.startResolutionForResult(Library.activity, 123);
                    } catch (IntentSender.SendIntentException e) {
                        // There was an error with the resolution intent. Try again.
                        mGoogleApiClient.connect();
                    }
                } else {
                    mResolvingError = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds the client with default sign-in plus email but does not connect it. The activity is
     * kept for later result handling and token requests.
     */
    void init(final Activity activity) {
        try {
            this.activity = activity;
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
            mGoogleApiClient = new GoogleApiClient.Builder(activity)
                    .addConnectionCallbacks(mConnectionCallbacks)
                    .addOnConnectionFailedListener(mOnConnectionFailedListener)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                    .build();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES) {
                initGoogleClient(activity);
            }

            // Code 123 is the one passed to startResolutionForResult in onConnectionFailed;
            // clearing the flag first lets a later failure start a new resolution.
            if (requestCode == 123) {
                mResolvingError = false;

                // Reconnects only for a resolved result (RESULT_OK), and only when the client is
                // neither connecting nor connected.
                if (resultCode == Activity.RESULT_OK) {
                    if (!mGoogleApiClient.isConnecting() &&
                            !mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.connect();
                    }
                }
            }
            // The token fetch runs only when login has set a callback. A failed sign-in reports
            // its status message to the callback, if one is set.
            if (requestCode == Constants.REQUEST_CODE_LOGIN_PLAY_SERVICES) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    // Signed in successfully, show authenticated UI.
                    GoogleSignInAccount acct = result.getSignInAccount();
                    Log.d("TAG ", "GGOOOOOOO : " + (acct.getIdToken() != null));
                    if (googlePlusResultCallback != null) {
                        Log.d("TAG ", "GGOOOOOOO");
                        new GetToken(activity, SCOPE, acct.getEmail(), acct, googlePlusResultCallback).execute();
                    }
                } else {
                    Log.wtf("TAG", "onActivityResult: " + result.getStatus().isSuccess() + " " + result.getStatus().getStatusMessage() + " " + result.getStatus().getStatusCode());
                    // Signed out, show unauthenticated UI.
                    if (googlePlusResultCallback != null) googlePlusResultCallback.onLoginError(result.getStatus().getStatusMessage());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The intent is built from the client made by init, so init must run first. The result comes
     * back to the activity under REQUEST_CODE_LOGIN_PLAY_SERVICES and must be passed on to
     * onActivityResult.
     */
    public void login(Activity activity, GooglePlusResultCallback callback) {
        try {
            this.googlePlusResultCallback = callback;
            activity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), Constants.REQUEST_CODE_LOGIN_PLAY_SERVICES);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logout() {
        try {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A blocking network call that declares IOException and GoogleAuthException; GetToken runs it
     * off the main thread.
     */
    public String getToken(Activity activity, String email, String scopes) throws IOException, GoogleAuthException {
        return GoogleAuthUtil.getToken(activity, email, scopes);
    }

    /**
     * If a client exists and is not connected, it is only disconnected. A new client is built only
     * when there is no client or it is connected; that client requests an ID token for the server
     * client ID plus the profile, email and plus scopes.
     */
    private void initGoogleClient(Activity activity) {
        try {
            if (this.mGoogleApiClient != null && !this.mGoogleApiClient.isConnected()) {
                this.mGoogleApiClient.disconnect();
            } else {
                GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestIdToken(activity.getString(R.string.server_client_id))
                        .requestScopes(new Scope("https://www.googleapis.com/auth/plus.me"))
                        .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
                        .build();
                mGoogleApiClient = new GoogleApiClient.Builder(this.activity)
                        .addConnectionCallbacks(mConnectionCallbacks)
                        .addOnConnectionFailedListener(mOnConnectionFailedListener)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                        .addScope(new Scope("profile"))
                        .addScope(new Scope("email"))
                        .build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns true only when Play services report SUCCESS. For a user-resolvable error it also
     * shows the error dialog with REQUEST_GOOGLE_PLAY_SERVICES, whose result onActivityResult
     * handles. Any exception counts as unavailable.
     */
    public boolean isGoogleServiceAvailable(Activity activity) {
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(activity);
            if (result != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(result)) {
                    googleAPI.getErrorDialog(activity, result, REQUEST_GOOGLE_PLAY_SERVICES).show();
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fetches the access token on a background thread and delivers the outcome on the main thread.
     * A non-empty token goes to onLoginSuccess with the sign-in account; an empty one goes to
     * onLoginError with a generic message.
     */
    class GetToken extends AsyncTask<Void, Void, String> {
        Activity mActivity;
        String mScope;
        String mEmail;
        GooglePlusResultCallback mCallback;
        GoogleSignInAccount mGoogleSignInAccount;

        public GetToken(Activity activity, String scope, String email,
                        GoogleSignInAccount signinData, GooglePlusResultCallback callback) {
            mActivity = activity;
            mScope = scope;
            mEmail = email;
            mCallback = callback;
            mGoogleSignInAccount = signinData;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                return getToken(activity, mEmail, mScope);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GoogleAuthException e) {
                e.printStackTrace();
            }
            // Returns "" on failure. onPostExecute then calls onLoginError.
            return "";
        }

        @Override
        protected void onPostExecute(String token) {
            super.onPostExecute(token);
            try {
                if (!TextUtils.isEmpty(token))
                    mCallback.onLoginSuccess(mGoogleSignInAccount, token);
                else
                    mCallback.onLoginError(mActivity.getString(R.string.something_went_wrong));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public interface GooglePlusResultCallback {
        void onLoginSuccess(GoogleSignInAccount account, String token);

        void onLoginError(String error);
    }
}
