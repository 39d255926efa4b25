/*
 * Drives PopupAd against a local test server through loading, showing and clicking; tests edit the
 * server's JSON settings before each request. Events records each AdListener call as a string.
 * load() gives every popup a fresh Events, so each assertion sees only that load's calls.
 * show(type) sets popup_type, then loads and shows. tap() then sends a down and an up to one
 * page's view, while postBack() and opened() read the click's report to the server and the
 * activity it started. AdUtilitiesTest reuses setUp, waitFor and the server field.
 */
package com.ixrevo.adss;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.example.standin.StandInServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixrevo.sdk.Library;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.js.JsHandler;
import com.ixrevo.sdk.utils.Preference;
import com.melnera.suw.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** D1 loading, D2 showing and D3 clicks of the popup ad. */
@RunWith(RobolectricTestRunner.class)
public class PopupAdTest {

    /** The AdListener calls, in order. */
    static class Events extends ArrayList<String> implements AdListener {
        public void onAdLoaded() { add("loaded"); }
        /**
         * A load error is kept as code:message, for example 103:Ad load failed!.
         */
        public void onAdLoadedError(int code, String message) { add(code + ":" + message); }
        public void onAdOpened() { add("opened"); }
        public void onAdClosed() { add("closed"); }
    }

    /**
     * Expected links of the two items: a tap on page 0 leads to GAME and a tap on page 1 to NEWS.
     */
    static final String GAME = "https://ads.example/api/EndgBack?id=com.example.game";
    static final String NEWS = "https://ads.example/api/EndgBack?ad=2";

    StandInServer server;
    Activity activity;
    Events events;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, and resetting Library and GameConfigManager drops state
        // that an earlier test left in those singletons.
        server = TestSupport.server();
        TestSupport.resetSingletons(Library.class, GameConfigManager.class);
        AdsManager.setApiKey("standin-ads-key"); // as GameConfigManager sets it from the game config
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Idles until the server has seen a request for the path, giving up after 10000 ms; the result
     * tells whether the request arrived.
     */
    static boolean waitFor(final StandInServer server, final String path) throws Exception {
        return TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return server.find(path) != null; }
        }, 10000);
    }

    /** A new PopupAd loaded as Library loads it, after its first callback. */
    PopupAd load() throws Exception {
        final PopupAd popup = new PopupAd(activity);
        popup.setAdListener(events = new Events());
        popup.loadAd();
        // Waits for the first callback, either loaded or an error code, then 200 ms more so
        // trailing work can finish.
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return !events.isEmpty(); }
        }, 10000);
        TestSupport.settle(200);
        return popup;
    }

    /** Loads and shows an ad of the popup type; returns the latest dialog. */
    Dialog show(int type) throws Exception {
        // Edits the ad answer before the load, so the popup receives this type.
        ad(-1).addProperty("popup_type", type);
        load().show();
        TestSupport.settle(200);
        // Null when no dialog has been shown yet.
        return ShadowDialog.getLatestDialog();
    }

    JsonObject ad(int item) {
        JsonObject ad = server.settings().getAsJsonObject("ad");
        // Passing -1 returns the ad object itself; any other number returns that entry of its
        // items array.
        return item < 0 ? ad : ad.getAsJsonArray("items").get(item).getAsJsonObject();
    }

    @Test
    public void adShowsAfterTheLoginWhenTheAfterLoginAnswerTurnsAdsOn() throws Exception {
        // Setting show_qc to 1 in the after-login answer turns ads on. With the key cleared,
        // EndgPop's x-request header can only carry the key taken from the game config.
        server.settings().getAsJsonObject("afterAuth").addProperty("show_qc", 1);
        AdsManager.setApiKey(null);
        // A saved access token and a first-check listener are in place before beforeInit runs.
        Preference.save(activity, GameConfigManager.SHARED_PREF_MACCESS_TOKEN, "token-of-last-login");
        Library.getInstance().setOnFirstCheck(new Library.OnFirstCheck() {
            public void onGetFirstCheck(boolean success) { }
        });
        Library.getInstance().beforeInit(activity, "app-key");
        TestSupport.settle(300);
        // The page's JsHandler is called directly with gamBlocIp and an empty object, as the page
        // would call it; the asserts below show that the ads then load and show.
        WebView page = (WebView) activity.getFragmentManager().findFragmentByTag("Show Request Ip")
                .getView().findViewById(com.ixrevo.sdk.R.id.sdk_webview);
        ((JsHandler) shadowOf(page).getJavascriptInterface("JsHandler")).executeFunctionP("gamBlocIp", "{}");
        assertTrue(waitFor(server, "EndgShow")); // loaded at the login (doLoadPopupAds), shown once loaded
        StandInServer.Req get = server.find("EndgPop");
        assertEquals("standin-ads-key", get.headers.get("x-request"));
        assertTrue(server.find("/img/ad-1.png") != null && server.find("/img/ad-2.png") != null);
        // Both items were shown, so one impression posts their ids 1 and 2, followed by the sign.
        assertTrue(server.find("EndgShow").query.startsWith("ids=1,2&sign="));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("Type_1_3_Dialog true", shown.getClass().getSimpleName() + " " + shown.isShowing());
    }

    @Test
    public void loadsPlainOrEncryptedAnswersAndReportsFailures() throws Exception {
        final PopupAd first = new PopupAd(activity);
        first.setAdListener(events = new Events());
        first.loadAd();
        first.loadAd(); // asked again while it loads: the first load goes on
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() { return first.isLoaded(); }
        }, 10000));
        // Two loadAd calls still produce a single loaded event.
        assertEquals(asList("loaded"), events);
        ad(-1).addProperty("encrypted", true);
        // With the answer encrypted and the second item's hide_id set to 3, its image becomes
        // ad-3, which shows that the encrypted answer was read.
        ad(1).addProperty("hide_id", "3");
        assertEquals("http://127.0.0.1/img/ad-3.png", load().getListImageUrl().get(1));
        assertEquals(asList("loaded"), events);

        // Status 0 makes the load fail with code 103 and the answer's own error text.
        ad(-1).addProperty("status", 0);
        ad(-1).addProperty("error", "no ad for you");
        load();
        assertEquals(asList("103:no ad for you"), events);
        ad(-1).addProperty("status", 1);
        for (String url : new String[] {"http://127.0.0.1/img/gone.jpg", ""}) { // a failing and an empty banner
            ad(1).addProperty("banner_url", url);
            // A banner that fails to download, or one that is empty, leaves the ad unloaded with
            // the generic 103 message.
            assertTrue(!load().isLoaded());
            assertEquals(asList("103:Ad load failed!"), events);
        }
        // A 500 from EndgPop is reported with code 101, whatever the message.
        server.settings().getAsJsonObject("fail").addProperty("ads.example/api/EndgPop", 500);
        load();
        assertTrue(events.get(0).startsWith("101:"));

        // an empty item list starts no download: a failed load
        server.settings().remove("fail");
        ad(-1).add("items", new JsonArray());
        load();
        assertEquals(asList("103:Ad load failed!"), events);

        // With no active network the load fails with 100 before any request, so the cleared server
        // stays empty.
        server.clear();
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        load();
        assertEquals(asList("100:Connection error"), events);
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void eachPopupTypeOpensItsDialogAndPager() throws Exception {
        PopupAd popup = new PopupAd(activity);
        popup.setAdListener(events = new Events());
        // Showing before any load reports 101 and shows nothing.
        popup.show();
        assertEquals(asList("101:Double loaded , again!!"), events);
        // An unknown popup_type loads but fails at show with 101 and opens no dialog, so the
        // latest dialog is still null.
        assertEquals(null, show(9)); // unknown type
        assertEquals(asList("loaded", "101:Ad load failed!"), events);

        // Types 1 and 3 share one dialog and adapter, and types 2 and 4 share another: kinds[(type
        // - 1) % 2] gives index 0 for types 1 and 3 and index 1 for types 2 and 4. Type 5 has its
        // own.
        String[] kinds = {"Type_1_3_Dialog Type13PagerAdapter", "Type_2_4_Dialog Type24PagerAdapter"};
        for (int type = 1; type <= 5; type++) {
            Dialog dialog = show(type);
            ViewPager pager = (ViewPager) dialog.findViewById(R.id.adss_pager);
            assertEquals(type == 5 ? "Type5Dialog Type5PagerAdapter" : kinds[(type - 1) % 2],
                    dialog.getClass().getSimpleName() + " " + pager.getAdapter().getClass().getSimpleName());
            // Two pages, one for each item in the answer.
            assertEquals(2, pager.getAdapter().getCount());
            dialog.findViewById(R.id.adss_btn_close).performClick();
            TestSupport.settle(50);
            assertEquals(asList("loaded", "opened", "closed"), events);
        }
        // Each of the five shows posted one EndgShow impression.
        TestSupport.settle(300);
        int impressions = 0;
        for (StandInServer.Req r : server.requests()) {
            impressions += r.path.equals("/api/EndgShow") ? 1 : 0;
        }
        assertEquals(5, impressions);

        popup = load();
        popup.show();
        TestSupport.settle(100);
        popup.show(); // already showing: nothing happens
        TestSupport.settle(100);
        popup.close();
        TestSupport.settle(50);
        // The second show added no second opened event.
        assertEquals(asList("loaded", "opened", "closed"), events);
        // shown by an app that set no listener: the impression is still posted
        server.clear();
        popup = load();
        popup.setAdListener(null);
        popup.show();
        assertTrue(waitFor(server, "EndgShow"));
    }

    /** Shows an ad of the type and taps (finger down and up) the view of page index. */
    Dialog tap(int type, int index, int id) throws Exception {
        // Clearing the server first means postBack finds only this tap's report.
        server.clear();
        Dialog dialog = show(type);
        View v = ((ViewGroup) dialog.findViewById(R.id.adss_pager)).getChildAt(index).findViewById(id);
        // Down and up 20 ms apart at (5, 5): a short tap with no movement.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        TestSupport.settle(50);
        return dialog;
    }

    /** The link the click was posted back to, and its installed flag. */
    String postBack() throws Exception {
        waitFor(server, "EndgBack");
        StandInServer.Req r = server.find("EndgBack");
        // Rebuilds the link from host, path and query, cutting the installed or sign part and
        // everything after it, then appends the installed param, which is null when not sent. For
        // example, a report with installed=1 gives GAME followed by 1.
        return "https://" + r.host + r.path + "?" + r.query.replaceFirst("&(installed|sign)=.*", "") + " " + r.params().get("installed");
    }

    String opened() {
        Intent i = shadowOf(activity).getNextStartedActivity();
        // An explicit intent gives its activity class; an implicit one gives its action and data
        // link.
        return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getDataString();
    }

    @Test
    public void tappingTheBannerOfAnInstalledGameLaunchesIt() throws Exception {
        // Registering a launcher activity for the game's package makes the game count as
        // installed.
        ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);

        Dialog dialog = tap(2, 0, R.id.image_type_1_to_4);
        assertEquals("com.example.game.Main", opened());
        // The report carries installed 1, and the dialog closes after the click.
        assertEquals(GAME + " 1", postBack());
        assertFalse(dialog.isShowing());
        assertEquals(asList("loaded", "opened", "closed"), events);
    }

    @Test
    public void eachDialogOpensTheLinkOrTheStorePage() throws Exception {
        // types 2 and 4: the game is not installed, so its store page (the link) opens
        tap(4, 0, R.id.image_type_1_to_4);
        assertEquals(Intent.ACTION_VIEW + " " + GAME, opened());
        // In the store-page case the report carries installed 0.
        assertEquals(GAME + " 0", postBack());
        // types 1 and 3: each page opens its own link in the browser
        assertFalse(tap(3, 1, R.id.image_type_1_to_4).isShowing());
        // Page 1's own link opens, and the dialog closes.
        assertEquals(Intent.ACTION_VIEW + " " + NEWS, opened());
        // type 5: a card's image opens its own item, its download area the pager's current one
        tap(5, 1, R.id.item_imageview);
        assertEquals(Intent.ACTION_VIEW + " " + NEWS, opened());
        // The image tap reports the item's link with no installed param.
        assertEquals(NEWS + " null", postBack());
        tap(5, 1, R.id.layout_game_download);
        // With no swipe, the current item is still page 0, so the game link opens and is reported
        // with installed 0.
        assertEquals(Intent.ACTION_VIEW + " " + GAME, opened());
        assertEquals(GAME + " 0", postBack());
        // Each tap started exactly one activity, so none are left over.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
