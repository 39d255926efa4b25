/*
 * Tests MainActivity, whose engine SdkFlow.engine returns as an EgretNativeAndroid, against the
 * StandInServer. Each test resets SdkFlow and the CmdPayment singleton first, so login or payment
 * state from an earlier test does not carry over. The first test covers the hand-over to
 * OLRuntimeActivity when GL ES 2.0 is missing or initialize fails, the preload path and lifecycle
 * forwarding. The second sends game-side external calls and checks the toasts, dialogs, started
 * activities and server requests they cause. The third checks which SDK results come back to the
 * game as callbacks, reading engine calls from the log that TestSupport keeps under the
 * EgretNativeAndroid tag.
 */
package com.melnera.suw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.example.standin.StandInServer;
import com.ixrevo.sdk.SdkFlow;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.gui.MobileActivity;
import com.ixrevo.sdk.js.CmdPayment;
import com.ixrevo.sdk.js.JsHandler;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.Callable;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A4 hybrid game screen, A6 game calls reaching the SDK, A7 SDK answers reaching the game. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        SdkFlow.reset();
        TestSupport.resetSingletons(CmdPayment.class);
    }

    /**
     * Takes the next started activity off the application shadow's queue; each call consumes one,
     * so a repeated call returns the following start or null.
     */
    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The engine stand-in logs each call the app makes on it. */
    static String lastEngineCall() {
        // Only valid after at least one engine call: on an empty log, calls.get(size - 1) throws
        // IndexOutOfBoundsException.
        List<String> calls = TestSupport.logs("EgretNativeAndroid");
        return calls.get(calls.size() - 1);
    }

    @Test
    public void fallbacksPreloadPathAndLifecycle() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, MainActivity.class).putExtra("preloadPath", "/data/games/")
                .putExtra("upgradeInfo", "{\"runtime\":\"hybrid\",\"gameurl\":\"http://127.0.0.1/game/index.html\"}");
        // no GL ES 2.0: the online screen, with the same extras
        assertTrue(Robolectric.buildActivity(MainActivity.class, intent).setup().get().isFinishing());
        // The hand-over intent must name OLRuntimeActivity and carry the same preloadPath extra
        // the game screen was given.
        Intent online = next();
        assertEquals(OLRuntimeActivity.class.getName(), online.getComponent().getClassName());
        assertEquals("/data/games/", online.getStringExtra("preloadPath"));

        // From here GL ES 2.0 is reported, so the next hand-over can only come from initialize
        // failing on the empty gameurl.
        TestSupport.glEs2();
        // a failed initialize (no game url) hands over too
        Intent noUrl = new Intent(intent).putExtra("upgradeInfo", "{\"runtime\":\"hybrid\",\"gameurl\":\"\"}");
        assertTrue(Robolectric.buildActivity(MainActivity.class, noUrl).setup().get().isFinishing());
        assertEquals(OLRuntimeActivity.class.getName(), next().getComponent().getClassName());

        // The controller is kept so the test can drive pause and resume on this same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        EgretNativeAndroid game = SdkFlow.engine(controller.get());
        assertEquals("/data/games/", game.config.preloadPath);
        // Each lifecycle step must be forwarded to the engine, seen as the newest entry in its
        // call log.
        controller.pause();
        assertEquals("pause", lastEngineCall());
        controller.resume();
        assertEquals("resume", lastEngineCall());
        System.setSecurityManager(new SecurityManager() { // doExit ends the process: stopped here
            @Override
            public void checkPermission(Permission perm) {
            }

            // checkPermission is left empty so every other operation stays allowed; only checkExit
            // throws, turning the System.exit inside doExit into a SecurityException caught below.
            @Override
            public void checkExit(int status) {
                throw new SecurityException();
            }
        });
        try {
            controller.get().doExit();
        } catch (SecurityException expected) {
        } finally {
            // Restores the default manager in finally, so later tests and the test runner can exit
            // normally.
            System.setSecurityManager(null);
        }
        // exitGame is logged although System.exit was stopped, so doExit tells the engine to exit
        // before it tries to end the process.
        assertEquals("exitGame", lastEngineCall());
    }

    @Test
    public void gameScreenRunsGameAndItsCallsReachSdk() throws Exception {
        MainActivity activity = SdkFlow.start(server);
        EgretNativeAndroid game = SdkFlow.engine(activity);
        String games = activity.getFilesDir() + "/games/"; // the splash's preload path, for the hybrid runtime
        // The initialize log line pairs the game URL from the splash's upgradeInfo with the
        // files-dir games folder as preload path.
        assertTrue(TestSupport.logs("EgretNativeAndroid").contains("initialize: http://127.0.0.1/game/index.html preloadPath: " + games));
        assertTrue(game.config.disableNativeRender);
        assertTrue(server.find("aube") != null); // initSDK: the SDK started and loaded its config
        assertEquals(1, game.getRootFrameLayout().getChildCount()); // splash until the first gameDoLogin
        MobileActivity form = SdkFlow.openLoginForm(activity);
        // Opening the login form removes the splash from the root layout, going from one child to
        // zero.
        assertEquals(0, game.getRootFrameLayout().getChildCount());
        assertTrue(form.getIntent().getBooleanExtra(MobileActivity.KEY_IS_LOGIN_FORM, false));

        game.callExternalInterfaceFromGame("doToast", "Hello");
        game.callExternalInterfaceFromGame("doAlert", "Careful");
        // A short settle lets the handlers posted for doToast and doAlert run before the toast and
        // dialog are read.
        TestSupport.settle(50);
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertEquals("Careful", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        game.callExternalInterfaceFromGame("doJump", "http://127.0.0.1/news");
        TestSupport.settle(50);
        // doJump starts an activity whose data is the URL passed by the game.
        assertEquals("http://127.0.0.1/news", next().getDataString());
        game.callExternalInterfaceFromGame("gameDoNewsEvent", "");
        TestSupport.settle(50);
        assertTrue(next().getBooleanExtra(MobileActivity.KEY_IS_DASHBOARD_FORM, false));
        game.callExternalInterfaceFromGame("gameDoReport", "{\"areaId\":\"s1\",\"roleId\":\"r9\",\"roleName\":\"Hero\"}");
        // gameDoReport sends the role to the server asynchronously, so the test waits up to 10 s
        // for a recorded saveChardfgd request.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.find("saveChardfgd") != null;
            }
        }, 10000);
        // The roleId value r9 must appear among that request's parameters.
        assertTrue(server.find("saveChardfgd").params().containsValue("r9"));
        game.callExternalInterfaceFromGame("gameDoPay", "{\"productId\":\"gem1\",\"state\":\"st-1\"}");
        TestSupport.settle(50);
        // Without a login, gameDoPay still stores the state st-1 on CmdPayment and then answers
        // with the login-required toast.
        assertEquals("st-1", CmdPayment.getInstance().getState());
        assertEquals("You must login first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sdkAnswersReachGameAsCallbacks() throws Exception {
        MainActivity activity = SdkFlow.loggedIn(server);
        EgretNativeAndroid game = SdkFlow.engine(activity);
        assertEquals(1, game.getReceivedMessages("loginCallback").size()); // init success (code 1) not sent
        JSONObject login = new JSONObject(game.getReceivedMessages("loginCallback").get(0));
        assertEquals("acc-10001", login.getString("accountID"));
        // The accessToken sent to the game equals the one GameConfigManager holds after login.
        assertEquals(GameConfigManager.getInstance().getAccessToken(), login.getString("accessToken"));

        game.callExternalInterfaceFromGame("gameDoPay", "{\"productId\":\"gem1\",\"state\":\"st-1\"}");
        TestSupport.settle(100);
        // The pay page opens as a DialogFragment tagged dialog_payment; the JsHandler of its
        // sdk_webview lets the test call page functions directly.
        DialogFragment pay = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog_payment");
        JsHandler payPage = SdkFlow.page((WebView) pay.getDialog().findViewById(com.ixrevo.sdk.R.id.sdk_webview));
        payPage.executeFunctionP("gamIabScss", "{\"status\":\"1\"}"); // fails: code 8, not sent
        payPage.executeFunctionP("gamIabScss", "{\"status\":\"0\",\"user_id\":\"10001\",\"order_id\":\"o-5\","
                + "\"order_product\":\"gem1\",\"details\":\"d\",\"time\":\"t\",\"platform_price\":\"99\",\"game_price\":\"1\"}");
        TestSupport.settle(100);
        // Only the status 0 answer produced a payCallback, with orderId taken from order_id.
        assertEquals(1, game.getReceivedMessages("payCallback").size());
        assertEquals("o-5", new JSONObject(game.getReceivedMessages("payCallback").get(0)).getString("orderId"));

        game.callExternalInterfaceFromGame("gameDoLogout", "");
        TestSupport.settle(100);
        // Logout reaches the game as exactly one logoutCallback carrying an empty JSON object.
        assertEquals("[{}]", game.getReceivedMessages("logoutCallback").toString());
    }
}
