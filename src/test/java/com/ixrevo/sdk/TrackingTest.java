package com.ixrevo.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;

import com.example.standin.StandInServer;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.component.GoogleAnalyticsManager;
import com.ixrevo.sdk.utils.Constants;
import com.ixrevo.sdk.utils.Preference;
import com.melnera.suw.MainActivity;
import com.melnera.suw.TestSupport;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    /** The "time" of the latest AppsFlyer event named name, as its stand-in logged it ({time=...}), or -1. */
    private long time(String name) {
        long time = -1;
        for (String message : TestSupport.logs("AppsFlyer")) {
            Matcher m = Pattern.compile("trackEvent: " + name + " \\{time=(-?\\d+)\\}").matcher(message);
            time = m.lookingAt() ? Long.parseLong(m.group(1)) : time;
        }
        return time;
    }

    /** How many hits the Analytics stand-in logged with the key's value. */
    private int hits(String key, String value) {
        int count = 0;
        for (String message : TestSupport.logs("GoogleAnalytics")) {
            count += message.contains(key + "=" + value) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void loginReportPaymentAndSessionEnd() throws Exception {
        MainActivity main = SdkFlow.loggedIn(server);
        // events and screens go to each of the game config's three trackers
        GoogleAnalyticsManager.getInstance().trackEvent("ui", "tap", "shop", 3);
        GoogleAnalyticsManager.getInstance().trackScreen("Shop");
        assertEquals(3, hits("&el", "shop"));
        assertEquals(3, hits("&cd", "Shop"));

        // the login form: opened and load time since the SDK's start; then the login
        assertTrue(SdkFlow.tracked("ft_form_login_opened"));
        long load = time("ft_load_time");
        long start = Preference.getLong(main, Constants.START_SESSION, 0);
        assertTrue("load " + load, load > 0 && load <= System.currentTimeMillis() - start);
        assertEquals(GameConfigManager.getInstance().getAppKey(), event("ft_form_login_opened").getString("chiafkhoas"));
        assertEquals(GameConfigManager.getInstance().getAccessToken(), event("af_login").getString("maxthoongbaos"));

        SdkFlow.engine(main).callExternalInterfaceFromGame("gameDoPay", "{\"productId\":\"gem_1\",\"state\":\"st\"}");
        assertTrue(SdkFlow.tracked("ft_payment_opened"));
        JSONObject pay = event("ft_payment_opened");
        assertEquals("normal", pay.getString("type"));

        // the game goes to the background: after timeSession (30 min) the session's length since the SDK's start
        new Instrumentation().callActivityOnStop(main);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(30).plusSeconds(1));
        long session = time("ft_session");
        assertTrue("session " + session, session >= load && session < 120000);
    }
}
