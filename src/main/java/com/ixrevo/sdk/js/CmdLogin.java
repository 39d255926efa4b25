/*
 * Bridges login commands from the hosting web page to native sign-in flows (guest device login,
 * Facebook, Google) and reports the outcome to the rest of the app. Each entry point shows a
 * loading indicator, records a tracking event, then obtains a credential and posts it through the
 * given MobileWebFragment or dialog fragment. gamLogScss takes the final login payload, stores the
 * access token in GameConfigManager and sends a local broadcast with category "login". Failures go
 * through handleException, which hides loading, shows a toast on the UI thread and broadcasts the
 * same category with status false and a message, so listeners must check the status extra to tell
 * the two apart.
 */
package com.ixrevo.sdk.js;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixrevo.sdk.R;
import com.ixrevo.sdk.api.PostTask;
import com.ixrevo.sdk.component.EventClientManager;
import com.ixrevo.sdk.component.FacebookManager;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.component.GoogleAuthManager;
import com.ixrevo.sdk.gui.MobileHaveBackButtonFragment;
import com.ixrevo.sdk.gui.MobileWebFragment;
import com.ixrevo.sdk.model.MAccessToken;
import com.ixrevo.sdk.utils.Constants;
import com.ixrevo.sdk.utils.DeviceUtils;
import com.ixrevo.sdk.utils.LibraryAppsFlyerUtil;
import com.ixrevo.sdk.utils.Preference;
import com.ixrevo.sdk.utils.Res;
import com.ixrevo.sdk.utils.Utils;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handling login actions from Javascript when start application
 */
final class CmdLogin {
    /**
     * Log tag shared by every method here; some callbacks log under literal tags instead.
     */
    private static final String TAG = CmdLogin.class.getSimpleName();
    /**
     * Created lazily by getInstance and then reused, so the object keeps no per-login state and
     * every method works only from its arguments.
     */
    private static CmdLogin INSTANCE;

    private CmdLogin() {
    }

    public static CmdLogin getInstance() {
        // The instance is built on the first call; later calls return the same object.
        if (INSTANCE == null) INSTANCE = new CmdLogin();
        return INSTANCE;
    }

    /**
     * log success
     */
    void gamLogScss(final Activity activity, MobileWebFragment webFragment, String params) {
        // The outer try catches any failure in token parsing, storage or broadcast and only prints
        // it, so a bad payload gives no failure broadcast and no toast.
        try {
            // The inner try covers only the tracking fields, so a malformed "User" entry skips
            // tracking but still lets the token be stored and broadcast below.
            try {
                JSONObject jsonObject = new JSONObject(params);
                // "User" holds a JSON string rather than a nested object, so it is read as a
                // string and parsed a second time.
                String stringUser = jsonObject.getString("User");
                JSONObject jsonObjectUser = new JSONObject(stringUser);
                // A missing is_register flag stays -1 and counts as a login; only the value 1 is
                // tracked as a registration.
                int is_register = -1;
                if (jsonObjectUser.has("is_register")) {
                    is_register = jsonObjectUser.getInt("is_register");
                }
                String register_name = "";
                if (jsonObjectUser.has("register_name")) {
                    register_name = jsonObjectUser.getString("register_name");
                }
                Log.i(TAG, "mobLoginSuccess :" + is_register + " , "+ register_name);
                if (is_register == 1) {
                    LibraryAppsFlyerUtil.getInstance().trackRegisterSuccess(activity, register_name);
                } else {
                    LibraryAppsFlyerUtil.getInstance().trackLoginSuccessFromWeb(activity, register_name);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "gamLogScss: is_register,register_name null");
            }

            // The loading indicator opened by one of the login commands is closed here, once the
            // page reports success.
            Utils.hideLoading();
            final MAccessToken accessToken = MAccessToken.parse(params);
            // The token is stored before the broadcast goes out, so receivers of the "login"
            // category can read it from GameConfigManager.
            GameConfigManager.getInstance().setAccessToken(accessToken.getToken());
            // The EventClientManager call runs on its own thread, so the broadcast below does not
            // wait for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    EventClientManager.getInstance(activity).setMaxthoongbaos(accessToken.getToken());
                }
            }).start();
            Intent intent = new Intent(Constants.INTENT_FILTER);
            // A success broadcast carries no status or message extra; handleException sets status
            // false for failures.
            intent.putExtra("category", "login");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * play now login
     */
    void gamLogGue(final Activity activity, MobileWebFragment webFragment, String params) {
        Log.i(TAG, "gamLogGue");
        try {
            //Show loading
            Utils.showLoading(activity, Res.string(activity, R.string.logging_in));

            //For tracking
            HashMap<String, Object> eventValue = new HashMap<>();
            eventValue.put("TYPE_LOGIN", "Login PlayNow");
            // The click is tracked before any network work, so it is recorded even if the request
            // later fails.
            LibraryAppsFlyerUtil.getInstance().trackLoginClick(activity, "ft_login_clicked",  eventValue);

            //Initial data request
            String macAddress = DeviceUtils.getUniqueDeviceID(activity);
            String checksum = Utils.getSHACheckSum(macAddress + "abc");
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("mac_address", macAddress);
            data.put("key", checksum);

            //Making request
            webFragment.postUrlWithLibraryHeaders(Constants.URL_RECEIVE_MAC_ADDRESS, data, new PostTask.Callback() {
                @Override
                public void onSuccess(String response) {
                    Utils.hideLoading();
                    // The preference flag starts at 0, so play-now registration is tracked on the
                    // first successful request and skipped while the saved flag stays 1.
                    if (Preference.getInt(activity, Constants.REGISTER_PLAY_NOW, 0) == 0) {
                        LibraryAppsFlyerUtil.getInstance().trackRegisterSuccess(activity, "play_now");
                        Preference.save(activity, Constants.REGISTER_PLAY_NOW, 1);
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    e.printStackTrace();
                    // handleException also hides the loading indicator, so this path needs no
                    // separate hideLoading call.
                    handleException(activity, Res.string(activity, R.string.something_went_wrong));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            handleException(activity, Res.string(activity, R.string.something_went_wrong));
        }
    }

    /**
     * login with Facebook
     */
    void libraryLoginFacebook(final Activity activity, final MobileWebFragment webFragment, String params) {
        Log.i(TAG, "gamLogfb:" + params);

        //Show loading
        Utils.showLoading(activity, "", Res.string(activity, R.string.connecting_facebook), false);

        //For tracking
        HashMap<String, Object> eventValue = new HashMap<>();
        eventValue.put("TYPE_LOGIN", "Login FB");
        LibraryAppsFlyerUtil.getInstance().trackLoginClick(activity, "ft_login_clicked",  eventValue);


        // Nothing is sent to the server until FacebookManager returns a token, and each of the
        // three outcomes closes the loading indicator.
        FacebookManager.getInstance().login(activity, new FacebookManager.LoginCallback() {
            @Override
            public void onSuccess(AccessToken accessToken, Set<String> grantedPermissions, Set<String> declinedPermissions) {
                try {
                    //Create data request
                    HashMap<String, String> data = new HashMap<>();
                    // Only the Facebook token string is posted; the granted and declined
                    // permission sets are ignored.
                    data.put("access_token", accessToken.getToken());

                    //Make request
                    webFragment.postUrlWithLibraryHeaders(Constants.URL_RECEIVE_ACCESS_TOKEN, data, new PostTask.Callback() {
                        @Override
                        public void onSuccess(String response) {
                            Utils.hideLoading();
                            // The register event is recorded once, guarded by its own preference
                            // flag, separate from the play-now and Google flags.
                            if (Preference.getInt(activity, Constants.REGISTER_FACE_BOOK, 0) == 0) {
                                LibraryAppsFlyerUtil.getInstance().trackRegisterSuccess(activity, "by_facebook");
                                Preference.save(activity, Constants.REGISTER_FACE_BOOK, 1);
                            }
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            Utils.hideLoading();
                            handleException(activity, Res.string(activity, R.string.something_went_wrong));
                        }
                    });
                } catch (Exception e) {
                    handleException(activity, Res.string(activity, R.string.something_went_wrong));
                    Utils.hideLoading();
                }
            }


            @Override
            public void onCancel() {
                // Cancelling only hides loading, with no toast and no failure broadcast.
                Utils.hideLoading();
            }

            @Override
            public void onError(Throwable throwable) {
                Utils.hideLoading();
                handleException(activity, Res.string(activity, R.string.something_went_wrong));
            }
        });
    }


    /**
     * link current user with Facebook
     */
    void libraryUpgradeFacebook(final Activity activity, final MobileWebFragment webFragment, final MobileHaveBackButtonFragment dialogFragment, String params) {
        Log.i(TAG, "gamUpFa:" + params);
        Utils.showLoading(activity, Res.string(activity, R.string.connecting_facebook));
        FacebookManager.getInstance().login(activity, new FacebookManager.LoginCallback() {
            @Override
            public void onSuccess(AccessToken accessToken, Set<String> grantedPermissions, Set<String> declinedPermissions) {
                Utils.hideLoading();
                try {
                    // Login success
                    Utils.hideLoading();
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("token", accessToken.getToken());
                    // The open dialog takes priority: it posts with no callback and is dismissed
                    // at once, without waiting for the server reply.
                    if (dialogFragment != null) {
                        dialogFragment.postUrlWithLibraryHeaders(Constants.URL_UPDATE_FROM_FACEBOOK, data, null);
                        dialogFragment.dismiss();
                    } else {
                        // With neither fragment present the token is obtained but nothing is
                        // posted.
                        if (webFragment != null) {
                            webFragment.postUrlWithLibraryHeaders(Constants.URL_UPDATE_FROM_FACEBOOK, data);
                        }
                    }
                } catch (Exception e) {
                    handleException(activity, Res.string(activity, R.string.something_went_wrong));
                }
            }

            @Override
            public void onCancel() {
                Utils.hideLoading();
            }

            @Override
            public void onError(Throwable e) {
                // Unlike the login flow, a Facebook error here only hides loading, with no toast
                // or broadcast.
                Utils.hideLoading();
            }
        });
    }

    /**
     * Sign in using google account
     */
    void libraryLoginGooglePlay(final Activity activity, final MobileWebFragment webFragment, String params) {
        Log.i(TAG, "libraryLoginGooglePlay");
        // When offline, the user gets a toast and a failed login broadcast before any Google work
        // starts.
        if (!Utils.isOnline(activity)) {
            handleException(activity, Res.string(activity, R.string.connection_lost));
            return;
        }

        //Check Google service
        if (!GoogleAuthManager.getInstance().isGoogleServiceAvailable(activity)) {
            Log.d(TAG, "Google Play Service is out of date. Request update...");
            return;
        }

        Utils.showLoading(activity, "", Res.string(activity, R.string.connecting_google_play), true);

        HashMap<String, Object> eventValue = new HashMap<>();
        eventValue.put("TYPE_LOGIN", "Login GG");
        LibraryAppsFlyerUtil.getInstance().trackLoginClick(activity, "ft_login_clicked",  eventValue);

        GoogleAuthManager.getInstance().login(activity, new GoogleAuthManager.GooglePlusResultCallback() {
            @Override
            public void onLoginSuccess(GoogleSignInAccount googleSignInAccount, String token) {
                Log.d(TAG, "Google Token received");
                try {
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("id_token", token);
                    // The ID token from GoogleAuthManager is posted as "id_token" to the Google
                    // login endpoint.
                    webFragment.postUrlWithLibraryHeaders(Constants.URL_LOGIN_GOOGLE_ACCOUNT, data, new PostTask.Callback() {
                        @Override
                        public void onSuccess(String response) {
                            Log.d(TAG, "Google Login Success");
                            // The full server response is logged in chunks by logFullResponse
                            // before loading is hidden.
                            logFullResponse(response);
                            Utils.hideLoading();
                            // As with the other providers, Google registration is tracked once and
                            // then blocked by its own preference flag.
                            if (Preference.getInt(activity, Constants.REGISTER_GOOGLE_SIGNIN, 0) == 0) {
                                LibraryAppsFlyerUtil.getInstance().trackRegisterSuccess(activity, "by_google");
                                Preference.save(activity, Constants.REGISTER_GOOGLE_SIGNIN, 1);
                            }
                        }


                        @Override
                        public void onFailure(Throwable e) {
                            Log.wtf("onFailure", e.getLocalizedMessage());
                            Utils.hideLoading();
                            handleException(activity, Res.string(activity, R.string.something_went_wrong));

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    handleException(activity, Res.string(activity, R.string.something_went_wrong));
                    e.printStackTrace();
                    Utils.hideLoading();
                }
                // Runs after the request has been started, not after it finishes.
                Log.wtf("libraryLoginGooglePlay", "onLoginSuccess: Email: " + googleSignInAccount.getEmail());

            }

            @Override
            public void onLoginError(String message) {
                Log.e(TAG, "Sign in google error");
                // An empty error message only hides loading, without a toast or failed broadcast.
                if(!TextUtils.isEmpty(message)){
                    handleException(activity, message);
                }
                Utils.hideLoading();
            }
        });
    }

    /**
     * Logs the response in chunks of 4000 characters to avoid logcat truncation
     */
    private void logFullResponse(String loginResult) {
        try {
            // Responses up to 4000 characters are logged in one entry; longer ones are split into
            // 4000-character pieces.
            if (loginResult.length() > 4000) {
                Log.wtf("onResponse", "sb.length = " + loginResult.length());
                int chunkCount = loginResult.length() / 4000; // integer division
                // The loop runs chunkCount + 1 times; e.g. length 9000 gives chunkCount 2, logging
                // 0–4000, 4000–8000, then the rest from 8000, and an exact multiple like 8000 ends
                // with an empty final chunk.
                for (int i = 0; i <= chunkCount; i++) {
                    int max = 4000 * (i + 1);
                    // The last piece uses the one-argument substring, which runs to the end of the
                    // string and so never goes past its length.
                    if (max >= loginResult.length()) {
                        Log.wtf("onResponse", "chunk " + i + " of " + chunkCount + ":" + loginResult.substring(4000 * i));
                    } else {
                        Log.wtf("onResponse", "chunk " + i + " of " + chunkCount + ":" + loginResult.substring(4000 * i, max));
                    }
                }
            } else {
                Log.wtf(TAG, loginResult.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * login with google account
     */
    void libraryLoginGoogleAccount(final Activity activity, MobileWebFragment webFragment, String params) {
        // The activity, fragment and params are not used; the call is only logged.
        Log.i(TAG, "libraryLoginGoogleAccount");
    }

    /**
     * Shows the message and broadcasts a failed login result
     */
    private void handleException(final Activity activity, final String message) {
        // Hides the loading indicator first, so callers on any failure path can rely on it being
        // closed.
        Utils.hideLoading();
        // The toast is posted to the UI thread because this is called from network and sign-in
        // callbacks that may run on other threads.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
        // The failure broadcast uses the same action and "login" category as success, with status
        // false and the user-visible message added.
        Intent intent = new Intent(Constants.INTENT_FILTER);
        intent.putExtra("category", "login");
        intent.putExtra("status", false);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Removed command, only logs the call
     *
     * @param activity
     * @param webFragment
     * @param params      Json data passed from operator
     */
    void loginzz(final Activity activity, final MobileWebFragment webFragment, String params) {
        // The params string is only logged, not parsed, and no broadcast or loading change
        // happens.
        Log.i(TAG, "loginzz: removed" + params);
    }

}
