package com.ixrevo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appsflyer.AppsFlyerLib;
import com.example.standin.StandInServer;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.Gson;
import com.ixrevo.sdk.api.RestfulApi;
import com.ixrevo.sdk.component.EventClientManager;
import com.ixrevo.sdk.component.FacebookManager;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.component.GoogleAnalyticsManager;
import com.ixrevo.sdk.component.GoogleAuthManager;
import com.ixrevo.sdk.gui.MobileActivity;
import com.ixrevo.sdk.js.JsHandler;
import com.ixrevo.sdk.utils.LibraryAppsFlyerUtil;
import com.melnera.suw.MainActivity;
import com.melnera.suw.TestSupport;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a device does, to the states the SDK's tests begin from: MainActivity with
 * SplashActivity's extras, the IP check answered by its page, the game config applied; then the
 * game's gameDoLogin, the login form and a play-now login through to the game's loginCallback.
 */
public final class SdkFlow {

    private static final Pattern PAGE_CALL = Pattern.compile("executeFunctionP\\('(\\w+)',(.*?)\\);\\}</script>");

    /** Forgets the SDK's singletons and static state (they outlive a test under Robolectric). */
    public static void reset() throws Exception {
        TestSupport.resetSingletons(Library.class, GameConfigManager.class, FacebookManager.class,
                GoogleAuthManager.class, GoogleAnalyticsManager.class, GoogleAnalytics.class,
                EventClientManager.class, LibraryAppsFlyerUtil.class, RestfulApi.class,
                AppsFlyerLib.class, LocalBroadcastManager.class, Class.forName("com.ixrevo.sdk.js.CmdLogin"));
        setStatic("isFirstTimeRequestIp", true);
        setStatic("activity", null);
        setStatic("currentActivity", null);
        setStatic("applicationContext", null);
    }

    /** MainActivity started with the extras SplashActivity gives it, on a GL ES 2.0 device. */
    public static MainActivity launch(StandInServer server) {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.glEs2();
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("preloadPath", context.getFilesDir() + "/games/");
        intent.putExtra("upgradeInfo", server.settings().get("version").toString());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The IP check page's WebView, once its dialog shows. */
    public static WebView ipCheckPage(final MainActivity activity) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getFragmentManager().findFragmentByTag("Show Request Ip") != null;
            }
        }, 5000);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Show Request Ip");
        return (WebView) dialog.getDialog().findViewById(R.id.sdk_webview);
    }

    /** launch, the page's gamBlocIp answer, and the game config loaded and applied. */
    public static MainActivity start(StandInServer server) throws Exception {
        MainActivity activity = launch(server);
        page(ipCheckPage(activity)).executeFunctionP("gamBlocIp", "127.0.0.1");
        awaitConfig();
        return activity;
    }

    /** Idles until GetInfoBeforeAuthenTask's answer is applied. */
    public static void awaitConfig() throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GameConfigManager.getInstance().getGameConfig() != null;
            }
        }, 10000);
    }

    /** MainActivity's game engine: the test plays the game through it. */
    public static EgretNativeAndroid engine(MainActivity activity) throws Exception {
        Field f = MainActivity.class.getDeclaredField("nativeAndroid");
        f.setAccessible(true);
        return (EgretNativeAndroid) f.get(activity);
    }

    /** The latest login form's controller (a test closes it through Android's lifecycle). */
    public static ActivityController<MobileActivity> loginForm;

    /** The game calls gameDoLogin; the MobileActivity the SDK starts is created and shown. */
    public static MobileActivity openLoginForm(MainActivity activity) throws Exception {
        engine(activity).callExternalInterfaceFromGame("gameDoLogin", "");
        TestSupport.settle(50);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        loginForm = Robolectric.buildActivity(MobileActivity.class, intent).setup();
        return loginForm.get();
    }

    /** What the page in the SDK WebView would call: its JsHandler. */
    public static JsHandler page(MobileActivity form) {
        return page((WebView) form.findViewById(R.id.sdk_webview));
    }

    public static JsHandler page(WebView webView) {
        return (JsHandler) shadowOf(webView).getJavascriptInterface("JsHandler");
    }

    /** The param that a page the server answered passes to its command, as its script would. */
    public static String pageParam(String html, String cmd) {
        Matcher m = PAGE_CALL.matcher(html);
        while (m.find()) {
            if (m.group(1).equals(cmd)) {
                return new Gson().fromJson(m.group(2), String.class);
            }
        }
        return null;
    }

    /** The latest request whose host + path contains part, waiting up to 10 s; null when none came. */
    public static StandInServer.Req request(final StandInServer server, final String part) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.find(part) != null;
            }
        }, 10000);
        return server.find(part);
    }

    /** Idles until the game has received a message on the callback name. */
    public static void awaitGame(final MainActivity activity, final String callback) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !engine(activity).getReceivedMessages(callback).isEmpty();
            }
        }, 10000);
    }

    /** start, the login form, play now, and the answered page's gamLogScss, until the game hears loginCallback. */
    public static MainActivity loggedIn(StandInServer server) throws Exception {
        MainActivity activity = start(server);
        MobileActivity form = openLoginForm(activity);
        page(form).executeFunctionP("gamLogGue", "");
        page(form).executeFunctionP("gamLogScss", pageParam(request(server, "mainta").answer, "gamLogScss"));
        awaitGame(activity, "loginCallback");
        return activity;
    }

    /** Whether AppsFlyer received the event (its stand-in logs "trackEvent: name {values} ..."). */
    public static boolean tracked(String event) {
        for (String message : TestSupport.logs("AppsFlyer")) {
            if (message.startsWith("trackEvent: " + event + " ")) {
                return true;
            }
        }
        return false;
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field f = Library.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
