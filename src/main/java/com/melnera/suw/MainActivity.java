/*
 * Hosts the game in the Egret native runtime and falls back to OLRuntimeActivity when the GL ES
 * check or runtime initialization fails. onCreate configures the runtime, registers named handlers
 * the game calls with string messages, loads the game URL from the inherited upgradeInfo, shows
 * the loading view and starts the SDK. Handler messages go to inherited callSdk methods, and SDK
 * results come back through callClient, which forwards them to game-side callbacks.
 */
package com.melnera.suw;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

@SuppressWarnings("ALL")
public class MainActivity extends RuntimeActivity {

    /**
     * Created in onCreate right after super.onCreate; the lifecycle overrides check for null
     * before using it.
     */
    private EgretNativeAndroid nativeAndroid;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nativeAndroid = new EgretNativeAndroid(this);
        // When the GL ES check fails, the game is handed to OLRuntimeActivity and none of the
        // runtime setup below runs.
        boolean isSupports = nativeAndroid.checkGlEsVersion();
        if (!isSupports) {
            errorLog("This device does not support OpenGL ES 2.0.");
            gotoPlayGame();
            return;
        }
        // The preload path is applied only for the hybrid runtime and only when it is non-empty.
        if (upgradeInfo.getRuntime().equals(IRuntime.RT_HYBRID) && !TextUtils.isEmpty(preloadPath)) {
            nativeAndroid.config.preloadPath = preloadPath;
        }
        /**
         * ！！！-- To improve interface call performance, disableNativeRender has been set true.
         * If you don’t use the interface between egret and native, or don’t call egret fillImageData api,
         * please set this value to false
         * */
        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = true;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;

        // Handlers are registered before initialize, so they are in place before the game URL is
        // handed to the runtime.
        setExternalInterfaces();

        // The same flag now holds the initialize result; a failure falls back the same way as an
        // unsupported device.
        isSupports = nativeAndroid.initialize(upgradeInfo.getGameurl());

        if (!isSupports) {
            errorLog("Initialize native failed.");
            gotoPlayGame();
            return;
        }
        setContentView(nativeAndroid.getRootFrameLayout());
        this.rootLayout = nativeAndroid.getRootFrameLayout();
        showLoadingView();

        // Init the SDK
        initSDK(this);
    }

    /**
     * goto PlayGame Activity
     */
    private void gotoPlayGame() {
        // runOnUiThread runs the block at once when already on the UI thread, as in both calls
        // from onCreate, and posts it otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(MainActivity.this, OLRuntimeActivity.class);
                intent.putExtra("preloadPath", preloadPath);
                // upgradeInfo is serialized with Gson through JsonUtils.toJson, so
                // OLRuntimeActivity receives a JSON string, or an empty one if serialization
                // fails.
                intent.putExtra("upgradeInfo", JsonUtils.toJson(upgradeInfo));
                startActivity(intent);
                // Turning off the transition and finishing makes the switch unanimated and removes
                // this activity from the back stack.
                overridePendingTransition(0, 0);
                finish();
            }
        });
    }

    @Override
    protected void callClient(final int actionType, final String json) {
        // Only three action codes reach the game; others, such as ACTION_PAY_FAIL or the screen
        // events, are ignored. For example, ACTION_LOGIN_SUCCESS (3) calls the game's
        // loginCallback with the SDK's json unchanged.
        switch (actionType) {
            case IRCActionEnum.ACTION_LOGIN_SUCCESS:
                nativeAndroid.callExternalInterface("loginCallback", json);
                break;
            case IRCActionEnum.ACTION_ACCOUNT_SWITCH:
                // An account switch is reported to the game as a logout.
                nativeAndroid.callExternalInterface("logoutCallback", json);
                break;
            case IRCActionEnum.ACTION_PAY_SUCCESS:
                nativeAndroid.callExternalInterface("payCallback", json);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nativeAndroid != null) {
            nativeAndroid.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nativeAndroid != null) {
            nativeAndroid.resume();
        }
    }

    @Override
    protected void doExit() {
        // The runtime exits first because super.doExit finishes the activity and ends the process
        // with System.exit.
        if (nativeAndroid != null) {
            nativeAndroid.exitGame();
        }
        super.doExit();
    }

    /**
     * Each handler logs the message and passes it to an inherited method; the names given here are
     * the ones the game must call.
     */
    private void setExternalInterfaces() {

        this.nativeAndroid.setExternalInterface("gameDoLogin", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String message) {
                debugLog("Native get message: gameDoLogin: " + message);
                // Only the first gameDoLogin hides the loading view; gameLoaded then stays true,
                // so later logins go straight to callSdkLogin.
                if (!gameLoaded) {
                    hideLoadingView();
                }
                gameLoaded = true;
                callSdkLogin(message);
            }
        });

        this.nativeAndroid.setExternalInterface("gameDoPay", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String message) {
                debugLog("Native get message: gameDoPay: " + message);
                callSdkPay(message);
            }
        });

        this.nativeAndroid.setExternalInterface("gameDoReport", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String message) {
                debugLog("Native get message: gameDoReport: " + message);
                callSdkReport(message);
            }
        });

        this.nativeAndroid.setExternalInterface("gameDoLogout", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String message) {
                debugLog("Native get message: gameDoLogout: " + message);
                callSdkLogout(message);
            }
        });

        this.nativeAndroid.setExternalInterface("doToast", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String message) {
                debugLog("Native get message: doToast: " + message);
                callSdkToast(message);
            }
        });

        this.nativeAndroid.setExternalInterface("doAlert", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String message) {
                debugLog("Native get message: doAlert: " + message);
                callSdkAlert(message);
            }
        });

        this.nativeAndroid.setExternalInterface("gameDoNewsEvent", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String message) {
                debugLog("Native get message: gameDoNewsEvent: " + message);
                callSdkNewsEvent(message);
            }
        });

        this.nativeAndroid.setExternalInterface("doJump", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String message) {
                debugLog("Native get message: doJump: " + message);
                // The message is passed unchanged to jumpTo.
                jumpTo(message);
            }
        });
    }

}
