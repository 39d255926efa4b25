/*
 * Checks that the game's gameDoReport call is saved through saveChardfgd.json and that the
 * reported role then travels with later requests. It goes as ASCII-folded end-* headers and inside
 * the payment event's data. setUp logs in through SdkFlow, so the save already carries a session
 * token. laterEvent makes the game call gameDoPay only to produce a request that comes after the
 * report. A report that is not JSON must leave no save request and no role in later requests.
 */
package com.ixrevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.example.standin.StandInServer;
import com.melnera.suw.TestSupport;

import java.util.Map;
import java.util.concurrent.Callable;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** S6: the game's role report (gameDoReport) is saved on the server, then goes with later requests. */
@RunWith(RobolectricTestRunner.class)
public class RoleReportTest {

    private StandInServer server;
    private EgretNativeAndroid game;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        SdkFlow.reset();
        game = SdkFlow.engine(SdkFlow.loggedIn(server));
    }

    /** The payment form's event: a request made after the report. */
    private StandInServer.Req laterEvent() throws Exception {
        game.callExternalInterfaceFromGame("gameDoPay", "{\"productId\":\"gem1\",\"state\":\"st\"}");
        final StandInServer.Req[] event = new StandInServer.Req[1];
        // Each poll scans every recorded request for one whose body contains ft_payment_opened,
        // for up to 10000.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (StandInServer.Req r : server.requests()) {
                    // A later match overwrites an earlier one, so the latest event request wins.
                    event[0] = r.body.contains("ft_payment_opened") ? r : event[0];
                }
                return event[0] != null;
            }
        }, 10000);
        return event[0];
    }

    @Test
    public void reportIsSavedAndGoesWithLaterRequests() throws Exception {
        game.callExternalInterfaceFromGame("gameDoReport",
                "{\"areaId\":\"s1\",\"areaName\":\"Sông Hồng\",\"roleId\":\"r9\",\"roleName\":\"Hero\"}");
        StandInServer.Req save = SdkFlow.request(server, "saveChardfgd.json");
        Map<String, String> p = save.params();
        // The save request keeps the names exactly as reported, diacritics included.
        assertEquals("r9 s1 Hero Sông Hồng", p.get("roleid") + " " + p.get("areaid") + " " + p.get("rolename") + " " + p.get("areaname"));
        assertFalse(save.headers.get("end-toke").isEmpty());

        StandInServer.Req event = laterEvent();
        // headers folded to ASCII; the event's own fields as reported
        assertEquals("r9 s1 Hero Song Hong", event.headers.get("end-roled") + " " + event.headers.get("end-aread")
                + " " + event.headers.get("end-rolen") + " " + event.headers.get("end-arean"));
        JSONObject data = new JSONObject(event.params().get("data"));
        assertEquals("r9 s1 Hero Sông Hồng", data.getString("nhanvat_max") + " " + data.getString("maychu_max")
                + " " + data.getString("nhanvat_teen") + " " + data.getString("maychu_teen"));
    }

    @Test
    public void aReportThatIsNotJsonSendsNothing() throws Exception {
        game.callExternalInterfaceFromGame("gameDoReport", "role r9 in s1");
        StandInServer.Req event = laterEvent();
        // The lookup runs after laterEvent has already seen a later request, so a save request
        // would have had time to arrive.
        assertNull(server.find("saveChardfgd"));
        assertFalse(event.headers.containsKey("end-roled"));
        assertFalse(new JSONObject(event.params().get("data")).has("nhanvat_max"));
    }
}
