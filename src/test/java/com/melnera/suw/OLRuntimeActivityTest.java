/*
 * Tests OLRuntimeActivity, which loads the game URL from the upgradeInfo extra into a WebView and
 * registers a GameInterface object for the page's script. The test calls GameInterface methods
 * directly, as the page would, and answers the SDK's IP check dialog. It then reads the last
 * JavaScript evaluated in the WebView to see which SDK results reach the page as callbacks.
 */
package com.melnera.suw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixrevo.sdk.SdkFlow;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.gui.MobileActivity;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A5 online game screen: the game page in a WebView, its calls and the callbacks into it. */
@RunWith(RobolectricTestRunner.class)
public class OLRuntimeActivityTest {

    @Test
    public void pageRunsGameCallsSdkAndHearsCallbacks() throws Exception {
        TestSupport.server();
        SdkFlow.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OLRuntimeActivity.class).putExtra("upgradeInfo",
                "{\"runtime\":\"online\",\"gameurl\":\"http://127.0.0.1/game/index.html\"}");
        OLRuntimeActivity activity = Robolectric.buildActivity(OLRuntimeActivity.class, intent).setup().get();
        // The content view's first child is the screen's root layout; its first child is the game
        // WebView and the other is the splash above it.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) root.getChildAt(0);
        // The object registered under the name GameInterface, the one the page's script calls
        // into.
        OLRuntimeActivity.GameInterface page = (OLRuntimeActivity.GameInterface) shadowOf(webView)
                .getJavascriptInterface("GameInterface");
        assertEquals("http://127.0.0.1/game/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(2, root.getChildCount()); // the game and the splash over it

        // the SDK started: its IP check page answers and the game config loads
        DialogFragment check = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Show Request Ip");
        SdkFlow.page((WebView) check.getDialog().findViewById(com.ixrevo.sdk.R.id.sdk_webview))
                .executeFunctionP("gamBlocIp", "127.0.0.1");
        // The login steps below run only after the SDK has loaded its game config, waiting up to
        // 10 s.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GameConfigManager.getInstance().getGameConfig() != null;
            }
        }, 10000);
        page.gameDoPay("not json"); // a bad message is logged and dropped
        page.gameDoLogin("");
        TestSupport.settle(50);
        // gameDoLogin removes the splash, leaving the WebView as the only child.
        assertEquals(1, root.getChildCount());
        Intent form = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(form.getBooleanExtra(MobileActivity.KEY_IS_LOGIN_FORM, false));
        assertNull(shadowOf(webView).getLastEvaluatedJavascript()); // init success (code 1) not sent

        page.gameDoLogout("");
        TestSupport.settle(50);
        // The callback argument is a JSON string literal, so the empty object {} appears inside
        // quotes in the evaluated script.
        assertEquals("logoutCallback(\"{}\");", shadowOf(webView).getLastEvaluatedJavascript());
        HashMap<String, String> data = new HashMap<>();
        data.put("accountID", "acc-1");
        activity.callClient(IRCActionEnum.ACTION_LOGIN_SUCCESS, data);
        TestSupport.settle(20);
        // The data map becomes the JSON {"accountID":"acc-1"}, which is then escaped into a quoted
        // JavaScript string argument of loginCallback.
        assertEquals("loginCallback(\"{\\\"accountID\\\":\\\"acc-1\\\"}\");", shadowOf(webView).getLastEvaluatedJavascript());
        activity.callClient(IRCActionEnum.ACTION_PAY_FAIL, "{}"); // other codes are not sent
        TestSupport.settle(20);
        // The last evaluated script is still the earlier loginCallback, so ACTION_PAY_FAIL
        // evaluated nothing in the page.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("loginCallback"));
    }
}
