/*
 * Gathers the steps every SDK web screen repeats. setUpWebView turns on JavaScript and DOM
 * storage, keeps navigation inside the WebView and exposes the given handler object to pages.
 * loadUrlWithLibraryHeaders copies the saved cookies into the WebView cookie store for the target
 * URL. It then builds the header map on a new thread, waits for it, and loads the URL with those
 * headers. postUrlWithLibraryHeaders sends form data through PostTask instead and shows the
 * returned HTML in the WebView.
 */
package com.ixrevo.sdk.gui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrevo.sdk.api.PostTask;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.utils.Constants;
import com.ixrevo.sdk.utils.DeviceUtils;
import com.ixrevo.sdk.utils.LibraryAppsFlyerUtil;
import com.ixrevo.sdk.utils.Preference;
import com.ixrevo.sdk.utils.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * What every SDK web screen shares: the WebView set-up with the JsHandler interface, loading with
 * the library headers and the stored cookies, and posting a form through PostTask.
 */
final class MobileWebHelper {

    private static final String TAG = MobileWebHelper.class.getSimpleName();

    /**
     * Name under which pages reach JsHandler: window.JsHandler.executeFunctionP(cmd, param).
     */
    static final String JS_INTERFACE_NAME = "JsHandler";

    /**
     * Only static helpers are offered, so the class is never instantiated.
     */
    private MobileWebHelper() {
    }

    static void setUpWebView(WebView webView, Object jsHandler) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link clicks inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // An interface added here takes effect on the next page load, so set-up has to run before
        // any URL is loaded.
        webView.addJavascriptInterface(jsHandler, JS_INTERFACE_NAME);
    }

    /**
     * The device, game and session headers RestfulApi sends. Built on a worker thread (the
     * advertising id must not be read on the main thread) and waited for.
     */
    static HashMap<String, String> getLibraryHeaders(final Context context) throws InterruptedException, ExecutionException {
        // The Callable runs on the thread started below, and the caller blocks in task.get until
        // the map is complete.
        FutureTask<HashMap<String, String>> task = new FutureTask<>(new Callable<HashMap<String, String>>() {
            @Override
            public HashMap<String, String> call() {
                GameConfigManager config = GameConfigManager.getInstance();
                HashMap<String, String> headers = new HashMap<>();
                // stringNormalize is applied to every value except the AppsFlyer id.
                headers.put(Constants.INTER_DEVICE, Utils.stringNormalize(DeviceUtils.getDevice()));
                headers.put(Constants.INTER_OS, Utils.stringNormalize(DeviceUtils.getOSInfo()));
                headers.put(Constants.INTER_RESOLUTION, Utils.stringNormalize(DeviceUtils.getResolution(context)));
                headers.put(Constants.INTER_SDK_VERSION, Utils.stringNormalize(Utils.getSDKVersion(context)));
                headers.put(Constants.INTER_GAME_VERSION, Utils.stringNormalize(Utils.getGameVersion(context)));
                headers.put(Constants.INTER_GAME_VERSION_CODE, Utils.stringNormalize(Utils.getGameVersionCode(context)));
                headers.put(Constants.INTER_NETWORK, Utils.stringNormalize(Utils.getNetwork(context)));
                headers.put(Constants.INTER_ORIENTATION, Utils.stringNormalize(DeviceUtils.getScreenOrientation(context) + ""));
                headers.put(Constants.INTER_REFERRER, Utils.stringNormalize(Utils.getReferrer(context)));
                headers.put(Constants.INTER_LANGUAGE, Utils.stringNormalize(DeviceUtils.getLanguage()));
                headers.put(Constants.INTER_ADVERTISING_ID, Utils.stringNormalize(DeviceUtils.getAdvertisingID(context)));
                // Optional values are added only when non-null, so a missing key, token or
                // character field leaves its header out entirely.
                if (config.getAppKey(context) != null) {
                    headers.put(Constants.X_REQUEST, Utils.stringNormalize(config.getAppKey(context)));
                }
                if (config.getAccessToken() != null) {
                    headers.put(Constants.INTER_ACCESS_TOKEN, Utils.stringNormalize(config.getAccessToken()));
                }
                // Each character field is checked and added on its own, so a partly filled
                // character still sends the fields it has.
                if (config.getCharacterInfo().getRoleId() != null) {
                    headers.put(Constants.INTER_ROLE_ID, Utils.stringNormalize(config.getCharacterInfo().getRoleId()));
                }
                if (config.getCharacterInfo().getAreaId() != null) {
                    headers.put(Constants.INTER_AREA_ID, Utils.stringNormalize(config.getCharacterInfo().getAreaId()));
                }
                if (config.getCharacterInfo().getRoleName() != null) {
                    headers.put(Constants.INTER_ROLE_NAME, Utils.stringNormalize(config.getCharacterInfo().getRoleName()));
                }
                if (config.getCharacterInfo().getAreaName() != null) {
                    headers.put(Constants.INTER_AREA_NAME, Utils.stringNormalize(config.getCharacterInfo().getAreaName()));
                }
                // Unlike the other values, this one is stored exactly as returned, without
                // stringNormalize.
                if (LibraryAppsFlyerUtil.getInstance().getAppsflyerId(context) != null) {
                    headers.put(Constants.INTER_APPSFLYER_ID, LibraryAppsFlyerUtil.getInstance().getAppsflyerId(context));
                }
                return headers;
            }
        });
        // A new thread is started for each call. If the Callable throws, task.get rethrows the
        // error wrapped in ExecutionException, and an interrupt of the waiting thread gives
        // InterruptedException; both pass to the caller.
        new Thread(task).start();
        return task.get();
    }

    /**
     * Hands the cookies RestfulApi stored (Set-Cookie values) to the WebView's cookie store.
     */
    static void setStoredCookies(Context context, String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The saved set defaults to empty, so when nothing is stored no cookie is set.
        Set<String> cookies = Preference.getStringSet(context, Constants.SHARED_PREF_COOKIES, new HashSet<String>());
        for (String cookie : cookies) {
            // Each entry is set against the URL about to load, so the cookies are in place before
            // its request is sent.
            cookieManager.setCookie(url, cookie);
        }
    }

    static void loadUrlWithLibraryHeaders(WebView webView, String url) throws InterruptedException, ExecutionException {
        Log.i(TAG, "loadUrlWithLibraryHeaders: " + url);
        // The WebView's own context is used both to read the saved cookies and to build the header
        // values.
        Context context = webView.getContext();
        setStoredCookies(context, url);
        // Cookies are set before loadUrl because the request reads the cookie store when it is
        // sent. Building the headers blocks the calling thread here until they are ready.
        webView.loadUrl(url, getLibraryHeaders(context));
    }

    /**
     * Posts the form through PostTask; the page that comes back is shown in the WebView and the
     * answer goes to the callback, both on the main thread.
     */
    static void postUrlWithLibraryHeaders(final Activity activity, final WebView webView, final String url, HashMap<String, String> data, final PostTask.Callback callback) {
        Log.i(TAG, "postUrlWithLibraryHeaders: " + url);
        // Each PostTask callback moves to the main thread with runOnUiThread before it touches the
        // WebView or the caller's callback.
        new PostTask(activity, url, data, false, new PostTask.Callback() {
            @Override
            public void onSuccess(final String result) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The post URL serves as both base URL and history URL, so relative
                            // links in the returned HTML resolve against it and back navigation
                            // shows that URL.
                            webView.loadDataWithBaseURL(url, result, "text/html", "UTF-8", url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The caller's callback runs even if showing the page failed, and a null
                        // callback is allowed on both paths.
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final Throwable throwable) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the WebView is left as it was, and only the callback is told.
                        if (callback != null) {
                            callback.onFailure(throwable);
                        }
                    }
                });
            }
        }).execute();
    }
}
