/*
 * Reads the game's launch data from the intent (or from the saved copy), starts the SDK, and turns
 * its answers into action codes with string maps. Those maps become JSON text for the subclass's
 * callClient(int, String). In the other direction, the game's messages are parsed on the UI thread
 * and become Library calls. A subclass must call super.onCreate first, set rootLayout before
 * showLoadingView, and then call initSDK. Activity results and window focus changes are passed on
 * to Library.
 */
package com.melnera.suw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixrevo.sdk.LibListener;
import com.ixrevo.sdk.Library;
import com.ixrevo.sdk.js.CmdPayment;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The part both game screens share: the extras SplashActivity hands on, the SDK's start and its
 * answers, and the game's messages turned into SDK calls.
 */
public abstract class RuntimeActivity extends BaseActivity {

    private static final String TAG = RuntimeActivity.class.getSimpleName();

    /**
     * Set in onCreate, from the extra or, when that gives null, from the saved copy; subclasses
     * read it only after super.onCreate has returned.
     */
    protected UpgradeInfo upgradeInfo;
    protected String preloadPath;
    /**
     * Set by the subclass on the game's first login call, so that hideLoadingView runs only once.
     */
    protected boolean gameLoaded = false;
    /**
     * Null once hideLoadingView has run, so a second hide would fail on the removed view;
     * OLRuntimeActivity guards it with gameLoaded.
     */
    protected ImageView launchScreenImageView;
    /**
     * Must be built by the subclass before showLoadingView, which adds the splash to it.
     */
    protected FrameLayout rootLayout = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Both extras are set by SplashActivity and by MainActivity's fallback; upgradeInfo is JSON.
        upgradeInfo = JsonUtils.fromJson(intent.getStringExtra("upgradeInfo"), UpgradeInfo.class);
        preloadPath = intent.getStringExtra("preloadPath");
        if (upgradeInfo == null) {
            // opened by a notification (only its "link"): the version check SplashActivity saved
            upgradeInfo = SPUtil.getUpgradeInfo(getApplicationContext());
            // The private files directory plus "/games/", with the trailing slash kept so that
            // file names can be appended directly.
            preloadPath = getFilesDir() + "/games/";
        }
    }

    /**
     * Any exception during setup is only logged, and the game then gets no init action at all.
     */
    protected void initSDK(final Activity activity) {
        try {
            // The check and the listener are set before beforeInit, which starts the check.
            Library.getInstance().setOnFirstCheck(new Library.OnFirstCheck() {
                @Override
                public void onGetFirstCheck(final boolean success) {
                    final HashMap<String, String> data = new HashMap<>();
                    // The flag travels as text, e.g. a failed check gives {"success":"false"} with
                    // ACTION_INIT_FAIL.
                    data.put("success", String.valueOf(success));
                    callClient(success ? IRCActionEnum.ACTION_INIT_SUCCESS : IRCActionEnum.ACTION_INIT_FAIL, data);
                }
            });
            Library.getInstance().setLibListener(new LibListener() {
                @Override
                public void onLoginSuccessful(final String accountID, final String accessToken) {
                    final HashMap<String, String> data = new HashMap<>();
                    data.put("accountID", accountID);
                    data.put("accessToken", accessToken);
                    callClient(IRCActionEnum.ACTION_LOGIN_SUCCESS, data);
                }

                @Override
                public void onPaySuccessful(final String userId, final String orderId, final String orderProduct,
                                            final String orderInfo, final String orderTime, final String platformPrice,
                                            final String gamePrice, final String state, final String gameRoleId,
                                            final String gameAreaId, final String isSandbox) {
                    final HashMap<String, String> data = new HashMap<>();
                    data.put("userId", userId);
                    data.put("orderId", orderId);
                    data.put("orderProduct", orderProduct);
                    data.put("orderInfo", orderInfo);
                    data.put("orderTime", orderTime);
                    data.put("platformPrice", platformPrice);
                    data.put("gamePrice", gamePrice);
                    data.put("state", state);
                    data.put("gameRoleId", gameRoleId);
                    data.put("gameAreaId", gameAreaId);
                    data.put("isSandbox", isSandbox);
                    callClient(IRCActionEnum.ACTION_PAY_SUCCESS, data);
                }

                @Override
                public void onError(final int errorCode, final String errorMessage) {
                    Log.e(TAG, "onError: " + errorCode + " " + errorMessage);
                    final HashMap<String, String> data = new HashMap<>();
                    data.put("code", String.valueOf(errorCode));
                    data.put("message", errorMessage);
                    // 10002 is the SDK's payment failure; its other errors come from the login.
                    callClient(errorCode == 10002 ? IRCActionEnum.ACTION_PAY_FAIL : IRCActionEnum.ACTION_LOGIN_FAIL, data);
                }
            });
            // The app key comes from the app's own string resource.
            Library.getInstance().beforeInit(activity, getString(R.string.app_key));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a game call's work on the UI thread; a failure is logged, as the game waits for no answer.
     */
    private void onUiThread(final Runnable work) {
        // The work is wrapped so that an exception from the SDK or from parsing is caught on the
        // main thread instead of ending the app.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * gameDoLogin: the message is not read.
     */
    protected void callSdkLogin(final String message) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                Library.getInstance().login();
            }
        });
    }

    /**
     * gameDoPay: {"productId": "...", "state": "..."}; the state comes back in the payment answer.
     */
    protected void callSdkPay(final String message) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                // On an unreadable message the game is not told; the method only logs it and
                // returns.
                final JSONObject json = JsonUtils.fromJson(message);
                if (json == null) {
                    Log.e(TAG, "callSdkPay: bad message " + message);
                    return;
                }
                // The state is stored before payment() starts the purchase. A missing key gives
                // "", e.g. {"productId":"p1"} pays for p1 with state "".
                CmdPayment.getInstance().setState(json.optString("state"));
                Library.getInstance().payment(json.optString("productId"));
            }
        });
    }

    /**
     * gameDoReport: {"areaId": "...", "areaName": "...", "roleId": "...", "roleName": "..."}.
     */
    protected void callSdkReport(final String message) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = JsonUtils.fromJson(message);
                if (json == null) {
                    Log.e(TAG, "callSdkReport: bad message " + message);
                    return;
                }
                // Library takes the area before the role; any missing key is passed as "".
                Library.getInstance().setUserConfig(json.optString("areaId"), json.optString("areaName"),
                        json.optString("roleId"), json.optString("roleName"));
            }
        });
    }

    /**
     * gameDoLogout: the message is not read. The game then hears the account switch.
     */
    protected void callSdkLogout(final String message) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                Library.getInstance().logout();
                // The empty map becomes "{}", which OLRuntimeActivity hands to the page's
                // logoutCallback.
                callClient(IRCActionEnum.ACTION_ACCOUNT_SWITCH, new HashMap<String, String>());
            }
        });
    }

    /**
     * doToast: the message is the text shown.
     */
    protected void callSdkToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RuntimeActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * doAlert: the message is the text shown.
     */
    protected void callSdkAlert(final String message) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(RuntimeActivity.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * gameDoNewsEvent: the message is not read.
     */
    protected void callSdkNewsEvent(final String message) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                Library.getInstance().newsEvent();
            }
        });
    }

    /**
     * doJump: the message is the link opened.
     */
    protected void jumpTo(final String url) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A link that no app can open throws ActivityNotFoundException, which is
                    // logged here; any other failure is caught by onUiThread.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    errorLog("jumpTo url:" + url + ":" + e.getLocalizedMessage());
                }
            }
        });
    }

    protected void callClient(final int actionType, final HashMap<String, String> data) {
        // Each value stays a string, e.g. an error gives {"code":"10002","message":"..."}.
        final String json = JsonUtils.toJson(data);
        callClient(actionType, json);
    }

    /**
     * The subclass decides delivery. OLRuntimeActivity forwards only login success, account switch
     * and payment success, and it drops every other code.
     */
    protected abstract void callClient(int actionType, String json);

    protected void showLoadingView() {
        // The splash is added after the game view, so the FrameLayout draws it on top until it is
        // removed.
        this.launchScreenImageView = new ImageView(this);
        this.launchScreenImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        final Drawable launchScreenDrawable = getResources().getDrawable(R.drawable.splash);
        this.launchScreenImageView.setImageDrawable(launchScreenDrawable);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(this.launchScreenImageView, params);
    }

    protected void hideLoadingView() {
        // This is posted to the UI thread because the first gameDoLogin arrives on the WebView's
        // thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rootLayout.removeView(launchScreenImageView);
                final Drawable launchScreenDrawable = launchScreenImageView.getDrawable();
                // Clearing the image and the drawable's callback leaves the splash drawable
                // without a reference to the removed view.
                launchScreenImageView.setImageDrawable(null);
                launchScreenDrawable.setCallback(null);
                launchScreenImageView = null;
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on to the SDK after the base class has handled it.
        Library.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The SDK is told each time the window gains or loses focus.
        Library.getInstance().onWindowFocusChanged(hasFocus);
    }
}
