package com.melnera.suw;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONObject;

/**
 * The "online" runtime: the game page from upgradeInfo's gameurl in a WebView.
 */
public class OLRuntimeActivity extends RuntimeActivity {

    /**
     * The name the page calls the app by, e.g. GameInterface.gameDoLogin("").
     */
    public static final String JS_INTERFACE_NAME = "GameInterface";

    private WebView webView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootLayout = new FrameLayout(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps the page's own navigation inside the WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new GameInterface(), JS_INTERFACE_NAME);
        rootLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
        // The splash stays until the first gameDoLogin call hides it.
        showLoadingView();
        webView.loadUrl(upgradeInfo.getGameurl());

        // Init the SDK
        initSDK(this);
    }

    @Override
    protected void callClient(final int actionType, final String json) {
        // Only login success, account switch and pay success reach the game; other action codes
        // are ignored.
        switch (actionType) {
            case IRCActionEnum.ACTION_LOGIN_SUCCESS:
                callPage("loginCallback", json);
                break;
            case IRCActionEnum.ACTION_ACCOUNT_SWITCH:
                callPage("logoutCallback", json);
                break;
            case IRCActionEnum.ACTION_PAY_SUCCESS:
                callPage("payCallback", json);
                break;
        }
    }

    /**
     * Calls the page's global function with the JSON text as its one string argument.
     */
    private void callPage(final String function, final String json) {
        final String script = function + "(" + JSONObject.quote(json) + ");";
        debugLog("Native call page: " + script);
        // The WebView may only be used on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * The eight calls of MainActivity.setExternalInterfaces, by the same names. A page's calls
     * arrive on the WebView's own thread; the callSdk* methods move to the UI thread.
     */
    public class GameInterface {

        @JavascriptInterface
        public void gameDoLogin(final String message) {
            debugLog("Page message: gameDoLogin: " + message);
            // Only the first login hides the splash; later logins skip it.
            if (!gameLoaded) {
                hideLoadingView();
            }
            gameLoaded = true;
            callSdkLogin(message);
        }

        @JavascriptInterface
        public void gameDoPay(final String message) {
            debugLog("Page message: gameDoPay: " + message);
            callSdkPay(message);
        }

        @JavascriptInterface
        public void gameDoReport(final String message) {
            debugLog("Page message: gameDoReport: " + message);
            callSdkReport(message);
        }

        @JavascriptInterface
        public void gameDoLogout(final String message) {
            debugLog("Page message: gameDoLogout: " + message);
            callSdkLogout(message);
        }

        @JavascriptInterface
        public void doToast(final String message) {
            debugLog("Page message: doToast: " + message);
            callSdkToast(message);
        }

        @JavascriptInterface
        public void doAlert(final String message) {
            debugLog("Page message: doAlert: " + message);
            callSdkAlert(message);
        }

        @JavascriptInterface
        public void gameDoNewsEvent(final String message) {
            debugLog("Page message: gameDoNewsEvent: " + message);
            callSdkNewsEvent(message);
        }

        @JavascriptInterface
        public void doJump(final String message) {
            debugLog("Page message: doJump: " + message);
            jumpTo(message);
        }
    }
}
