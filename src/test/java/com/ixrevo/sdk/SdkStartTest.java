/*
 * Drives MainActivity's start through SdkFlow: the IP check page, its gamBlocIp answer, then the
 * config request to aube.json. One case checks the config is applied to language, Analytics
 * trackers, AdWords reporting and the ads key. Another checks that an answer without an IP records
 * a failed check and sends nothing until a real answer comes. A third checks that a failed config
 * load offers exit, and that a later gameDoLogin offers retry. The checks list records each
 * OnFirstCheck result and is compared through its toString.
 */
package com.ixrevo.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.example.standin.StandInServer;
import com.google.gson.JsonObject;
import com.ixrevo.adss.AdsManager;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.utils.Constants;
import com.ixrevo.sdk.utils.Preference;
import com.melnera.suw.MainActivity;
import com.melnera.suw.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** S1: the SDK's start from MainActivity.initSDK: IP check, init, the game config loaded and applied. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private StandInServer server;
    private final List<Boolean> checks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // Each test resets the SDK's singletons, because under Robolectric they would otherwise
        // carry state from the previous test.
        SdkFlow.reset();
    }

    /** The app's own OnFirstCheck only hands on to callClient, which the game does not hear: record it. */
    private WebView launchAndRecordCheck() throws Exception {
        // The listener is set only after the check dialog shows, yet before the page answers, so
        // the single answer lands in checks.
        WebView page = SdkFlow.ipCheckPage(SdkFlow.launch(server));
        Library.getInstance().setOnFirstCheck(new Library.OnFirstCheck() {
            @Override
            public void onGetFirstCheck(boolean success) {
                checks.add(success);
            }
        });
        return page;
    }

    @Test
    public void startAppliesTheGameConfig() throws Exception {
        server.settings().getAsJsonObject("game").addProperty("lang", "EN");
        WebView page = launchAndRecordCheck();
        assertEquals(Constants.URL_REQUESTIP, shadowOf(page).getLastLoadedUrl());
        assertEquals(MainActivity.class.getName(), Preference.getString(page.getContext(), "shared_pref_main_activity"));
        // The launch itself stores a positive session start time, before any answer from the page.
        assertTrue(Preference.getLong(page.getContext(), Constants.START_SESSION, 0) > 0);

        SdkFlow.page(page).executeFunctionP("gamBlocIp", "127.0.0.1");
        // The request is taken before awaitConfig: it must carry the app key and a non-empty sign.
        StandInServer.Req config = SdkFlow.request(server, "aube.json");
        SdkFlow.awaitConfig();
        assertEquals("[true]", checks.toString());
        assertEquals("suw-app-key", config.headers.get("x-request"));
        assertFalse(config.params().get("sign").isEmpty());
        assertEquals("eng", GameConfigManager.getInstance().getGameConfig().getLang());
        String hits = TestSupport.logs("GoogleAnalytics").toString();
        // Each of the three tracker ids from the config must appear in at least one logged hit.
        assertTrue(hits.contains("&tid=UA-00000-1") && hits.contains("&tid=UA-00000-2") && hits.contains("&tid=UA-00000-3"));
        assertEquals(List.of("enableAutomatedUsageReporting com.melnera.suw 900000001"), TestSupport.logs("AdWordsReporter"));
        assertEquals("standin-ads-key", AdsManager.getApiKey());
        // the Google sign-in and Facebook set up here serve LoginTest's sign-ins
    }

    @Test
    public void pageWithoutResultKeepsTheCheck() throws Exception {
        JsonObject game = server.settings().getAsJsonObject("game");
        game.addProperty("lang", "vi");
        game.remove("adwords");
        WebView page = launchAndRecordCheck();
        // A null IP records false, and after settling there is still no aube.json request.
        SdkFlow.page(page).executeFunctionP("gamBlocIp", null);
        TestSupport.settle(500);
        assertEquals("[false]", checks.toString());
        assertNull(server.find("aube.json"));

        // The same page can answer again, and this time the config loads.
        SdkFlow.page(page).executeFunctionP("gamBlocIp", "127.0.0.1");
        SdkFlow.awaitConfig();
        assertEquals("vie", GameConfigManager.getInstance().getGameConfig().getLang());
        // Removing "adwords" from the game settings leaves AdWords reporting with nothing logged.
        assertTrue(TestSupport.logs("AdWordsReporter").isEmpty());
    }

    @Test
    public void failedConfigLoadOffersExitAndRetry() throws Exception {
        JsonObject fail = server.settings().getAsJsonObject("fail");
        fail.addProperty("api.gameservice.example/plf/ixrevo/aube.json", 500);
        MainActivity activity = SdkFlow.launch(server);
        SdkFlow.page(SdkFlow.ipCheckPage(activity)).executeFunctionP("gamBlocIp", "127.0.0.1");
        // The 500 answer makes the SDK show an alert whose negative button exits; clicking it
        // starts the home screen intent.
        AlertDialog dialog = awaitDialog();
        assertEquals(activity.getString(R.string.unable_to_connect), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.exit), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.settle(50);
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // the game's login asks for the config again, which fails again; retry then loads it
        ShadowAlertDialog.reset();
        SdkFlow.engine(activity).callExternalInterfaceFromGame("gameDoLogin", "");
        dialog = awaitDialog();
        assertEquals(activity.getString(R.string.retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The failure is removed before the click, so the retry's request gets a normal answer.
        fail.remove("api.gameservice.example/plf/ixrevo/aube.json");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SdkFlow.awaitConfig();
        assertEquals("eng", GameConfigManager.getInstance().getGameConfig().getLang());
    }

    /**
     * Waits up to 100 rounds of settle(100) and returns null if no dialog has shown.
     */
    private AlertDialog awaitDialog() throws Exception {
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            TestSupport.settle(100);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
