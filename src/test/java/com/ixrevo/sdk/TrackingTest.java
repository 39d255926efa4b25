package com.ixrevo.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.example.standin.StandInServer;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixrevo.sdk.component.EventClientManager;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.component.GoogleAnalyticsManager;
import com.ixrevo.sdk.utils.LibraryAppsFlyerUtil;
import com.melnera.suw.MainActivity;
import com.melnera.suw.TestSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S12: client events (client.json), AppsFlyer events, Google Analytics hits, session times. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        SdkFlow.reset();
    }

    /** The data of the latest client.json event named name, waiting up to 15 s. */
    private JSONObject event(String name) throws Exception {
        JSONObject found = null;
        for (int i = 0; i < 300 && found == null; i++) {
            TestSupport.settle(50);
            for (StandInServer.Req r : server.requests()) {
                JSONObject data = r.path.endsWith("client.json") ? new JSONObject(r.params().get("data")) : null;
                found = data != null && name.equals(data.optString("name")) ? data : found;
            }
        }
        return found;
    }

    /** The values of the latest AppsFlyer event named name ({} without values), or null. */
    private Map<String, Object> tracked(String name) {
        Map<String, Object> values = null;
        for (AppsFlyerLib.TrackedEvent e : AppsFlyerLib.getInstance().getTrackedEvents()) {
            if (e.name.equals(name)) {
                values = e.values == null ? new HashMap<String, Object>() : e.values;
            }
        }
        return values;
    }

    /** The trackers of the hits whose key has the value. */
    private List<String> hits(String key, String value) {
        List<String> trackers = new ArrayList<>();
        for (Map<String, String> hit : GoogleAnalytics.getInstance(null).getHits()) {
            if (value.equals(hit.get(key))) {
                trackers.add(hit.get("&tid"));
            }
        }
        return trackers;
    }

    @Test
    public void loginReportPaymentAndSessionEnd() throws Exception {
        MainActivity main = SdkFlow.loggedIn(server);
        // events and screens go to each of the game config's three trackers
        GoogleAnalyticsManager.getInstance().trackEvent("ui", "tap", "shop", 3);
        GoogleAnalyticsManager.getInstance().trackScreen("Shop");
        assertEquals(3, hits("&el", "shop").size());
        assertEquals(3, hits("&cd", "Shop").size());

        // the login form: opened and load time since the SDK's start; then the login
        assertNotNull(tracked("ft_form_login_opened"));
        long load = (Long) tracked("ft_load_time").get("time");
        assertTrue("load " + load, load >= 0 && load < 60000);
        assertEquals(GameConfigManager.getInstance().getAppKey(), event("ft_form_login_opened").getString("chiafkhoas"));
        assertEquals(GameConfigManager.getInstance().getAccessToken(), event("af_login").getString("maxthoongbaos"));

        SdkFlow.engine(main).callExternalInterfaceFromGame("gameDoPay", "{\"productId\":\"gem_1\",\"state\":\"st\"}");
        assertNotNull(tracked("ft_payment_opened"));
        JSONObject pay = event("ft_payment_opened");
        assertEquals("normal", pay.getString("type"));

        // the game goes to the background: after timeSession (30 min) the session's length since the SDK's start
        new Instrumentation().callActivityOnStop(main);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(30).plusSeconds(1));
        long session = (Long) tracked("ft_session").get("time");
        assertTrue("session " + session, session >= load && session < 120000);
    }

    @Test
    public void eventRules() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Library.applicationContext = app;
        // nothing kept yet: the stored fields and absent values are left out
        EventClientManager.getInstance(app).saveEventClient("start", "af_login", null);
        JSONObject login = event("af_login");
        assertFalse(login.has("chiafkhoas") || login.has("values"));
        // an event tracked without an activity still reaches AppsFlyer
        LibraryAppsFlyerUtil.getInstance().trackRegisterSuccess(null, "play_now");
        assertEquals("play_now", tracked("af_complete_registration").get("af_registration_method"));
        // after removeTrackers nothing is sent
        GoogleAnalyticsManager.getInstance().removeTrackers();
        GoogleAnalyticsManager.getInstance().trackScreen("Gone");
        assertTrue(hits("&cd", "Gone").isEmpty());
    }
}
