/*
 * Tests in-app payment from gameDoPay to payCallback under Robolectric. startGame binds
 * BillingStandIn as the store's billing service and writes a newly generated RSA public key into
 * the server's googleIAB settings. It then starts the game and collects payment failure broadcasts
 * into failures. Each test logs in, calls gameDoPay, lets the payment page call gamIabS and
 * answers the store's buy screen. It then checks the ggiabgg receipt, payCallback, the store's
 * purchase list and failure messages. The static BillingStandIn.seller decides whether the store
 * sells: sell sets it and unpaid clears it after every test.
 */
package com.ixrevo.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.BillingStandIn;
import com.example.standin.StandInServer;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.js.CmdPayment;
import com.ixrevo.sdk.utils.Constants;
import com.melnera.suw.MainActivity;
import com.melnera.suw.TestSupport;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** S5: gameDoPay, the payment page's gamIabS through the billing stand-in, the receipt, payCallback. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Intent action the billing service is bound with; startGame routes it to billing, and
     * setupFailsWithoutBillingService declares it unbindable.
     */
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private StandInServer server;
    private Application app;
    private MainActivity game;
    private EgretNativeAndroid egret;
    private BillingStandIn billing;
    private KeyPair gameKey;
    /**
     * Messages of payment broadcasts whose status is false, in arrival order; awaitFailures counts
     * them and tests read them by index.
     */
    private final List<String> failures = new ArrayList<>();

    /** Only these tests make the store sell; it answers unpaid again after each. */
    @After
    public void unpaid() {
        // seller is static, so without this reset the next test would start with a store that
        // sells.
        BillingStandIn.seller = null;
    }

    /** The game (as SplashActivity starts it) past the IP check, its config carrying the test's public key. */
    @Before
    public void startGame() throws Exception {
        SdkFlow.reset();
        // These singletons are reset so receivers and payment state from an earlier test do not
        // carry into this one.
        TestSupport.resetSingletons(CmdPayment.class, LocalBroadcastManager.class);
        server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        billing = new BillingStandIn(app);
        // Binding an intent with this action and package com.android.vending connects to this
        // billing instance, so the SDK's billing calls reach it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", BillingStandIn.class.getName()), billing);
        // A new key pair for each test. Its public half is written into the server settings before
        // the game starts, and sell(gameKey) signs with its private half. Signatures verify only
        // when both halves come from this pair.
        gameKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        server.settings().getAsJsonObject("game").getAsJsonObject("googleIAB")
                .addProperty("hashkey", Base64.encodeToString(gameKey.getPublic().getEncoded(), Base64.NO_WRAP));
        // The game starts after the settings change, so the config it loads carries the key; the
        // assertion below checks that the config arrived.
        game = SdkFlow.start(server);
        egret = SdkFlow.engine(game);
        assertTrue(GameConfigManager.getInstance().getGameConfig() != null);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // status defaults to true, so a broadcast without that extra is not counted;
                // broadcasts of other categories are ignored.
                if ("payment".equals(intent.getStringExtra("category")) && !intent.getBooleanExtra("status", true)) {
                    failures.add(intent.getStringExtra("message"));
                }
            }
        }, new IntentFilter("com.ixrevo.sdk.broadcast"));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        assertTrue(TestSupport.idleUntil(condition, 10000));
    }

    /**
     * Example: awaitFailures(2) passes once a second failure message has been added, even if more
     * follow.
     */
    private void awaitFailures(final int count) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return failures.size() >= count;
            }
        });
    }

    private static void sell(final KeyPair pair) {
        BillingStandIn.seller = new BillingStandIn.Seller() {
            @Override
            public String sign(String purchaseJson) {
                try {
                    // The signature is SHA1withRSA over the UTF-8 bytes of the purchase JSON,
                    // Base64-encoded without line wraps like the key in settings. Checked errors
                    // are rethrown unchecked because sign declares none.
                    Signature s = Signature.getInstance("SHA1withRSA");
                    s.initSign(pair.getPrivate());
                    s.update(purchaseJson.getBytes("UTF-8"));
                    return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    /** gameDoLogin opens the login page, whose answer calls gamLogScss. */
    private void login() throws Exception {
        SdkFlow.page(SdkFlow.openLoginForm(game)).executeFunctionP("gamLogScss",
                "{\"User\":\"{}\",\"maccess_token\":\"tok-pay\",\"token_expire\":\"2592000\"}");
        SdkFlow.awaitGame(game, "loginCallback");
        // Exactly one loginCallback is required, so a repeated login notification fails here.
        assertEquals(1, egret.getReceivedMessages("loginCallback").size());
    }

    /** gameDoPay, then the payment page's gamIabS. */
    private WebView pay(String product) throws Exception {
        // The state s-7 passed here must come back both in payCallback and in the ggiabgg
        // receipt's state parameter.
        egret.callExternalInterfaceFromGame("gameDoPay", "{\"productId\":\"" + product + "\",\"state\":\"s-7\"}");
        shadowOf(getMainLooper()).idle();
        // The payment dialog is looked up by its tag dialog_payment; other tests use that tag's
        // absence to show that no page opened.
        WebView page = (WebView) game.getFragmentManager().findFragmentByTag("dialog_payment").getView()
                .findViewById(R.id.sdk_webview);
        SdkFlow.page(page).executeFunctionP("gamIabS", "{\"product_id\":\"" + product + "\"}");
        return page;
    }

    /** The user on the store's buy screen that the stand-in hands out. */
    private void answerBuyScreen() throws Exception {
        // The last request seen before buying is kept, so the wait ends only when a new
        // IntentSender request is started.
        final Object before = shadowOf(game).getLastIntentSenderRequest();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(game).getLastIntentSenderRequest() != before;
            }
        });
        ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
        // billing builds the buy screen's result from the activity that was started; it is then
        // passed to the game's onActivityResult with the request's code, as Android would on
        // return.
        Intent data = billing.buyScreenResult(shadowOf(app).getNextStartedActivity());
        shadowOf(game).callOnActivityResult(request.requestCode, BillingStandIn.resultCode(data), data);
    }

    @Test
    public void paidPurchaseIsVerifiedAndReachesTheGame() throws Exception {
        sell(gameKey);
        login();
        WebView page = pay("gem_100");
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(Constants.URL_PAYMENT + "?product_id=gem_100"));
        answerBuyScreen();
        SdkFlow.awaitGame(game, "payCallback");
        JSONObject paid = new JSONObject(egret.getReceivedMessages("payCallback").get(0));
        assertEquals("gem_100", paid.getString("orderProduct"));
        assertEquals("s-7", paid.getString("state"));
        // The game never sends a price, so platformPrice must come from the store's product
        // details.
        assertEquals("0.99", paid.getString("platformPrice"));
        StandInServer.Req receipt = SdkFlow.request(server, "ggiabgg");
        assertEquals("s-7", receipt.params().get("state"));
        // The receipt sent to ggiabgg contains the orderId the game received, which ties the
        // server report to the callback.
        assertTrue(receipt.params().get("transaction_receipt").contains(paid.getString("orderId")));
        // consumed, and the page has closed
        assertTrue(billing.getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
        assertNull(game.getFragmentManager().findFragmentByTag("dialog_payment"));
        assertTrue(failures.isEmpty());
    }

    @Test
    public void loginRequiredAndUnpaidPurchaseEndsCancelled() throws Exception {
        // Before login the SDK only shows a toast and opens no payment dialog.
        egret.callExternalInterfaceFromGame("gameDoPay", "{\"productId\":\"gem_100\"}");
        shadowOf(getMainLooper()).idle();
        assertEquals("You must login first", ShadowToast.getTextOfLatestToast());
        assertNull(game.getFragmentManager().findFragmentByTag("dialog_payment"));
        login();
        // a game message that is not JSON is dropped
        egret.callExternalInterfaceFromGame("gameDoPay", "gem_100");
        shadowOf(getMainLooper()).idle();
        assertNull(game.getFragmentManager().findFragmentByTag("dialog_payment"));
        // unpaid, the buy screen ends as the user cancelling it: nothing is sent, nothing reaches the game
        pay("gem_100");
        answerBuyScreen();
        // Nothing positive to wait for, so a fixed settle runs before checking that no receipt and
        // no callback appeared.
        TestSupport.settle(500);
        assertNull(server.find("ggiabgg"));
        assertTrue(egret.getReceivedMessages("payCallback").isEmpty());
        assertTrue(failures.isEmpty());
    }

    @Test
    public void failedVerificationAndRefusedPurchaseBroadcastTheirMessage() throws Exception {
        sell(gameKey);
        login();
        // the platform checks the receipt's signature with its own key: signed by another, it is refused
        server.settings().getAsJsonObject("game").getAsJsonObject("googleIAB").addProperty("hashkey",
                Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
        // The key was swapped after login, so the receipt is still sent; the server refuses it,
        // giving the message Error purchasing and status 2 in its answer.
        pay("gem_100");
        answerBuyScreen();
        awaitFailures(1);
        assertEquals("Error purchasing", failures.get(0));
        assertTrue(TestSupport.logs("RuntimeActivity").contains("onError: 10002 Error purchasing")); // the game's listener hears it
        assertEquals("2", new JSONObject(SdkFlow.request(server, "ggiabgg").answer).getString("status"));
        // signed with a key that is not the game's: refused before any receipt is sent
        server.clear();
        // The store signs with a key unrelated to the config's key, so the SDK rejects the
        // purchase itself: Error IAB purchasing, with no ggiabgg request.
        sell(KeyPairGenerator.getInstance("RSA").generateKeyPair());
        pay("gem_200");
        answerBuyScreen();
        awaitFailures(2);
        assertTrue(failures.get(1), failures.get(1).startsWith("Error IAB purchasing"));
        assertNull(server.find("ggiabgg"));
        assertTrue(egret.getReceivedMessages("payCallback").isEmpty());
    }

    @Test
    public void setupFailsWithoutBillingService() throws Exception {
        // With BIND unbindable, billing setup fails: a Problem setting up message arrives and no
        // buy screen request is ever started.
        shadowOf(app).declareActionUnbindable(BIND);
        login();
        pay("gem_100");
        awaitFailures(1);
        assertTrue(failures.get(0), failures.get(0).startsWith("Problem setting up In-app Billing"));
        assertNull(shadowOf(game).getLastIntentSenderRequest());
    }
}
