/*
 * Drives login through the MobileActivity form and the after-login request. Each test starts the
 * game against a fresh test server, fires page commands through JsHandler.executeFunctionP, and
 * checks the server requests, saved preferences and GameConfigManager state that follow.
 * answerAgain replays the login broadcast so that one test can vary the server's afterAuth
 * settings and see how each answer is handled. aSecondLater covers the one-second delay before the
 * popup request, and facebookUser plays the user's side of the Facebook login dialog the form
 * starts for result.
 */
package com.ixrevo.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.standin.StandInServer;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.gui.MobileActivity;
import com.ixrevo.sdk.js.JsHandler;
import com.ixrevo.sdk.utils.Constants;
import com.ixrevo.sdk.utils.Preference;
import com.ixrevo.sdk.utils.Utils;
import com.melnera.suw.MainActivity;
import com.melnera.suw.TestSupport;

import java.time.Duration;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** S2: the login form and its page commands; S3: the after-login answer. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, with SdkFlow.reset clearing SDK state left by earlier tests.
        server = TestSupport.server();
        SdkFlow.reset();
    }

    @Test
    public void playNowLoginReachesTheGame() throws Exception {
        MainActivity activity = SdkFlow.start(server);
        MobileActivity form = SdkFlow.openLoginForm(activity);
        assertEquals(Constants.URL_USER, shadowOf((WebView) form.findViewById(R.id.sdk_webview)).getLastLoadedUrl());

        // Guest login posts to mainta, with key set to the SHA checksum of mac_address followed by
        // "abc".
        SdkFlow.page(form).executeFunctionP("gamLogGue", "");
        StandInServer.Req post = SdkFlow.request(server, "mainta");
        assertEquals(Utils.getSHACheckSum(post.params().get("mac_address") + "abc"), post.params().get("key"));
        // The server's answer is handed back the way the page would, through gamLogScss, which
        // completes the login.
        SdkFlow.page(form).executeFunctionP("gamLogScss", SdkFlow.pageParam(post.answer, "gamLogScss"));
        SdkFlow.awaitGame(activity, "loginCallback");
        // The token is saved to preferences and sent in the end-toke header of the after-login
        // request.
        String token = GameConfigManager.getInstance().getAccessToken();
        assertEquals(token, Preference.getString(activity, GameConfigManager.SHARED_PREF_MACCESS_TOKEN));
        assertEquals(token, server.find("auaf.json").headers.get("end-toke"));
        assertTrue(form.isFinishing());
        assertTrue(SdkFlow.tracked("af_complete_registration") && SdkFlow.tracked("af_login"));

        // S3: the stand-in's answer: ntf id 7 unread, no popup page, show_qc 0 (no ad), dashboard, news link
        assertEquals(FirebaseInstanceId.getInstance().getToken(), SdkFlow.request(server, "fcm.json").params().get("regid"));
        // The popup request would come a second later, so this wait lets the absence checks below
        // mean something.
        aSecondLater();
        assertTrue(GameConfigManager.getInstance().isHasUnreadNotifications());
        assertEquals(Set.of("7"), Preference.getStringSet(activity, Constants.SHARED_PREF_NOTIFICATIONS, null));
        assertTrue(Preference.getBoolean(activity, "shared_pref_db_enabled", false));
        assertEquals("https://sdk-server.example/plf/ixrevo/news", GameConfigManager.getInstance().getNewsEventUrl());
        // With show_pu missing, neither the popup fragment nor the EndgPop request appears.
        assertNull(activity.getFragmentManager().findFragmentByTag("tag_fragment"));
        assertNull(server.find("EndgPop"));
    }

    @Test
    public void afterLoginAnswerFlags() throws Exception {
        MainActivity activity = SdkFlow.loggedIn(server);
        // A live object: changes to it shape the next answer the server sends.
        JsonObject after = server.settings().getAsJsonObject("afterAuth");
        // show_qc 2 turns the ad on and brings the EndgPop request, while 0 in the first test
        // brought neither.
        after.addProperty("show_qc", 2);
        after.remove("enable_dashboard");
        after.remove("ntf");
        answerAgain(activity);
        assertTrue(GameConfigManager.getInstance().getShowAd());
        assertNotNull(SdkFlow.request(server, "EndgPop"));
        assertFalse(GameConfigManager.getInstance().isHasUnreadNotifications());
        // With enable_dashboard removed, the dashboard preference still reads true.
        assertTrue(Preference.getBoolean(activity, "shared_pref_db_enabled", true));

        // The boolean false turns the ad off; true together with show_pu then opens the popup
        // fragment loading URL_POPUP.
        after.addProperty("show_qc", false);
        answerAgain(activity);
        assertFalse(GameConfigManager.getInstance().getShowAd());
        after.addProperty("show_qc", true);
        after.addProperty("show_pu", true);
        answerAgain(activity);
        assertTrue(GameConfigManager.getInstance().getShowAd());
        DialogFragment popup = (DialogFragment) activity.getFragmentManager().findFragmentByTag("tag_fragment");
        assertEquals(Constants.URL_POPUP, shadowOf((WebView) popup.getDialog().findViewById(R.id.sdk_webview)).getLastLoadedUrl());

        // a value of the wrong type: the login fails, and only fails
        int heard = SdkFlow.engine(activity).getReceivedMessages("loginCallback").size();
        after.addProperty("enable_dashboard", "maybe");
        answerAgain(activity);
        assertFalse(Library.getInstance().isLoggedIn());
        assertEquals(heard, SdkFlow.engine(activity).getReceivedMessages("loginCallback").size());
    }

    @Test
    public void facebookLoginAndLink() throws Exception {
        MobileActivity form = SdkFlow.openLoginForm(SdkFlow.start(server));
        JsHandler page = SdkFlow.page(form);
        page.executeFunctionP("gamLogfb", "");
        // On cancel, the dialog still carries the app id, the progress dialog is closed and
        // nothing is posted to loginFa.
        Intent dialog = facebookUser(form, Activity.RESULT_CANCELED, null);
        assertEquals("100000000000001", dialog.getStringExtra("app_id"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(server.find("loginFa"));

        page.executeFunctionP("gamLogfb", "");
        facebookUser(form, Activity.RESULT_OK, "fb-token");
        assertEquals("fb-token", SdkFlow.request(server, "loginFa").params().get("access_token"));

        // gamUpFa links the account, posting the new token as "token".
        page.executeFunctionP("gamUpFa", "");
        facebookUser(form, Activity.RESULT_OK, "fb-token-2");
        assertEquals("fb-token-2", SdkFlow.request(server, "upFa").params().get("token"));
    }

    @Test
    public void googleSignInAndOtherCommands() throws Exception {
        MobileActivity form = SdkFlow.openLoginForm(SdkFlow.start(server));
        JsHandler page = SdkFlow.page(form);
        // Without the Play services package, no sign-in is started and an alert is shown instead.
        page.executeFunctionP("mobLoginGooglePlay", "");
        assertNull(shadowOf(form).getNextStartedActivityForResult());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(form.getPackageManager()).installPackage(gms);
        page.executeFunctionP("mobLoginGooglePlay", "");
        ShadowActivity.IntentForResult signIn = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(0, signIn.requestCode);
        shadowOf(form).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        // A cancelled sign-in posts nothing to lepa.
        TestSupport.settle(300);
        assertNull(server.find("lepa"));
        page.executeFunctionP("mobLoginGooglePlay", "");
        signIn = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("email", "player@example.com"));
        StandInServer.Req post = SdkFlow.request(server, "lepa");
        // id_token is whatever GoogleAuthUtil returns for that email and profile scope.
        assertEquals(GoogleAuthUtil.getToken(form, "player@example.com", "oauth2:https://www.googleapis.com/auth/userinfo.profile"),
                post.params().get("id_token"));
        // signed in, but no token for the account: the user is told
        server.clear();
        page.executeFunctionP("mobLoginGooglePlay", "");
        signIn = shadowOf(form).getNextStartedActivityForResult();
        // An empty email yields no token: the error toast is shown and lepa gets no request.
        shadowOf(form).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("email", ""));
        TestSupport.settle(300);
        assertEquals(form.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(server.find("lepa"));

        // only logged; a gamLogScss page answer without a token logs nobody in
        server.clear();
        // These two commands only log, and a User with no token logs nobody in: no request reaches
        // the SDK host or auaf.json.
        page.executeFunctionP("loginMthGG", "{}");
        page.executeFunctionP("loginzz", "{}");
        page.executeFunctionP("gamLogScss", "{\"User\":\"{}\"}");
        TestSupport.settle(500);
        assertNull(server.find("sdk-server.example/"));
        assertNull(server.find("auaf.json"));
        assertNull(shadowOf(form).getNextStartedActivityForResult());
        assertFalse(Library.getInstance().isLoggedIn());
    }

    /** The user answers the Facebook login the form started. */
    private Intent facebookUser(MobileActivity form, int result, String token) throws Exception {
        ShadowActivity.IntentForResult dialog = shadowOf(form).getNextStartedActivityForResult();
        // The request code is checked as the form sets it.
        assertEquals(64206, dialog.requestCode);
        shadowOf(form).receiveResult(dialog.intent, result,
                token == null ? null : new Intent().putExtra("access_token", token).putExtra("user_id", "42"));
        TestSupport.settle(100);
        return dialog.intent;
    }

    /** The SDK's login signal (what gamLogScss sends) asks for the after-login answer again. */
    private void answerAgain(MainActivity activity) throws Exception {
        server.clear();
        // The action and the "login" category are what the SDK's receiver reacts to, the same
        // signal gamLogScss sends.
        Intent login = new Intent("com.ixrevo.sdk.broadcast").putExtra("category", "login");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(login);
        // Waits until the after-login request is seen before letting its answer be handled.
        SdkFlow.request(server, "auaf.json");
        aSecondLater();
    }

    /** The popup ad is asked for a second after the answer. */
    private void aSecondLater() throws Exception {
        TestSupport.settle(300);
        // Settles, advances the main looper one second so that the delayed popup request fires,
        // then settles again for its network call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.settle(300);
    }
}
