/*
 * Runs a game SDK inside a host app. The host calls beforeInit, which records session data and
 * shows a request-IP check dialog. When that check succeeds, init runs, the remote game config is
 * fetched, and the receivers and lifecycle callbacks are registered. Login, payment and web pages
 * open MobileActivity or dialog fragments, and their results come back as local broadcasts that
 * drive handleLogin and the wrapped LibListener. After login the class loads popup ads and polls
 * in-game notices on a timer, scrolling them across the screen. Lifecycle callbacks pause and
 * resume that timer, the scroll animation, the floating logo overlay and session tracking.
 */
package com.ixrevo.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appsflyer.AppsFlyerLib;
import com.ixrevo.adss.AdListener;
import com.ixrevo.adss.PopupAd;
import com.ixrevo.sdk.api.GetInfoAfterAuthenTask;
import com.ixrevo.sdk.api.GetInfoBeforeAuthenTask;
import com.ixrevo.sdk.api.GetIngameNotificationTask;
import com.ixrevo.sdk.api.LogoutTask;
import com.ixrevo.sdk.api.SaveCharacterTask;
import com.ixrevo.sdk.component.EventClientManager;
import com.ixrevo.sdk.component.FacebookManager;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.component.GoogleAuthManager;
import com.ixrevo.sdk.gui.DialogInGameFragment;
import com.ixrevo.sdk.gui.DialogRequestIpFragment;
import com.ixrevo.sdk.gui.DialogSocialFragment;
import com.ixrevo.sdk.gui.MobileActivity;
import com.ixrevo.sdk.gui.MobileHaveBackButtonFragment;
import com.ixrevo.sdk.gui.MobileNotiOverlayView;
import com.ixrevo.sdk.gui.MobilePayDialogFragment;
import com.ixrevo.sdk.gui.MobileTimerTask;
import com.ixrevo.sdk.gui.MobileUpgradeDialog;
import com.ixrevo.sdk.js.CmdDashboard;
import com.ixrevo.sdk.js.CmdPayment;
import com.ixrevo.sdk.model.Game;
import com.ixrevo.sdk.model.IngameNoti;
import com.ixrevo.sdk.model.MUrl;
import com.ixrevo.sdk.model.UserInfo;
import com.ixrevo.sdk.model.giftimage.GifData;
import com.ixrevo.sdk.notification.LibraryFirebaseInstanceIDService;
import com.ixrevo.sdk.utils.Constants;
import com.ixrevo.sdk.utils.GifHelper;
import com.ixrevo.sdk.utils.LibraryAppsFlyerUtil;
import com.ixrevo.sdk.utils.Preference;
import com.ixrevo.sdk.utils.Res;
import com.ixrevo.sdk.utils.Utils;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A lazily created singleton. Its static activity and view fields are shared with the static
 * helpers getApplicationContext and actionData. The instance state below is touched from lifecycle
 * callbacks, broadcast receivers, task listeners and timer runnables.
 */
public class Library {

    private static final String TAG = Library.class.getSimpleName();
    private static final String POPUP_HELLO = "popup_hello";
    private static final String POPUP_ACCOUNT = "popup_account";
    private static final String POPUP_ADS = "popup_ads";
    /**
     * Set on first use by getInstance, which does no locking, so the first call should come from a
     * single thread.
     */
    private static Library INSTANCE;
    /**
     * A static floating logo overlay. showNotiFloatButton creates it, each resume of the host
     * activity shows it again, and every activity pause hides it.
     */
    private static MobileNotiOverlayView notiFloatButton;
    /**
     * The host activity, set in beforeInit. Most dialogs, intents and fragment managers here use
     * it, and the lifecycle callbacks compare against it to run work meant only for the host.
     */
    public static Activity activity;
    /**
     * The last activity seen by any lifecycle callback. It is used for tracking calls and as a
     * context fallback.
     */
    public static Activity currentActivity;
    public static Context applicationContext;
    private OnFirstCheck onFirstCheck;
    /**
     * Inflated once from layout_notice and reused for every notice. The scroll-text methods add it
     * to and remove it from the content root.
     */
    private static View viewNotice;
    private static final int OVERLAY_PERMISSION_REQ_CODE = 222;
    /**
     * The cached overlay-permission state that isGrantedPermission reads on Android O and later.
     * It is set in beforeInit, on the request dialog's button, and by the app-ops watcher.
     */
    private boolean canDraw;


    /**
     * Static, so it outlives any instance. It stays true until the first request-IP check
     * succeeds. Until then onActivityResumed skips its setup, because firstCheckRequestIp does the
     * same work itself.
     */
    private static boolean isFirstTimeRequestIp = true;
    private PopupAd popupAd;
    private boolean isShowAds = true;
    private AppOpsManager.OnOpChangedListener onOpChangedListener = null;
    private boolean isLogout = false;
    /**
     * Names of popups waiting to be shown. onAdLoaded appends POPUP_ADS on every load, and logout
     * clears the list.
     */
    private ArrayList<String> queuePopups = new ArrayList<>();
    private String deeplinkData = "";
    /**
     * True for 500 ms after MobileActivity pauses; onActivityPaused both sets and clears it.
     */
    private boolean justResumeFromMobActivity = false;
    /**
     * 600000 ms, that is 10 minutes. It is used as both the first delay and the period of the
     * notice-polling timer.
     */
    private static final long PERIOD_TO_SEND_REQUEST_GET_NOTI = 600000L;
    private Timer scrollTextTimer;
    private MobileTimerTask scrollTextTimerTask;
    /**
     * Hidden TextViews built by initScrollView, kept in the same order as listNoti. The view at
     * scrollAnimIndex is the one currently scrolling.
     */
    private ArrayList<TextView> scrollTextViews;
    private ObjectAnimator scrollTextAnimation;
    /**
     * scrollAnimIndex is only ever set to 0, so the head of each list is always the item being
     * shown. scrollAnimRepeatCount counts the passes made by the current notice.
     */
    private int scrollAnimIndex = 0;
    private int scrollAnimRepeatCount = 0;
    private FrameLayout scrollTextLayout;
    private boolean isTextScrolling = false;
    /**
     * The wall-clock start and the length in ms of the current pass. onActivityResumed uses them
     * to seek the restarted animation to the point it would have reached.
     */
    private long startPointOfOneScrollingTextNow = 0;
    private long durationOfOneScrollingTextNow = 0;
    /**
     * Milliseconds per pixel of travel, before the density scaling in startScrollingText.
     */
    private static final long DEFAULT_SPEED = 6;
    private static boolean shouldShowPopup;
    /**
     * The last game-info task. getGameInfoRemote cancels it before starting a new one. On Android
     * O and later, a non-null value makes resume and the first check run checkValidationMode,
     * which replaces it.
     */
    private GetInfoBeforeAuthenTask mGetInfoBeforeAuthenTask;
    /**
     * Only ever assigned through setLibListener, so when set it wraps the host's listener.
     * Analytics, ads and the timer run before the host is told.
     */
    private LibListener mListener;
    /**
     * The gate for the public logout. login() clears it; showPopup, the wrapped login callback and
     * logout(boolean) set it.
     */
    private boolean loginProcessDone = false;
    private String apiKey = "YOUR_API_KEY";

    /**
     * Moves adStatus through the ad lifecycle. When an ad finishes loading it is shown at once and
     * marked AD_SHOWING.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdOpened() {
            Log.d(TAG, "onAdOpened ");
            adStatus = StatusAd.AD_OPENED;
        }

        @Override
        public void onAdLoadedError(int code, String msg) {
            Log.d(TAG, "Load ad error: " + msg);
            adStatus = StatusAd.AD_ERROR;
        }


        @Override
        public void onAdLoaded() {
            Log.d(TAG, "Ads loaded!");
            adStatus = StatusAd.AD_LOADED;

            // Appended on every load. Only logout clears the list.
            queuePopups.add(POPUP_ADS);
            if (popupAd != null) {
                popupAd.show();
                adStatus = StatusAd.AD_SHOWING;
            }
        }

        @Override
        public void onAdClosed() {
            Log.d(TAG, "onAdClosed");
            adStatus = StatusAd.AD_CLOSED;
        }
    };

    //for API 26
    private boolean isDialogRequestShowing = false;
    /**
     * On Android O and later this latches true after the first denied check, which stops any
     * further permission dialogs from this instance.
     */
    private boolean checkPermissionAndroidO = false;

    /**
     * doLoadPopupAds treats AD_LOADING, AD_OPENED, AD_SHOWING and AD_LOADED as an ad already in
     * progress, and any other state as needing a fresh load. showPopup's delayed runnable shows
     * the ad only on AD_LOADED.
     */
    private enum StatusAd {
        AD_INIT,
        AD_LOADING,
        AD_OPENED,
        AD_LOADED,
        AD_CLOSED,
        AD_ERROR,
        AD_SHOWING
    }

    /**
     * isShowSocialDialog is true from showFragment or showFragmentHaveBackButton until that
     * fragment's dismiss listener runs.
     */
    boolean isShowSocialDialog = false;
    boolean isUpgradeDialog = false;

    private MobileUpgradeDialog dialog;

    /**
     * Private, so instances come only from getInstance.
     */
    private Library() {
    }

    /**
     * Performs the same login and payment tracking as the wrapper built in setLibListener, but
     * forwards nothing to a host listener and loads no ads.
     */
    LibListener mDefaultListener = new LibListener() {
        @Override
        public void onLoginSuccessful(String accountID, String accessToken) {
            try {
                // A failure while reading the user id only skips the id setup; the tracking call
                // below still runs.
                AppsFlyerLib.getInstance().setCustomerUserId(GameConfigManager.getInstance().getUserInfo().getUser().getUserId());
                Log.d(TAG, "onLoginSuccessful: appsflyer UID: " + AppsFlyerLib.getInstance().getAppsFlyerUID(getApplicationContext()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            LibraryAppsFlyerUtil.getInstance().trackLoginSuccess(currentActivity);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    EventClientManager.getInstance(activity).saveEventClient("start", "ft_login_success", null);
                }
            });
            thread.start();
        }

        @Override
        public void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo, String orderTime, String platformPrice, String gamePrice, String state, String gameRoleId, String gameAreaId, String isSandbox) {
            try {
                // platformPrice is read in hundredths, so "1999" becomes 19.99 as af_revenue. A
                // non-numeric value throws NumberFormatException, which skips all tracking in this
                // method.
                double result = Double.parseDouble(platformPrice);
                result = result * 0.01;
                final HashMap eventValue = new HashMap();
                eventValue.put("af_revenue", result);
                eventValue.put("af_content_type", "category_rev");
                eventValue.put("af_content_id", "123456");
                eventValue.put("af_currency", "USD");
                eventValue.put(Constants.AF_ORDER_ID, orderId);
                LibraryAppsFlyerUtil.getInstance().trackPaymentSuccess(currentActivity, eventValue);

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        EventClientManager.getInstance(activity).saveEventClient("normal", "af_purchase", eventValue);
                    }
                });
                thread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            try {
                Log.d(TAG, "onError LibListener: " + errorMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Set to 1 by the wrapped login callback.
     */
    private int countShowHello = 0;
    private StatusAd adStatus = StatusAd.AD_INIT;


    /**
     * The host's entry point, and it must run first: it sets the static activity that
     * firstCheckRequestIp and almost every other method dereference. START_SESSION is saved here.
     * It is later subtracted from the end time in onActivityStopped and from the current time in
     * login's load-time tracking.
     */
    public void beforeInit(final Activity activity, final String appKey) {
        try {
            Log.i(TAG, "Library ip.2.5.1a.as");
            this.activity = activity;
            Preference.save(activity, Constants.SHARED_PREF_MAIN_ACTIVITY, activity.getClass().getName());
            Preference.save(activity, Constants.START_SESSION, System.currentTimeMillis());
            GameConfigManager.getInstance().setAppKey(activity, appKey);
            // Settings.canDrawOverlays exists only from API 23. Below that canDraw stays false,
            // but isGrantedPermission treats those versions as granted anyway.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canDraw = Settings.canDrawOverlays(activity);
            }

            // Handed to EventClientManager on a new thread, so the call does not run on the
            // caller's thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    EventClientManager.getInstance(activity).setChiafkhoas(appKey);
                }
            });
            thread.start();
            // Shows the request-IP dialog; its success callback is what later calls init.
            firstCheckRequestIp();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Library getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Library();
        }
        return INSTANCE;
    }


    /**
     * Called from the request-IP success callback the first time it succeeds. Repeated calls do
     * not stack the lifecycle or component callbacks, because each is unregistered before it is
     * registered.
     */
    public void init(final Activity activity) {
        this.applicationContext = activity.getApplicationContext();


        Intent intent = activity.getIntent();
        if (intent != null && intent.getExtras() != null) {
            String deeplink = intent.getExtras().getString("link");
            String deeplinkUrl = intent.getExtras().getString("url");
            if (deeplink != null) {
                if (deeplink.contains("http")) {
                    this.deeplinkData = actionData(deeplink);
                } else {
                    this.deeplinkData = actionData("http://" + Constants.DOMAIN_NAME + deeplink);
                }
                Preference.remove(activity, Constants.DEEPLINK);
            } else if (deeplinkUrl != null) {
                if (deeplinkUrl.contains("http")) {
                    this.deeplinkData = actionData(deeplinkUrl);
                } else {
                    this.deeplinkData = actionData("http://" + Constants.DOMAIN_NAME + deeplinkUrl);
                }
                Preference.remove(activity, Constants.DEEPLINK);
            }
        }

        // Installs a default wrapped listener only when setLibListener has not been called yet. A
        // later setLibListener call replaces it.
        if (mListener == null) {
            setLibListener(new LibListener() {
                @Override
                public void onLoginSuccessful(String accountID, String accessToken) {
                    try {
                        AppsFlyerLib.getInstance().setCustomerUserId(GameConfigManager.getInstance().getUserInfo().getUser().getUserId());
                        Log.d(TAG, "onLoginSuccessful: appsflyer UID: " + AppsFlyerLib.getInstance().getAppsFlyerUID(getApplicationContext()));
                        runTimerCheckNotificationInGame();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo, String orderTime, String platformPrice, String gamePrice, String state, String gameRoleId, String gameAreaId, String isSandbox) {

                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }

        // Each init creates a fresh PopupAd with adListener attached, replacing any earlier one.
        this.popupAd = new PopupAd(activity);

        if (adStatus != StatusAd.AD_LOADING || adStatus != StatusAd.AD_OPENED) {
            this.popupAd.setAdListener(this.adListener);
        }
        try {
            // Unregistering first means repeated init calls leave exactly one registration of each
            // callback object.
            activity.getApplication().unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            activity.getApplication().registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            activity.getApplication().unregisterComponentCallbacks(mComponentCallbacks);
            activity.getApplication().registerComponentCallbacks(mComponentCallbacks);
            // mGlobalMessageReceiver stays registered until the host activity is destroyed. It
            // carries login, payment and reload results.
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mGlobalMessageReceiver, new IntentFilter(Constants.INTENT_FILTER));

            // CookieSyncManager.getInstance throws unless createInstance ran first.
            // onActivityResumed and firstCheckRequestIp both depend on this call.
            CookieSyncManager.createInstance(activity.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * JSONObject.quote escapes the text, so a value like a"b becomes [{"action":"a\"b"}]. This
     * one-element action list is what the MobileActivity.KEY_DATA extra receives.
     */
    private static String actionData(String action) {
        return "[{\"action\":" + JSONObject.quote(action) + "}]";
    }

    /**
     * Prefers the host activity's context, then the stored application context, then the current
     * activity's. If activity, applicationContext and currentActivity are all null, the last line
     * throws NullPointerException.
     */
    public static Context getApplicationContext() {
        if (activity == null && applicationContext != null) {
            return applicationContext;
        } else if (activity == null && currentActivity != null) {
            return currentActivity.getApplicationContext();
        }
        return activity.getApplicationContext();
    }


    /**
     * The host must forward its onActivityResult here. Results are routed by request code to
     * FacebookManager, CmdPayment, GoogleAuthManager or CmdDashboard; any other code is ignored.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.i(TAG, "onActivityResult:requestCode=" + requestCode + ";resultCode=" + resultCode);
        try {
            switch (requestCode) {
                case Constants.REQUEST_CODE_FACEBOOK_LOGIN:
                case Constants.REQUEST_CODE_FACEBOOK_SHARE:
                case Constants.REQUEST_CODE_FACEBOOK_INVITE_GAME:
                case Constants.REQUEST_CODE_FACEBOOK_INVITE:
                    FacebookManager.getInstance().onActivityResult(requestCode, resultCode, data);
                    break;
                case 10001:
                    CmdPayment.getInstance().handleResult(activity, requestCode, resultCode, data);
                    break;
                case Constants.REQUEST_CODE_LOGIN_PLAY_SERVICES:
                    GoogleAuthManager.getInstance().onActivityResult(requestCode, resultCode, data);
                    break;
                case Constants.REQUEST_CODE_PICKER:
                    CmdDashboard.getInstance().handleResult(activity, requestCode, resultCode, data);
                    // falls through to the overlay permission check
                case Constants.REQUEST_OVERLAY_PERMISSION:
                    // Returning from the overlay settings screen checks the permission again. It
                    // shows the float button if granted, or asks again if not.
                    requestOverlayPermission(activity);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //for API 26
    private void requestOverlayPermission(Activity activity) {
        if (activity != null) {
            try {
                if (!isGrantedPermission(activity)) {
                    if (!isDialogRequestShowing && !checkPermissionAndroidO) {
                        showDialogRequestOverlayPermission();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        checkPermissionAndroidO = true;
                    }
                } else {
                    showNotiFloatButton();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing while the overlay is already up. Otherwise it builds a new overlay only if the
     * validation config asks for a logo. A missing game config makes the getter chain throw, and
     * the callers catch that.
     */
    private void showNotiFloatButton() {
        if (isShowingNotiFloatButton()) {
            Log.i(TAG, "Showing Float");
            return;
        }

        Game.ValidationConfig validationConfig = GameConfigManager.getInstance().getGameConfig().getValidationConfig();
        if (validationConfig != null && validationConfig.isShouldShowLogo()) {
            notiFloatButton = new MobileNotiOverlayView(activity, validationConfig.getLogoUrl(), validationConfig.getText());
            notiFloatButton.show();
        }
    }

    /**
     * Hides the overlay on the UI thread when it is showing and an activity exists. On Android O
     * and later it also calls hide directly on the current thread, whether or not the overlay was
     * showing.
     */
    private void hideNotiFloatButton() {
        boolean isShowing = notiFloatButton != null ? notiFloatButton.isShowing() : false;
        Log.d(TAG, "data: " + notiFloatButton + activity + isShowing);

        if (notiFloatButton != null && activity != null && isShowing) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (notiFloatButton != null)
                        notiFloatButton.hide();
                }
            });
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notiFloatButton != null) {
            notiFloatButton.hide();
        }
    }

    private boolean isShowingNotiFloatButton() {
        return notiFloatButton != null && notiFloatButton.isShowing();
    }

    /**
     * Only reached when isGrantedPermission returns false, which never happens below API 23. So
     * the API 23 Settings calls in the button handler are not reached on older devices.
     */
    private void showDialogRequestOverlayPermission() {
        AlertDialog.Builder alertDialog;
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alertDialog = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                alertDialog = new AlertDialog.Builder(activity);
            }
            String title = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
            // The dialog is not cancelable, so the positive button is the only way to leave it.
            alertDialog.setTitle(activity.getString(R.string.attention)).
                    setMessage(activity.getString(R.string.overlay_messeage)).
                    setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Checked again at click time, in case the permission was granted in
                            // the meantime.
                            canDraw = Settings.canDrawOverlays(activity);
                            Intent intent = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                AppOpsManager mgr = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
                                // On Android O and later, the watcher sets canDraw to true on any
                                // change of the SYSTEM_ALERT_WINDOW op for this package.
                                // isGrantedPermission then sees it when onActivityResult calls
                                // back.
                                onOpChangedListener = new AppOpsManager.OnOpChangedListener() {
                                    @Override
                                    public void onOpChanged(String op, String packageName) {
                                        if (activity.getPackageName().equals(packageName) && AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW.equals(op)) {
                                            canDraw = true;
                                        }
                                    }
                                };

                                mgr.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, null, onOpChangedListener);
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + activity.getPackageName()));
                            }
                            dialog.dismiss();
                            isDialogRequestShowing = false;
                            // The result returns through onActivityResult with
                            // REQUEST_OVERLAY_PERMISSION, which calls requestOverlayPermission
                            // again.
                            activity.startActivityForResult(intent, Constants.REQUEST_OVERLAY_PERMISSION);
                        }

                    }).setCancelable(false).
                    setIcon(activity.getApplicationInfo().icon).show();
            // Set after show() returns and cleared only by the button, so a second dialog is not
            // stacked while one is open.
            isDialogRequestShowing = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Below M the result is always true. From M up to N it asks Settings directly. On O and later
     * it returns the cached canDraw kept by the watcher and the click handler.
     */
    private boolean isGrantedPermission(Activity activity) {
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M; // Android 5 trở xuống ko cần xin quyền
        granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? canDraw : granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            granted = Settings.canDrawOverlays(activity);
        return granted;
    }

    /**
     * The host forwards focus changes here. On KitKat and later, each time focus is regained the
     * full-screen, hidden-navigation and immersive sticky flags are applied again.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered on the Application in init. On a landscape or portrait change it broadcasts
     * category float_button on INTENT_FILTER. Other orientation values send nothing.
     */
    private ComponentCallbacks mComponentCallbacks = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            try {
                Log.d(TAG, "onConfigurationChanged");
                switch (newConfig.orientation) {
                    case Configuration.ORIENTATION_LANDSCAPE:
                    case Configuration.ORIENTATION_PORTRAIT:
                        Log.d(TAG, "onConfigurationChanged : " + newConfig.orientation);
                        Intent intent = new Intent(Constants.INTENT_FILTER);
                        intent.putExtra("category", "float_button");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLowMemory() {
        }
    };

    /**
     * Registered on the whole Application, so it sees every activity, including MobileActivity.
     * Work tied to the host is guarded by comparing each activity with Library.activity.
     */
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        private final String TAG = Application.ActivityLifecycleCallbacks.class.getSimpleName();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            try {
                Log.i(TAG, "onActivityCreated:" + activity.getClass().getSimpleName());
                currentActivity = activity;
                // Only a "link" extra on the host activity's intent opens MobileActivity here. The
                // raw link is wrapped by actionData without any domain prefix.
                if (activity.equals(Library.activity)) {
                    Intent intent = Library.activity.getIntent();
                    if (intent != null && intent.getExtras() != null) {
                        String deeplink = intent.getExtras().getString("link");
                        String deeplinkUrl = intent.getExtras().getString("url");
                        if (deeplink != null) {
                            Intent in = new Intent(Library.activity, MobileActivity.class);
                            in.putExtra(MobileActivity.KEY_DATA, actionData(deeplink));
                            Library.activity.startActivity(in);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            try {
                Log.i(TAG, "onActivityStarted:" + activity.getClass().getSimpleName());
                currentActivity = activity;
                if (activity.equals(Library.activity)) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onActivityResumed(final Activity activity) {
            try {
                Log.i(TAG, "onActivityResumed:" + activity.getClass().getSimpleName());
                currentActivity = activity;

                // Resumes the scroll whenever any activity returns: the animator restarts and then
                // seeks by the elapsed wall time. For example, 3000 ms into a 6984 ms pass it
                // continues from 3000 ms. If the pass would already be over, it plays again from
                // the start.
                if (isTextScrolling && scrollTextAnimation != null) {
                    long timeElapsedSinceTextScrollStarted = System.currentTimeMillis() - startPointOfOneScrollingTextNow;
                    scrollTextAnimation.start();
                    if (timeElapsedSinceTextScrollStarted < durationOfOneScrollingTextNow) {
                        scrollTextAnimation.setCurrentPlayTime(timeElapsedSinceTextScrollStarted);
                    }
                }
                if (activity.equals(Library.activity)) {

                    Log.d(TAG, "menu-id onActivityResumed:");
                    if (notiFloatButton != null) {
                        notiFloatButton.show();
                    }
                    // Skipped until the first request-IP check succeeds, because
                    // firstCheckRequestIp performs the same setup at that point.
                    if (!isFirstTimeRequestIp) {
                        // A missing config is fetched again on every resume of the host.
                        if (GameConfigManager.getInstance().getGameConfig() == null) {
                            getGameInfoRemote();
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mGetInfoBeforeAuthenTask != null) {
                            checkValidationMode();
                        }
                        // Paired with the unregister in onActivityPaused, so gif and social-page
                        // broadcasts are handled only while the host is in front.
                        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver, new IntentFilter(Constants.INTENT_FILTER));
                        // Ads and the notice timer are restarted on each resume because
                        // onActivityPaused cancels the timer.
                        if (isLoggedIn() && isShowAds) {
                            doLoadPopupAds();
                        }
                        if (isLoggedIn()) {
                            runTimerCheckNotificationInGame();
                        }
                        CookieSyncManager.getInstance().startSync();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            try {
                Log.i(TAG, "onActivityPaused:" + activity.getClass().getSimpleName());
                currentActivity = activity;
                if (isShowingNotiFloatButton()) {
                    hideNotiFloatButton();
                }

                // Both are cancelled and nulled so runTimerCheckNotificationInGame builds a fresh
                // timer and task on the next resume. A cancelled TimerTask cannot be scheduled
                // again.
                if (scrollTextTimer != null) {
                    scrollTextTimer.cancel();
                }
                scrollTextTimer = null;
                if (scrollTextTimerTask != null) {
                    scrollTextTimerTask.cancel();
                }
                scrollTextTimerTask = null;

                if (scrollTextAnimation != null) {
                    Log.d("Here","ACTIVITY PAUSED : " + scrollTextAnimation.getCurrentPlayTime());
                }

                // Matched by simple class name only; the flag drops back to false after 500 ms.
                if (activity.getClass().getSimpleName().equalsIgnoreCase("MobileActivity")) {
                    justResumeFromMobActivity = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                justResumeFromMobActivity = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 500);
                }

                // Only the host activity's pause stops cookie sync and detaches mMessageReceiver.
                if (activity.equals(Library.activity)) {
                    CookieSyncManager.getInstance().stopSync();
                    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onActivityStopped(final Activity activity) {
            try {
                Log.i(TAG, "onActivityStopped:" + activity.getClass().getSimpleName());
                // A stop that is not finishing starts a one-shot timer of getTimeLiveSession() ms.
                // The timer is not stored, so nothing cancels it when the user comes back, and
                // each such stop produces one endSession report.
                if (!activity.isFinishing()) {
                    Log.d(TAG, "onActivity Go here");
                    final long timeLiveSession = getTimeLiveSession();
                    new CountDownTimer(timeLiveSession, timeLiveSession) {
                        @Override
                        public void onTick(final long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {

                            // The duration runs from the START_SESSION time saved in beforeInit,
                            // not from the stop, so it includes the wait. For example, with
                            // beforeInit at 0, a stop at 5 minutes and a 10-minute delay report
                            // about 900000 ms.
                            final long endTime = System.currentTimeMillis();
                            long startSession = Preference.getLong(activity, Constants.START_SESSION, 0);
                            endSession(endTime - startSession);
                        }
                    }.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            try {
                if (activity.equals(Library.activity)) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            try {
                Log.i(TAG, "onActivityDestroyed:" + activity.getClass().getSimpleName());
                // When the host is destroyed, this saves an end event if logged in, detaches the
                // global receiver registered in init, and clears the hide-float preference.
                if (activity.equals(Library.activity)) {
                    if (isLoggedIn()) {
                        EventClientManager.getInstance(activity).saveEventClient("end", null, null);
                    }
                    // isShowAds is turned back on for the next run, which a successful payment had
                    // turned off. This is skipped when the host's simple class name is
                    // MobileActivity or FacebookActivity.
                    if (!activity.getClass().getSimpleName().equals("MobileActivity") && !activity.getClass().getSimpleName().equals("FacebookActivity")) {
                        isShowAds = true;
                    }

                    Log.i(TAG, "removeAllCookie");
                    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGlobalMessageReceiver);
                    Preference.remove(activity, Constants.SHARED_PREF_HIDE_FLOAT_BUTTON);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * A receiver registered while the host is resumed and after the first IP check. Categories are
     * matched case-insensitively, and intents without a category are ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver::onReceive");
            try {
                String category = intent.getStringExtra("category");
                Log.e(TAG, "category:" + category);
                if (category == null) return;
                if ("gcm".equalsIgnoreCase(category)) {
                    try {
                        boolean playGif = intent.getBooleanExtra("play_gif", false);
                        if (playGif) {
                            GifHelper.playGif(Library.activity);
                        }
                        // A gif_data payload is parsed, its frames are fetched, and it is played,
                        // independently of the play_gif flag.
                        if (intent.hasExtra("gif_data")) {
                            String gifPayload = intent.getStringExtra("gif_data");
                            GifData data = GifData.parse(gifPayload);
                            GifHelper.fetchFramesImage(Library.activity, data);
                            GifHelper.playGif(Library.activity);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("gamFpOp".equalsIgnoreCase(category)) {
                    try {
                        String data = intent.getStringExtra("data");
                        CmdDashboard.getInstance().libraryOpenFBFanpage(Library.activity, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("gamGrOp".equalsIgnoreCase(category)) {
                    try {
                        String data = intent.getStringExtra("data");
                        CmdDashboard.getInstance().libraryOpenFBGroup(activity, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("gamBrowOp".equalsIgnoreCase(category)) {
                    try {
                        String data = intent.getStringExtra("data");
                        CmdDashboard.getInstance().gamBrowOp(activity, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("MobileUpgradeDialog.btnUpgradeInfo".equalsIgnoreCase(category)) {
                    shouldShowPopup = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * A process-wide receiver, active from init until the host is destroyed. Login results trigger
     * handleLogin, payment results go through mListener, and reload marks MobileActivity to
     * reload.
     */
    private BroadcastReceiver mGlobalMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "GlobalMessageReceiver::onReceive");
            try {
                String category = intent.getStringExtra("category");
                Log.d(TAG, "GlobalMessageReceiver::onReceive " + category);
                if (category == null) {
                    return;
                }
                if ("login".equalsIgnoreCase(category)) {
                    handleLogin();
                } else if ("payment".equalsIgnoreCase(category)) {
                    // A missing status counts as failure. It is reported as error 10002 together
                    // with the message extra.
                    boolean status = intent.getBooleanExtra("status", false);
                    if (status) {
                        String userId = intent.getStringExtra("user_id");
                        String orderId = intent.getStringExtra("order_id");
                        String orderProduct = intent.getStringExtra("order_product");
                        String orderInfo = intent.getStringExtra("order_info");
                        String orderTime = intent.getStringExtra("order_time");
                        String platformPrice = intent.getStringExtra("platform_price");
                        String gamePrice = intent.getStringExtra("game_price");
                        String state = intent.getStringExtra("state");
                        String gameRoleId = intent.getStringExtra("game_role_id");
                        String gameAreaId = intent.getStringExtra("game_area_id");
                        String isSandbox = intent.getStringExtra("is_sandbox");
                        // Needs mListener to be set, which init ensures with a default. Without it
                        // this throws, and the catch below only logs it.
                        mListener.onPaySuccessful(userId, orderId, orderProduct, orderInfo, orderTime, platformPrice, gamePrice, state, gameRoleId, gameAreaId, isSandbox);
                    } else {
                        String message = intent.getStringExtra("message");
                        mListener.onError(10002, message);
                    }
                } else if ("reload".equalsIgnoreCase(category)) {
                    MobileActivity.shouldReload = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Opens URL_DASHBOARD in MobileActivity as a dashboard form, with the header autohide and side
     * menu off. The URL is inserted verbatim between single quotes rather than escaped through
     * actionData.
     */
    public void newsEvent() {
        String url = Constants.URL_DASHBOARD;
        if (!url.isEmpty()) {
            Intent intent = new Intent(activity, MobileActivity.class);
            intent.putExtra(MobileActivity.KEY_DATA, "[{'action':'" + url + "'}]");
            intent.putExtra(MobileActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR, false);
            intent.putExtra(MobileActivity.KEY_ENABLE_SIDE_MENU, false);
            intent.putExtra(MobileActivity.KEY_IS_DASHBOARD_FORM, true);
            activity.startActivity(intent);
        } else {
            Log.e(TAG, "newsEvent: dont have url");
        }
    }

    /**
     * Needs the game config. When the config is missing, this starts a fetch and returns, so the
     * host has to call login again afterwards. An existing token also makes it return at once.
     */
    public void login() {
        try {
            Log.i(TAG, "login");
            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
                Log.d(TAG, "login: game config null, return");
                return;
            }
            if (isLoggedIn()) {
                Log.d(TAG, "login: logged in, return");
                return;
            }
            loginProcessDone = false;
            // isLoggedIn was already false above, so the else branch runs only when activity is
            // null. In that case handleLogin runs instead of the form opening.
            if (!isLoggedIn() && activity != null) {
                Intent intent = new Intent(activity, MobileActivity.class);
                intent.putExtra(MobileActivity.KEY_DATA, "[{'action':'" + Constants.URL_USER + "'}]");
                intent.putExtra(MobileActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR, false);
                intent.putExtra(MobileActivity.KEY_ENABLE_SIDE_MENU, false);
                intent.putExtra(MobileActivity.KEY_IS_LOGIN_FORM, true);
                activity.startActivity(intent);

                try {
                    LibraryAppsFlyerUtil.getInstance().trackOpenFormLogin(activity);
                    // Load time is measured in ms since START_SESSION. It is tracked only until
                    // the first logout of this instance, so form openings after a logout are not
                    // counted.
                    long timeEnd = System.currentTimeMillis() - Preference.getLong(activity, Constants.START_SESSION, 0);
                    if (!isLogout) {
                        LibraryAppsFlyerUtil.getInstance().trackLoadTime(activity, timeEnd);
                    }

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            EventClientManager.getInstance(getApplicationContext()).saveEventClient("normal", "ft_form_login_opened", null);
                        }
                    });
                    thread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {
                handleLogin();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets loginProcessDone so the public logout's gate passes; handleLogin uses this when the
     * profile fetch fails.
     */
    private void logout(boolean unRegisterPush) {
        loginProcessDone = true;
        logout();
    }

    /**
     * Logout
     */
    public void logout() {
        try {
            if (!loginProcessDone) {
                Log.d(TAG, "logout: login not done, return");
                return;
            }

            Log.i(TAG, "logout");
            LogoutTask logoutTask = new LogoutTask();
            logoutTask.execute();
            queuePopups.clear();

            LibraryAppsFlyerUtil.getInstance().trackLogout(currentActivity);
            isLogout = true;

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    EventClientManager.getInstance(activity).saveEventClient("start", "ft_login_success_after_auth", null);
                }
            });
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param str check string is json array
     * @return true if is json array, false other
     */
    private boolean isJsonArray(String str) {
        boolean isJsonArray = false;
        try {
            Object json = new JSONTokener(str).nextValue();
            isJsonArray = (json instanceof JSONArray);
            Log.d(TAG, "isJSONArray: " + isJsonArray);

        } catch (JSONException e) {
            Log.d(TAG, "isJSONArray: catch exception");
            e.printStackTrace();
        }

        return isJsonArray;
    }


    /**
     * Same as payment with an empty product string.
     */
    public void payment() {
        payment("");
    }

    /**
     * Needs the game config (otherwise it fetches and returns) and a login (otherwise it shows a
     * toast and returns). It then tracks the opening and shows MobilePayDialogFragment for the
     * given product.
     */
    public void payment(String productNotLoggedIn) {
        try {
            Log.i(TAG, "payment:" + productNotLoggedIn);
            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
                return;
            }
            if (!isLoggedIn()) {
                Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
                return;
            }
            LibraryAppsFlyerUtil.getInstance().trackOpenFormPayment(currentActivity);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    EventClientManager.getInstance(activity).saveEventClient("normal", "ft_payment_opened", null);
                }
            });
            thread.start();

            FragmentManager fm = activity.getFragmentManager();
            MobilePayDialogFragment dialogFragment = new MobilePayDialogFragment(productNotLoggedIn);
            dialogFragment.show(fm, "dialog_payment");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns {vip, vipImage}. A null image blanks both entries to "" even when vip is set. A null
     * vip with an image leaves index 0 null. Any failure, such as missing user info, leaves both
     * null.
     */
    public String[] funShow() {
        String[] vipInfo = new String[2];
        try {
            UserInfo userInfo;
            userInfo = GameConfigManager.getInstance().getUserInfo();
            UserInfo.User user = userInfo.getUser();
            if (user.getVip() != null) {
                vipInfo[0] = user.getVip();
            }
            if (user.getVipImage() != null) {
                vipInfo[1] = user.getVipImage();
            } else {
                vipInfo[0] = "";
                vipInfo[1] = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vipInfo;
    }

    /**
     * noticeUrl and topRankUrl use the same gate, and both open the URL in
     * MobileHaveBackButtonFragment without a header.
     */
    public void noticeUrl(String url) {
        try {
            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
                return;
            }
            if (!isLoggedIn()) {
                Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
                return;
            }
            showFragmentHaveBackButton(url, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void topRankUrl(String url) {
        try {
            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
                return;
            }
            if (!isLoggedIn()) {
                Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
                return;
            }
            showFragmentHaveBackButton(url, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same gate, but opens the URL in DialogSocialFragment.
     */
    public void customUrl(String url) {
        try {
            if (GameConfigManager.getInstance().getGameConfig() == null) {
                getGameInfoRemote();
                return;
            }

            if (!isLoggedIn()) {
                Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
                return;
            }
            showFragment(url, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses a fragment already under TAG_FRAGMENT by loading the new URL into it; otherwise it
     * adds a new one. showFragmentHaveBackButton uses the same tag, so the fragment found must be
     * of this type, or the cast throws into the outer catch. A null or empty URL is only logged.
     */
    private void showFragment(String url, boolean shouldShowHeader) {
        try {
            if (url != null && !url.equals("")) {
                FragmentManager fm = activity.getFragmentManager();
                DialogSocialFragment dialogFragment = (DialogSocialFragment) fm.findFragmentByTag(Constants.TAG_FRAGMENT);
                isShowSocialDialog = true;
                if (dialogFragment == null) {
                    dialogFragment = new DialogSocialFragment(new MUrl(url, shouldShowHeader));
                    dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isShowSocialDialog = false;
                        }
                    });
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(dialogFragment, Constants.TAG_FRAGMENT);
                    // commitAllowingStateLoss lets the add go through even after the activity has
                    // saved its state, though the fragment is then not part of that saved state.
                    ft.commitAllowingStateLoss();
                } else {
                    try {
                        dialogFragment.loadUrlWithLibraryHeaders(new MUrl(url, shouldShowHeader));
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.d(TAG, "url null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showFragmentHaveBackButton(String url, boolean shouldShowHeader) {
        try {
            if (url != null && !url.equals("")) {
                FragmentManager fm = activity.getFragmentManager();
                MobileHaveBackButtonFragment dialogFragment = (MobileHaveBackButtonFragment) fm.findFragmentByTag(Constants.TAG_FRAGMENT);
                // Set before the fragment exists and cleared by its dismiss listener. When an
                // existing fragment is reused, the listener attached when it was created still
                // clears the flag.
                isShowSocialDialog = true;
                if (dialogFragment == null) {
                    dialogFragment = new MobileHaveBackButtonFragment(new MUrl(url, shouldShowHeader));
                    dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isShowSocialDialog = false;
                        }
                    });
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(dialogFragment, Constants.TAG_FRAGMENT);
                    ft.commitAllowingStateLoss();
                } else {
                    try {
                        dialogFragment.loadUrlWithLibraryHeaders(new MUrl(url, shouldShowHeader));
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.d(TAG, "url null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts dashboard_close on INTENT_FILTER for any receiver of that category.
     */
    public void close() {
        close(true);
    }

    private void close(boolean logout) {
        try {
            Intent intent = new Intent(Constants.INTENT_FILTER);
            intent.putExtra("category", "dashboard_close");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Show popup, Invoke right after login success
     */
    private void showPopup() {
        // Marks the login flow as finished. It then opens URL_POPUP when the config asks for a
        // popup, or otherwise shows an ad when ads are enabled. One second later the ad is shown
        // if it has loaded; if not, another load starts, and onAdLoaded shows the ad when it
        // arrives.
        loginProcessDone = true;
        try {
            if (GameConfigManager.getInstance().getShowPopup()) {
                Log.d(TAG, "showPopup: url popup = " + Constants.URL_POPUP);
                this.noticeUrl(Constants.URL_POPUP);
            } else if (GameConfigManager.getInstance().getShowAd()) {
                Log.d(TAG, "showPopup: false => show ads");
                // Normally created by init; it is built here only when init never ran.
                if (this.popupAd == null) {
                    this.popupAd = new PopupAd(activity);

                    if (adStatus != StatusAd.AD_LOADING || adStatus != StatusAd.AD_OPENED) {
                        this.popupAd.setAdListener(adListener);
                        this.popupAd.loadAd();
                    }
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isLoggedIn()) {
                            if (adStatus == StatusAd.AD_LOADED) {
                                adStatus = StatusAd.AD_SHOWING;
                                popupAd.show();
                            } else {
                                popupAd.loadAd();
                            }
                        }
                    }
                }, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Saves the chosen character on the server through SaveCharacterTask, and copies the role and
     * area to EventClientManager for later events.
     */
    public void setUserConfig(String areaID, String areaName, String roleID, String roleName) {

        try {
            Log.i(TAG, "setUserConfig: area_id=" + areaID + ";role_id=" + roleID + ";area_name=" + areaName + ";role_name=" + roleName);
            SaveCharacterTask saveCharacterTask = new SaveCharacterTask(areaID, areaName, roleID, roleName);
            saveCharacterTask.execute();
            EventClientManager.getInstance(activity).setNhanvat_max(roleID);
            EventClientManager.getInstance(activity).setNhanvat_teen(roleName);
            EventClientManager.getInstance(activity).setMaychu_max(areaID);
            EventClientManager.getInstance(activity).setMaychu_teen(areaName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Login state is nothing more than a non-empty access token in GameConfigManager.
     */
    public boolean isLoggedIn() {
       return !TextUtils.isEmpty(GameConfigManager.getInstance().getAccessToken());
    }

    /**
     * Fetches the user profile with the stored token. On success with a profile, it stores the
     * profile, runs the wrapped login callback, sends the Firebase token to the server, and shows
     * the post-login popup, in that order. A null profile stops after storing it. A failure forces
     * logout and reports error 10000.
     */
    private void handleLogin() {
        try {
            GetInfoAfterAuthenTask getInfoAfterAuthenTask = new GetInfoAfterAuthenTask(new GetInfoAfterAuthenTask.Listener() {
                @Override
                public void onSuccess(UserInfo userInfo) {
                    try {
                        GameConfigManager.getInstance().setUserInfo(userInfo);
                        if (userInfo != null) {
                            String accountId = GameConfigManager.getInstance().getUserInfo().getUser().getAccountId();
                            String accessToken = GameConfigManager.getInstance().getAccessToken();
                            mListener.onLoginSuccessful(accountId, accessToken);

                            String regId = FirebaseInstanceId.getInstance().getToken();
                            Log.d(TAG, "Firebase Token/regId: " + regId);
                            LibraryFirebaseInstanceIDService.getInstance().sendRegistrationToServer(regId);

                            showPopup();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    logout(true);
                    mListener.onError(10000, "Unable to login to library server");
                }
            });
            getInfoAfterAuthenTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the host listener. On login success, it first sets the tracking user id, restarts the
     * notice timer, closes the dashboard, loads popup ads and marks the login flow as done, then
     * forwards to the host. If any of that throws, the host gets onError(-1, message) instead of
     * success.
     */
    public void setLibListener(final LibListener listener) {
        this.mListener = new LibListener() {
            @Override
            public void onLoginSuccessful(String accountID, String accessToken) {
                try {
                    AppsFlyerLib.getInstance().setCustomerUserId(GameConfigManager.getInstance().getUserInfo().getUser().getUserId());
                    Log.d(TAG, "onLoginSuccessful: appsflyer UID: " + AppsFlyerLib.getInstance().getAppsFlyerUID(getApplicationContext()));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    countShowHello = 1;

                    Log.i(TAG, "OnLoginListener::onLoginSuccessful");
                    Log.i(TAG, "accountID = " + accountID);

                    runTimerCheckNotificationInGame();
                    close(false);
                    doLoadPopupAds();
                    loginProcessDone = true;

                    try {
                        LibraryAppsFlyerUtil.getInstance().trackEvent(getApplicationContext(), "af_login", null);


                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                EventClientManager.getInstance(getApplicationContext()).saveEventClient("start", "af_login", null);
                            }
                        });
                        thread.start();
                    } catch (Exception e) {
                    }

                    listener.onLoginSuccessful(accountID, accessToken);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(-1, e.getMessage());
                }
            }

            @Override
            public void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo, String orderTime, String platformPrice, String gamePrice, String state, String gameRoleId, String gameAreaId, String isSandbox) {
                // Revenue is platformPrice read in hundredths, as in mDefaultListener. A parse
                // failure only skips the tracking; the host is still called.
                try {
                    double result = Double.parseDouble(platformPrice);
                    result = result * 0.01;
                    final HashMap eventValue = new HashMap();
                    eventValue.put("af_revenue", result);
                    eventValue.put("af_content_type", "category_rev");
                    eventValue.put("af_content_id", "123456");
                    eventValue.put("af_currency", "USD");
                    eventValue.put(Constants.AF_ORDER_ID, orderId);
                    LibraryAppsFlyerUtil.getInstance().trackPaymentSuccess(activity, eventValue);

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            EventClientManager.getInstance(activity).saveEventClient("normal", "af_purchase", eventValue);
                        }
                    });
                    thread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                listener.onPaySuccessful(userId, orderId, orderProduct, orderInfo, orderTime, platformPrice, gamePrice, state, gameRoleId, gameAreaId, isSandbox);

                // After a paid purchase, the ad load on resume is skipped until the host is
                // destroyed.
                isShowAds = false;
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                try {
                    Log.d(TAG, "onError LibListener: " + errorMessage);
                    listener.onError(errorCode, errorMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * time is the session length in ms, passed from onActivityStopped's timer.
     */
    public void endSession(final long time) {

        LibraryAppsFlyerUtil.getInstance().trackSession(currentActivity, time);
    }

    /**
     * The config gives the session length in minutes, so 5 becomes 300000 ms. A value of 0 falls
     * back to 600000 ms. A missing config throws to the caller.
     */
    public long getTimeLiveSession() {

        long value = GameConfigManager.getInstance().getGameConfig().getTimeSession() * 60L * 1000L;

        return value == 0 ? 60 * 1000 * 10 : value;
    }


    /**
     * The local variable reads the SHARED_PREF_SHOW_ADS preference (default false), not the
     * isShowAds field. An ad already in progress goes through showPopup; otherwise a new load
     * starts, and adListener shows the ad when it arrives.
     */
    private void doLoadPopupAds() {
        try {
            boolean isShowAds = Preference.getBoolean(activity, Constants.SHARED_PREF_SHOW_ADS, false);
            if (isShowAds) {
                if (popupAd == null) return;
                // Check if ad is loaded
                if (adStatus == StatusAd.AD_LOADING || adStatus == StatusAd.AD_OPENED || adStatus == StatusAd.AD_SHOWING ||
                        adStatus == StatusAd.AD_LOADED) {
                    showPopup();
                } else {
                    popupAd.loadAd();
                    adStatus = StatusAd.AD_LOADING;
                    Log.d(TAG, "Ads loading....");
                    popupAd.setAdListener(this.adListener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when no upgrade dialog exists or it is not showing. An error while checking also gives
     * true.
     */
    private boolean isShowPopupUpgrade() {
        if (dialog != null) {
            try {
                return !dialog.isShowing();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }


    /**
     * Keeps at most one fetch in flight by cancelling the previous task first. On success it
     * stores the config, starts the overlay permission flow if a logo is wanted, and sends a
     * stored token straight into handleLogin. A null game or a failure shows the retry dialog.
     */
    private void getGameInfoRemote() {
        try {
            if (mGetInfoBeforeAuthenTask != null && !mGetInfoBeforeAuthenTask.isCancelled()) {
                mGetInfoBeforeAuthenTask.cancel(true);
            }
            mGetInfoBeforeAuthenTask = new GetInfoBeforeAuthenTask(new GetInfoBeforeAuthenTask.Listener() {
                @Override
                public void onSuccess(Game game) {
                    if (game == null) {
                        onGetGameInfoRemoteFailed();
                    } else {
                        GameConfigManager.getInstance().setGameConfig(game);
                        if (game.getValidationConfig().isShouldShowLogo()) {
                            requestOverlayPermission(activity);
                        }
                        if (isLoggedIn()) {
                            handleLogin();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    error.printStackTrace();
                    onGetGameInfoRemoteFailed();
                }
            });
            mGetInfoBeforeAuthenTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A blocking dialog: Retry fetches again, and Exit opens the home screen without finishing the
     * game.
     */
    private void onGetGameInfoRemoteFailed() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(Utils.getContextThemeWrapper(activity));

            builder.setCancelable(false);
            builder.setMessage(Res.string(activity, R.string.unable_to_connect));
            builder.setPositiveButton(Res.string(activity, R.string.retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getGameInfoRemote();
                }
            });
            builder.setNegativeButton(Res.string(activity, R.string.exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(startMain);
                    return;
                }
            });

            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Replaces any running timer and schedules notice polling every 10 minutes, with the first run
     * 10 minutes from now. Each run fetches in-game notices while logged in and starts scrolling
     * the first queued one. Any notice view left on screen is removed.
     */
    private void runTimerCheckNotificationInGame() {
        try {
            if (scrollTextTimer != null) {
                scrollTextTimer.cancel();
                scrollTextTimer = null;
                scrollTextTimerTask = null;
            }

            scrollTextTimer = new Timer();

            // Nulling the task above matters, because Timer.schedule rejects a task that has
            // already been scheduled or cancelled.
            if (scrollTextTimerTask == null) {
                scrollTextTimerTask = new MobileTimerTask(activity, new Runnable() {
                    @Override
                    public void run() {
                        if (isLoggedIn()) {
                            new GetIngameNotificationTask(activity, new GetIngameNotificationTask.Listener() {
                                @Override
                                public void onSuccess(ArrayList<IngameNoti> list) {
                                    if (list.size() == 0) {
                                        return;
                                    }

                                    // New notices are appended to listNoti and the head of the
                                    // list is shown. If a scroll is already running,
                                    // showTextScroll only prepares another hidden view.
                                    listNoti.addAll(list);
                                    showTextScroll(activity, 1, null, listNoti.get(0));

                                    Log.i(TAG, "Text Scrolling");
                                }

                                @Override
                                public void onFailure(Throwable error) {
                                    error.printStackTrace();
                                }
                            }).execute();
                        }
                    }
                });
            }
            ViewGroup rootView = activity.findViewById(android.R.id.content);
            if (viewNotice != null)
                rootView.removeView(viewNotice);


            Log.i(TAG, "Timer Running now");
            scrollTextTimer.schedule(scrollTextTimerTask, PERIOD_TO_SEND_REQUEST_GET_NOTI, PERIOD_TO_SEND_REQUEST_GET_NOTI);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private ArrayList<IngameNoti> listNoti = new ArrayList<>();

    /**
     * When the queue is empty, the caller's list itself becomes listNoti, so removals after each
     * scroll also shrink the caller's list. The first element is shown, so the list passed in must
     * not be empty.
     */
    public void showTextScroll(final ArrayList<IngameNoti> listNotices) {
        if (listNoti.size() == 0) {
            listNoti = listNotices;
        } else {
            listNoti.addAll(listNotices);
        }
        showTextScroll(activity, 1, null, listNotices.get(0));
    }


    /**
     * Runs on the UI thread. When idle, it resets the view list and counters, builds a view for
     * noti, attaches the notice layout and starts the first pass. When a scroll is already
     * running, it only appends another hidden view for noti.
     */
    public void showTextScroll(final Activity activity, final int repeatIndex, final Runnable afterHideListener, final IngameNoti noti) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup rootView = activity.findViewById(android.R.id.content);
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    if (viewNotice == null) {
                        viewNotice = inflater.inflate(R.layout.layout_notice, null);
                    }
                    if (scrollTextLayout == null) {
                        scrollTextLayout = viewNotice.findViewById(R.id.layoutNotiIngame);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scrollTextLayout.getLayoutParams();
                        // The box is four fifths of the content root width, with integer division
                        // done first. A 1080 px root gives 216 * 4 = 864 px. The width is set only
                        // when the layout is first looked up.
                        params.width = (rootView.getWidth() / 5) * 4;
                        Log.i("Layout Width", params.width + " | ScreenWidth: " + rootView.getWidth());
                    }
                    TextView tvNotice = viewNotice.findViewById(R.id.txt_notice);
                    Rect bounds = new Rect();
                    TextPaint textPaint = tvNotice.getPaint();
                    final long layoutWidth = (rootView.getWidth() / 5) * 4;

                    if (!isTextScrolling) {
                        scrollTextViews = new ArrayList<>();
                        scrollAnimIndex = 0;
                        scrollAnimRepeatCount = 0;

                        //initialize the text to be scrolled
                        initScrollView(noti, textPaint, bounds, scrollTextLayout);

                        rootView.addView(viewNotice);

                        // The start x is the box width plus a tenth of the root, for example 864 +
                        // 108 = 972 px for a 1080 px root. That places the text past the right
                        // edge of the box.
                        final float startPoint = (rootView.getWidth() / 5) * 4 + (rootView.getWidth() / 10);
                        startScrollingText(scrollTextViews.get(scrollAnimIndex), layoutWidth, startPoint, afterHideListener, repeatIndex);
                    } else {
                        initScrollView(noti, textPaint, bounds, scrollTextLayout);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * isTextScrolling is cleared at once, even when the removal itself is posted to the UI thread.
     * When no scroll is running, nothing is removed.
     */
    public void hideTextScroll(final Activity activity, final boolean hasAnimate) {
        try {
            Log.e("HERE", "Hiding ");
            final ViewGroup rootView = activity.findViewById(android.R.id.content);

            if (isTextScrolling) {
                if (hasAnimate) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Animation noticeOutAnim = AnimationUtils.loadAnimation(activity, R.anim.top_out);
                            noticeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });


                            if (viewNotice != null) {
                                viewNotice.startAnimation(noticeOutAnim);
                                rootView.removeView(viewNotice);
                            }
                        }
                    });
                } else {
                    try {

                        if (viewNotice != null) rootView.removeView(viewNotice);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                isTextScrolling = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the notice HTML to styled text and sizes a single-line view to the text's pixel
     * width, measured with the given paint. Clicks are wired by type: 1 asks before opening the
     * link in a browser, 2 opens the link in DialogInGameFragment, and any other type gets no
     * click. The view is added, hidden, to both scrollTextViews and the layout.
     */
    private void initScrollView(final IngameNoti noti, final Paint textPaint, final Rect rectBound, FrameLayout parent) {
        try {
            final Spanned spanned = Html.fromHtml(noti.getText());
            float textWidth;
            TextView tvCreatingText = new TextView(activity);
            textPaint.getTextBounds(String.valueOf(spanned), 0, spanned.length(), rectBound);
            textWidth = rectBound.width();

            tvCreatingText.setSingleLine(true);
            tvCreatingText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tvCreatingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvCreatingText.setTextColor(Color.WHITE);
            tvCreatingText.setLayoutParams(new FrameLayout.LayoutParams((int) textWidth, FrameLayout.LayoutParams.WRAP_CONTENT));


            tvCreatingText.setText(spanned);
            switch (noti.getType()) {
                case 1: {
                    tvCreatingText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {

                                AlertDialog.Builder builder = new AlertDialog.Builder(Utils.getContextThemeWrapper(activity));
                                builder.setMessage(Res.string(activity, R.string.open_with_browser));
                                builder.setPositiveButton(Res.string(activity, R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(noti.getLink()));
                                        activity.startActivity(browserIntent);
                                    }
                                });

                                builder.setNegativeButton(Res.string(activity, R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.show();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                }
                case 2: {
                    tvCreatingText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final FragmentManager fm = activity.getFragmentManager();
                            final DialogInGameFragment dialogFragment = new DialogInGameFragment(noti.getLink());
                            dialogFragment.show(fm, "Show Dialog Ingame");
                        }
                    });
                    break;
                }
            }
            scrollTextViews.add(tvCreatingText);
            parent.addView(tvCreatingText);
            tvCreatingText.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves one notice across the box in one pass. Duration = DEFAULT_SPEED * (box width + text
     * width) * (3 / density). For a 300 px text in an 864 px box, that is 6 * 1164 * 1 = 6984 ms
     * at density 3, and 10476 ms at density 2. With repeatIndex 1 the counter goes to 1 and then
     * 2, so each notice makes two passes before it is removed.
     */
    private void startScrollingText(final TextView tvOnScrollText, final long layoutWidth, final float startPoint, final Runnable afterHideListener, final int repeatIndex) {
        try {
            scrollAnimRepeatCount++;
            if (!isTextScrolling) isTextScrolling = true;

            tvOnScrollText.setVisibility(View.VISIBLE);
            tvOnScrollText.setX(startPoint);

            float density = 1;
            try {
                density = activity.getResources().getDisplayMetrics().density;
                density = 3.0f / density;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            final long duration = durationOfOneScrollingTextNow = (long) (DEFAULT_SPEED * (layoutWidth + tvOnScrollText.getLayoutParams().width) * density);
            Log.i("ScrollText Infor", "Text: " + tvOnScrollText.getText().toString());
            scrollTextAnimation = ObjectAnimator.ofFloat(tvOnScrollText, "x", -tvOnScrollText.getLayoutParams().width);
            scrollTextAnimation.setDuration(duration);
            scrollTextAnimation.setInterpolator(new LinearInterpolator());
            scrollTextAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    try {
                        tvOnScrollText.setVisibility(View.GONE);
                        if (scrollAnimRepeatCount <= repeatIndex) {
                            startScrollingText(scrollTextViews.get(scrollAnimIndex), layoutWidth, startPoint, afterHideListener, repeatIndex);
                        } else {
                            // After the last pass, the notice and its view are removed from the
                            // heads of both lists. The next notice starts 5 s later, or
                            // afterHideListener runs when none remain.
                            hideTextScroll(activity, true);

                            listNoti.remove(scrollAnimIndex);
                            scrollTextViews.remove(scrollAnimIndex);

                            scrollAnimRepeatCount = 0;

                            if (listNoti.size() > 0) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listNoti != null && listNoti.size() > 0) {
                                            showTextScroll(activity, 1, null, listNoti.get(scrollAnimIndex));
                                        }
                                    }
                                }, 5000);
                            } else {
                                hideTextScroll(activity, true);
                                if (afterHideListener != null) {
                                    afterHideListener.run();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            startPointOfOneScrollingTextNow = System.currentTimeMillis();
            scrollTextAnimation.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows DialogRequestIpFragment for URL_REQUESTIP. A non-null result reports success to
     * onFirstCheck. Only the first time, it also runs init, fetches the config, registers
     * mMessageReceiver and starts cookie sync. A null result reports failure. setOnFirstCheck must
     * be called before the result arrives, or the callback throws and the error is only logged.
     */
    private void firstCheckRequestIp() {
        FragmentManager fm = activity.getFragmentManager();
        final DialogRequestIpFragment dialogCheckRequestIp = new DialogRequestIpFragment(Constants.URL_REQUESTIP);
        dialogCheckRequestIp.setOnRequestIp(new DialogRequestIpFragment.OnRequestIp() {
            @Override
            public void onGetRequestIp(String result) {
                Log.e("js result", "" + result);
                try {
                    if (result != null) {
                        onFirstCheck.onGetFirstCheck(true);
                        dialogCheckRequestIp.dismiss();
                        if (isFirstTimeRequestIp) {
                            init(activity);
                            if (GameConfigManager.getInstance().getGameConfig() == null) {
                                getGameInfoRemote();
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mGetInfoBeforeAuthenTask != null) {
                                checkValidationMode();
                            }
                            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver, new IntentFilter(Constants.INTENT_FILTER));

                            CookieSyncManager.getInstance().startSync();
                            isFirstTimeRequestIp = false;
                        }
                    } else {
                        onFirstCheck.onGetFirstCheck(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialogCheckRequestIp.show(fm, "Show Request Ip");
    }

    public void setOnFirstCheck(OnFirstCheck onFirstCheck) {
        this.onFirstCheck = onFirstCheck;
    }

    /**
     * The host's callback for the outcome of the first request-IP check.
     */
    public interface OnFirstCheck {
        void onGetFirstCheck(boolean success);
    }


    /**
     * Fetches game info again only to toggle the logo overlay: it is shown after the permission
     * check when wanted, and hidden otherwise. Unlike getGameInfoRemote, this neither stores the
     * config nor cancels a running task. Failures are only logged, while a null game shows the
     * retry dialog.
     */
    private void checkValidationMode() {
        mGetInfoBeforeAuthenTask = new GetInfoBeforeAuthenTask(new GetInfoBeforeAuthenTask.Listener() {
            @Override
            public void onSuccess(Game game) {
                if (game == null) {
                    onGetGameInfoRemoteFailed();
                } else {
                    Log.i(TAG, "Validation Mode: " + game.getValidationConfig().isShouldShowLogo());
                    if (game.getValidationConfig().isShouldShowLogo()) {
                        requestOverlayPermission(activity);
                    } else if (notiFloatButton != null && notiFloatButton.isShowing()) {
                        hideNotiFloatButton();
                    }

                }
            }

            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
            }
        });
        mGetInfoBeforeAuthenTask.execute();
    }
}
