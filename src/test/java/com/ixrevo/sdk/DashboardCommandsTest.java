package com.ixrevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.example.standin.StandInServer;
import com.ixrevo.sdk.gui.MobileActivity;
import com.ixrevo.sdk.js.CmdDashboard;
import com.melnera.suw.MainActivity;
import com.melnera.suw.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** S8: the commands a dashboard page (the game's news page) sends through JsHandler. */
@RunWith(RobolectricTestRunner.class)
public class DashboardCommandsTest {

    private static final String PAGE = WebPagesTest.PAGE;
    private StandInServer server;
    private MobileActivity news;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        SdkFlow.reset();
        TestSupport.resetSingletons(CmdDashboard.class);
        MainActivity game = SdkFlow.loggedIn(server);
        SdkFlow.engine(game).callExternalInterfaceFromGame("gameDoNewsEvent", "");
        TestSupport.settle(50);
        news = Robolectric.buildActivity(MobileActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        web = (WebView) news.findViewById(R.id.sdk_webview);
        shadowOf(news.getApplication()).clearNextStartedActivities();
        MobileActivity.shouldReload = false;
        server.clear();
    }

    /** The page sends the command; what the SDK started from the news page, if anything. */
    private Intent run(String cmd, String param) throws Exception {
        SdkFlow.page(web).executeFunctionP(cmd, param);
        TestSupport.settle(20);
        return shadowOf(news).getNextStartedActivity();
    }

    private IntentForResult dialog(String cmd, String param) throws Exception {
        SdkFlow.page(web).executeFunctionP(cmd, param);
        return shadowOf(news).getNextStartedActivityForResult();
    }

    @Test
    public void commandsOpenTheirAppsAndPages() throws Exception {
        String[][] opened = {
                {"gamContactOp", "{\"support_email\":\"help@suw.example\"}", "mailto:help@suw.example"},
                {"gamBrowOp", "{\"url\":\"http://suw.example/a\"}", "http://suw.example/a"},
                {"gamBrowOp", "{\"url\":\"suw.example/b\"}", "https://suw.example/b"},
                {"gamPhone", "{\"number\":\"0123\"}", "tel:0123"},
                {"gamGrOp", "{\"groupid\":\"g1\"}", "https://facebook.com/groups/g1"},
                {"gamFpOp", "{\"pageid\":\"p1\",\"callbackUrl\":\"/ixrevo/fanCb\"}", "https://m.facebook.com/profile.php?id=p1"}};
        for (String[] c : opened) {
            assertEquals(c[2], run(c[0], c[1]).getDataString());
        }
        assertEquals("POST", SdkFlow.request(server, "/plf/ixrevo/fanCb").method);
        assertEquals("join me", run("gamMessS", "{\"body\":\"join me\"}").getStringExtra("sms_body"));
        Intent mail = run("gamMailS", "{\"subject\":\"Bug\",\"body\":\"<b>crash</b>\"}").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Bug crash", mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
        assertNull(run("gamPhone", "call 0123"));
        assertEquals(news.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        run("gamCtc", "{\"data\":\"  GIFT-1 \"}");
        assertEquals("GIFT-1", news.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(news.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
        run("gamModalOp", "{\"url\":\"" + PAGE + "modal\"}");
        WebPagesTest.assertLoaded(PAGE + "modal", web);
        run("gamDatrack", "{\"label\":\"ft_register_click\",\"value\":\"{\\\"name\\\":\\\"email\\\"}\"}");
        assertTrue(SdkFlow.tracked("ft_register_click {name=email}"));
        assertTrue("the fanpage callback reloads the page on return", MobileActivity.shouldReload);

        // with the Facebook app the group and the fanpage open in it
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(news.getPackageManager()).installPackage(facebook);
        assertEquals("fb://group/g1", run("gamGrOp", "{\"groupid\":\"g1\"}").getDataString());
        assertEquals("fb://page/p1", run("gamFpOp", "{\"pageid\":\"p1\"}").getDataString());
    }

    /** gamImgUp and the picked image (it cannot be read here: a blank picture stands in); its key. */
    private String pickImage(int n) throws Exception {
        IntentForResult pick = dialog("gamImgUp", "");
        assertEquals(20002, pick.requestCode);
        shadowOf(news).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/" + n)));
        TestSupport.settle(20);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("getImageData('"));
        Thread.sleep(2);
        return js.substring(js.lastIndexOf(", '") + 3, js.lastIndexOf("')"));
    }

    @Test
    public void issuePhotosArePickedAndUploadedWithTheIssue() throws Exception {
        dialog("gamImgUp", "");
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(news).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(news.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        pickImage(0);
        String second = pickImage(1);
        pickImage(2);
        run("gamImgUp", "");
        assertEquals(news.getString(R.string.alert_image_validate), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        run("gamImgDel", "{\"index\":\"" + second + "\"}");
        run("gamIssErr", "{\"id\":\"0\"}");
        run("gamIssErr", "{\"id\":\"42\"}");
        SdkFlow.request(server, "rpup.json");
        TestSupport.settle(1000);
        assertEquals(2, server.requests().size());
        for (StandInServer.Req r : server.requests()) {
            assertEquals("/plf/ixrevo/rpup.json?id=42", r.path + "?" + r.query);
            assertTrue(r.answer, r.answer.contains("\"image\":true"));
        }
        // those went with that issue; a photo picked and then dropped (gamErrGet) is not sent
        server.clear();
        pickImage(3);
        run("gamErrGet", "");
        run("gamIssErr", "{\"id\":\"43\"}");
        TestSupport.settle(500);
        assertNull(server.find("rpup"));
    }

    @Test
    public void facebookDialogsPostTheirCallbacks() throws Exception {
        IntentForResult invite = dialog("gamIvite", "{\"callbackUrl\":\"" + PAGE + "inviteCb\",\"applinkurl\":\"https://suw.example/app\"}");
        shadowOf(news).receiveResult(invite.intent, Activity.RESULT_OK, new Intent().putExtra("didComplete", true));
        assertEquals("POST", SdkFlow.request(server, "inviteCb").method);

        IntentForResult share = dialog("gamFbSha", "{\"url\":\"https://suw.example/s\",\"callbackUrl\":\"" + PAGE + "shareCb\"}");
        assertEquals("https://suw.example/s", share.intent.getStringExtra("link"));
        shadowOf(news).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Cancel", ShadowToast.getTextOfLatestToast());
        TestSupport.settle(300);
        assertNull(server.find("shareCb"));

        IntentForResult request = dialog("gamChuu", "{\"callbackUrl\":\"" + PAGE + "chuuCb\"}");
        shadowOf(news).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("request", "req-1")
                .putStringArrayListExtra("to", new ArrayList<>(Arrays.asList("f1", "f2"))));
        StandInServer.Req chuu = SdkFlow.request(server, "chuuCb");
        assertEquals("acc-10001 f1,f2, true", chuu.params().get("account_id") + " " + chuu.params().get("fbid_friends")
                + " " + chuu.params().containsKey("sign"));
    }
}
