/*
 * Tests the SDK's request layer against a local server. RegisterTokenAndTask's fcm.json requests
 * show which headers RestfulApi adds before and after the game reports a role and a page sets
 * cookies. The file also covers PostTask signed, plain and invite posts, and UploadBitmapTask,
 * GetPayItemTask and LoginZaloTask on success and on a 500 answer. Each task reports into a
 * Result, whose await polls until a callback fires. setUp must reset the SDK's static state and
 * set the app key before any task runs, since the x-request header is read from it.
 */
package com.ixrevo.sdk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;

import com.example.standin.StandInServer;
import com.google.gson.JsonObject;
import com.ixrevo.sdk.api.GetPayItemTask;
import com.ixrevo.sdk.api.LoginZaloTask;
import com.ixrevo.sdk.api.PostTask;
import com.ixrevo.sdk.api.RegisterTokenAndTask;
import com.ixrevo.sdk.api.RestfulApi;
import com.ixrevo.sdk.api.UploadBitmapTask;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.model.MItemPayment;
import com.melnera.suw.TestSupport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** S13: RestfulApi's headers, cookies and decoding; PostTask, UploadBitmapTask, GetPayItemTask, LoginZaloTask. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    /**
     * Tasks posted under this base are later looked up with server.find, so the server from
     * TestSupport.server() answers and records them.
     */
    private static final String SDK = "https://sdk-server.example/plf/ixrevo/";
    private StandInServer server;
    private Activity activity;

    /** The answer a task gives, waited for. */
    static class Result implements PostTask.Callback, UploadBitmapTask.Callback, GetPayItemTask.Listener, LoginZaloTask.Listener {
        volatile Object value;
        volatile Throwable error;
        volatile boolean done;

        public void onSuccess(String result) {
            value = result;
            done = true;
        }

        public void onSuccess(int statusCode, String data) {
            onSuccess(statusCode + " " + data);
        }

        public void onSuccess(ArrayList<MItemPayment> items) {
            value = items;
            done = true;
        }

        public void onFailure(Throwable throwable) {
            error = throwable;
            done = true;
        }

        /**
         * Polls up to 500 rounds of TestSupport.settle(20). It returns this whether or not a
         * callback came, so a task that never answers leaves value and error both null.
         */
        Result await() throws Exception {
            for (int i = 0; i < 500 && !done; i++) {
                TestSupport.settle(20);
            }
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        SdkFlow.reset();
        // A real Activity is built and stored in Library.activity before any task runs, because
        // the tasks take it or read it from Library.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Library.activity = activity;
        GameConfigManager.getInstance().setAppKey(activity, "suw-app-key");
    }

    @Test
    public void headersCookiesAndDecoding() throws Exception {
        // This first request comes before any role report or cookie, so only regid and x-request
        // are expected, and no end-toke, end-rolen or cookie header.
        new RegisterTokenAndTask("reg-1").execute();
        StandInServer.Req first = SdkFlow.request(server, "fcm.json");
        assertEquals("reg-1", first.params().get("regid"));
        assertEquals("suw-app-key", first.headers.get("x-request"));
        assertFalse(first.headers.containsKey("end-toke") || first.headers.containsKey("end-rolen") || first.headers.containsKey("cookie"));

        // the game reports its character; a page's answer sets a cookie
        Library.getInstance().setUserConfig("s1", "Máy chủ Một", "r9", "Kiếm Sĩ");
        // Waits for the save request, so the role is stored before the later fcm.json request is
        // compared.
        SdkFlow.request(server, "saveChardfgd");
        final String[] setCookie = {"sid=abc; Path=/; HttpOnly"};
        // Port 0 lets the OS choose a free port, which getAddress().getPort() reads back for the
        // URLs.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("Set-Cookie", setCookie[0]);
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        page.start();
        run(new PostTask(activity, "http://127.0.0.1:" + page.getAddress().getPort() + "/", null, false, null));
        setCookie[0] = "lang=vi"; // a later answer sets only another cookie
        run(new PostTask(activity, "http://127.0.0.1:" + page.getAddress().getPort() + "/", null, false, null));
        page.stop(0);

        // Clearing drops reg-1's fcm.json, so the lookup below can only find reg-2's.
        server.clear();
        new RegisterTokenAndTask("reg-2").execute();
        StandInServer.Req second = SdkFlow.request(server, "fcm.json");
        assertEquals("r9", second.headers.get("end-roled"));
        // The role and area names come back with diacritics folded to ASCII, for example "Kiếm Sĩ"
        // becomes "Kiem Si".
        assertEquals("Kiem Si", second.headers.get("end-rolen"));
        assertEquals("May chu Mot", second.headers.get("end-arean"));
        // Cookies are joined with ", " and compared as a set, so order does not matter; the Path
        // and HttpOnly attributes are not sent back.
        assertEquals(Set.of("sid=abc", "lang=vi"), Set.of(second.headers.get("cookie").split(", ")));

        // decode is private, so reflection reaches it; invoke(null, ...) works because it is
        // static.
        Method decode = RestfulApi.class.getDeclaredMethod("decode", String.class);
        decode.setAccessible(true);
        // A JSON object whose "data" field holds the encoded payload decodes to that payload, and
        // text that is not JSON gives null.
        assertEquals("{\"a\":1}", decode.invoke(null, "{\"data\":\"" + StandInServer.encode("{\"a\":1}") + "\"}"));
        assertNull(decode.invoke(null, "not json"));
    }

    @Test
    public void postTaskSignedPlainInviteAndDown() throws Exception {
        Map<String, String> params = Map.of("a", "1");
        // signed: the decoded answer; plain: the raw one
        JSONObject signed = new JSONObject((String) run(new PostTask(activity, SDK + "evtSv?x=1", params, true, null)).value);
        assertEquals("1 1", signed.getString("a") + " " + signed.getString("x"));
        String sign = server.find("evtSv").params().get("sign");
        assertEquals("1", new JSONObject((String) run(new PostTask(activity, SDK + "evtSv", params, false, null)).value).getString("a"));
        assertNull(server.find("evtSv").params().get("sign"));
        // invite: signed with the account id, the answer not read
        assertEquals("success", run(new PostTask(activity, SDK + "evtSv", null, true, true, "acc-1", null)).value);
        assertNotEquals(sign, server.find("evtSv").params().get("sign"));
        // Nothing listens on port 1, so the connection fails and the error reaches onFailure as an
        // IOException.
        assertTrue(run(new PostTask(activity, "http://127.0.0.1:1/", null, false, null)).error instanceof IOException);
        // a signed answer that is no encoded JSON fails too
        server.settings().getAsJsonObject("fail").addProperty("sdk-server.example/plf/ixrevo/evtSv", 500);
        assertTrue(run(new PostTask(activity, SDK + "evtSv", params, true, null)).error != null);
    }

    /**
     * The callback is set before execute, so an answer cannot arrive before anyone listens.
     */
    private Result run(PostTask task) throws Exception {
        Result result = new Result();
        task.setCallback(result);
        task.execute();
        return result.await();
    }

    @Test
    public void uploadPayItemsZaloAndServerErrors() throws Exception {
        GameConfigManager.getInstance().setAccessToken("tok-1");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Result upload = new Result();
        new UploadBitmapTask(SDK + "rpup.json", bitmap, upload).execute();
        String answer = (String) upload.await().value;
        // Passing answer as the message shows it when the check fails; the server's JSON reports a
        // positive byte count for the 8x8 bitmap.
        assertTrue(answer, answer.startsWith("200 ") && new JSONObject(answer.substring(4)).getInt("bytes") > 0);
        assertEquals("tok-1", server.find("rpup.json").headers.get("end-toke"));
        // The multipart body names the file with the IMG_ prefix.
        assertTrue(server.find("rpup.json").body.contains("filename=\"IMG_"));

        Result items = new Result();
        new GetPayItemTask("st1", activity, items).execute();
        // The second item's PNG URL is checked, and the state passed to the task goes out as the
        // "state" param of alla.json.
        assertEquals("http://127.0.0.1/img/pay-2.png", ((List<MItemPayment>) items.await().value).get(1).getUrlPng());
        assertEquals("st1", server.find("alla.json").params().get("state"));

        Result zalo = new Result();
        new LoginZaloTask(zalo).execute("code-1");
        assertEquals("10001", zalo.await().value);
        Result noCode = new Result();
        // An empty code gives no user id, so value stays null.
        new LoginZaloTask(noCode).execute("");
        assertNull(noCode.await().value);

        JsonObject fail = server.settings().getAsJsonObject("fail");
        fail.addProperty("sdk-server.example/plf/ixrevo/rpup.json", 500);
        // The pay items come from a different host than the SDK base, so that host's path gets its
        // own failure entry.
        fail.addProperty("api.gameservice.example/plf/ixrevo/alla.json", 500);
        Result upFail = new Result();
        new UploadBitmapTask(SDK + "rpup.json", bitmap, upFail).execute();
        // A failed upload reports an IOException, while for pay items any error is accepted.
        assertTrue(upFail.await().error instanceof IOException);
        Result payFail = new Result();
        new GetPayItemTask("st1", activity, payFail).execute();
        assertNotNull(payFail.await().error);
    }
}
