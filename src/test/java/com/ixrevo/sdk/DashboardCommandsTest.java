/*
 * Drives the news page's JavaScript commands end to end under Robolectric. setUp logs a game in
 * against a fresh test server, fires the game's news event and builds the MobileActivity it
 * starts. Each test then calls JsHandler functions on that page's WebView and checks the intents,
 * toasts, clipboard, server requests and evaluated JavaScript that follow. run and dialog differ
 * only in which started-activity queue they read and whether they wait first, and pickImage chains
 * dialog, a written PNG and a gallery result. The static state these commands touch (SdkFlow, the
 * CmdDashboard singleton, MobileActivity.shouldReload) is reset in setUp, so the tests do not
 * depend on their order.
 */
package com.ixrevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import com.example.standin.StandInServer;
import com.ixrevo.sdk.gui.MobileActivity;
import com.ixrevo.sdk.js.CmdDashboard;
import com.melnera.suw.MainActivity;
import com.melnera.suw.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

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

    /**
     * Shared with WebPagesTest so that URLs built here match what WebPagesTest.assertLoaded
     * expects.
     */
    private static final String PAGE = WebPagesTest.PAGE;
    private StandInServer server;
    /**
     * The news page started by the game's news event, and its WebView below; both are rebuilt for
     * every test.
     */
    private MobileActivity news;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        // SdkFlow.reset and the singleton reset keep state left by an earlier test out of this
        // one.
        server = TestSupport.server();
        SdkFlow.reset();
        TestSupport.resetSingletons(CmdDashboard.class);
        MainActivity game = SdkFlow.loggedIn(server);
        // The news event is what starts the news page; settle gives the SDK's asynchronous work
        // time before the started intent is read.
        SdkFlow.engine(game).callExternalInterfaceFromGame("gameDoNewsEvent", "");
        TestSupport.settle(50);
        // Built from the exact intent the game started, so the page gets the same extras and URL
        // as in the app.
        news = Robolectric.buildActivity(MobileActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        web = (WebView) news.findViewById(R.id.sdk_webview);
        // Empties the started-activity queue so that run sees only what the commands start, not
        // the news page itself.
        shadowOf(news.getApplication()).clearNextStartedActivities();
        // shouldReload is static; clearing it here makes the later assertion prove that the
        // fanpage command set it.
        MobileActivity.shouldReload = false;
        // Drops the login traffic so that SdkFlow.request and server.find see only what the
        // commands send.
        server.clear();
    }

    /** The page sends the command; what the SDK started from the news page, if anything. */
    private Intent run(String cmd, String param) throws Exception {
        // executeFunctionP is the entry point the page's JavaScript calls; settle(20) lets
        // asynchronous handlers finish. The result is null when the command started nothing, as
        // the malformed gamPhone case checks.
        SdkFlow.page(web).executeFunctionP(cmd, param);
        TestSupport.settle(20);
        return shadowOf(news).getNextStartedActivity();
    }

    /**
     * Unlike run, this reads the for-result queue at once without settling, so it catches
     * activities started directly by the command call.
     */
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
        // The fanpage row is last, so its callback is the request checked next.
        for (String[] c : opened) {
            assertEquals(c[2], run(c[0], c[1]).getDataString());
        }
        // The relative callbackUrl "/ixrevo/fanCb" arrives as a POST to "/plf/ixrevo/fanCb", so
        // the SDK resolves relative callbacks under /plf.
        assertEquals("POST", SdkFlow.request(server, "/plf/ixrevo/fanCb").method);
        assertEquals("join me", run("gamMessS", "{\"body\":\"join me\"}").getStringExtra("sms_body"));
        // gamMailS starts a chooser whose EXTRA_INTENT carries the mail; the body "<b>crash</b>"
        // arrives as "crash", so the HTML is turned into text.
        Intent mail = run("gamMailS", "{\"subject\":\"Bug\",\"body\":\"<b>crash</b>\"}").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Bug crash", mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
        // A parameter that is not JSON starts nothing and shows the generic error toast.
        assertNull(run("gamPhone", "call 0123"));
        assertEquals(news.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        // The copied text is trimmed ("  GIFT-1 " becomes "GIFT-1") and the copied toast follows.
        run("gamCtc", "{\"data\":\"  GIFT-1 \"}");
        assertEquals("GIFT-1", news.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(news.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
        // gamModalOp loads the URL into the same WebView rather than starting an activity.
        run("gamModalOp", "{\"url\":\"" + PAGE + "modal\"}");
        WebPagesTest.assertLoaded(PAGE + "modal", web);
        // value is a JSON string nested inside JSON; it is tracked as the label followed by the
        // parsed map, here {name=email}.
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

    /** The device's media provider: an image's _data names its file (here the cache's N.png). */
    public static class Media extends ContentProvider {
        /**
         * Returns one row whose single value is the path cache/<last segment>.png, so
         * .../images/media/3 names 3.png; the row has one value, so the projection must have
         * exactly one column. The file need not exist, and pickImage relies on that for width 0.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {new File(getContext().getCacheDir(), uri.getLastPathSegment() + ".png").getPath()});
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The remaining operations support nothing, returning null or zero.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** An image's width x height and the colour of its middle. */
    private static String picture(byte[] image, int offset) {
        // Decodes from an offset so that an image embedded in a larger body, such as an upload,
        // can be read. The colour is ARGB hex, so pure red gives ffff0000; bytes that are not an
        // image decode to null.
        Bitmap b = BitmapFactory.decodeByteArray(image, offset, image.length - offset);
        return b.getWidth() + "x" + b.getHeight() + " #" + Integer.toHexString(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
    }

    /** gamImgUp and a gallery image of one colour picked (a PNG file the media provider names, none for width 0); the page's picture, its key. */
    private String[] pickImage(int n, int width, int height, int color) throws Exception {
        // gamImgUp starts the picker for result; the request code is checked as the SDK sets it.
        IntentForResult pick = dialog("gamImgUp", "");
        assertEquals(20002, pick.requestCode);
        // Width 0 writes no file, so the provider's path names nothing readable.
        if (width > 0) {
            Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            image.eraseColor(color);
            // Named after n, so the provider's query for .../media/n returns this file's path.
            try (FileOutputStream out = new FileOutputStream(new File(news.getCacheDir(), n + ".png"))) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // The result's content URI ends in n, so the SDK's lookup goes through Media and reaches
        // the file written above.
        shadowOf(news).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/" + n)));
        TestSupport.settle(20);
        // The picture comes back as getImageData('<base64>', '<key>'); a line break in wrapped
        // Base64 would split the JavaScript string, hence the single-line check.
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("getImageData('") && !js.contains("\n"));
        Thread.sleep(2);
        // Strips the prefix and the final "')" and splits on "', '", so getImageData('QUJD', '7')
        // gives ["QUJD", "7"]: the image, then its key.
        String[] data = js.substring("getImageData('".length(), js.lastIndexOf("')")).split("', '");
        return new String[] {picture(Base64.decode(data[0], Base64.DEFAULT), 0), data[1]};
    }

    @Test
    public void issuePhotosArePickedAndUploadedWithTheIssue() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        // The first gamImgUp only asks for read permission; picks work only after it is granted
        // below.
        dialog("gamImgUp", "");
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(news).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(news.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // the page gets each picked picture (as JPEG), not the blank 100x100 one
        assertEquals("400x300", pickImage(0, 400, 300, Color.RED)[0].split(" ")[0]);
        // The green picture's key is kept so that it can be deleted later.
        String second = pickImage(1, 160, 160, Color.GREEN)[1];
        assertEquals("600x200", pickImage(2, 600, 200, Color.BLUE)[0].split(" ")[0]);
        // With three pictures held, a further gamImgUp shows the validation alert instead of a
        // picker.
        run("gamImgUp", "");
        assertEquals(news.getString(R.string.alert_image_validate), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Deletes the green picture by its key, leaving red and blue.
        run("gamImgDel", "{\"index\":\"" + second + "\"}");
        // Issue id 0 sends nothing: every request counted below carries id=42.
        run("gamIssErr", "{\"id\":\"0\"}");
        run("gamIssErr", "{\"id\":\"42\"}");
        // Waits for the first upload, then settles so that both arrive; there are exactly two, one
        // for each remaining picture.
        SdkFlow.request(server, "rpup.json");
        TestSupport.settle(1000);
        assertEquals(2, server.requests().size());
        Set<String> uploaded = new HashSet<>();
        for (StandInServer.Req r : server.requests()) {
            assertEquals("/plf/ixrevo/rpup.json?id=42", r.path + "?" + r.query);
            assertTrue(r.answer, r.answer.contains("\"image\":true"));
            // The body is read as ISO-8859-1 so that each char maps back to one byte, and decoding
            // starts at the PNG signature, so the uploaded files are PNGs at full size.
            uploaded.add(picture(r.body.getBytes(StandardCharsets.ISO_8859_1), r.body.indexOf("\u0089PNG")));
        }
        assertEquals(new HashSet<>(Arrays.asList("400x300 #ffff0000", "600x200 #ff0000ff")), uploaded);
        // those went with that issue; a photo picked and then dropped (gamErrGet) is not sent
        server.clear();
        // The green picture picked here is dropped by gamErrGet, so the issue sent next has
        // nothing to upload.
        pickImage(3, 160, 160, Color.GREEN);
        run("gamErrGet", "");
        run("gamIssErr", "{\"id\":\"43\"}");
        TestSupport.settle(500);
        assertNull(server.find("rpup"));
        // a provider that names no readable file: the blank picture
        assertEquals("100x100 #ffffffff", pickImage(4, 0, 0, 0)[0]);
    }

    @Test
    public void facebookDialogsPostTheirCallbacks() throws Exception {
        // An invite the user completes (didComplete true) posts its callback.
        IntentForResult invite = dialog("gamIvite", "{\"callbackUrl\":\"" + PAGE + "inviteCb\",\"applinkurl\":\"https://suw.example/app\"}");
        shadowOf(news).receiveResult(invite.intent, Activity.RESULT_OK, new Intent().putExtra("didComplete", true));
        assertEquals("POST", SdkFlow.request(server, "inviteCb").method);

        // The share URL is passed as the "link" extra; a cancel shows the "Cancel" toast, and
        // settle(300) leaves time for a callback that must not be sent.
        IntentForResult share = dialog("gamFbSha", "{\"url\":\"https://suw.example/s\",\"callbackUrl\":\"" + PAGE + "shareCb\"}");
        assertEquals("https://suw.example/s", share.intent.getStringExtra("link"));
        shadowOf(news).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Cancel", ShadowToast.getTextOfLatestToast());
        TestSupport.settle(300);
        assertNull(server.find("shareCb"));

        IntentForResult request = dialog("gamChuu", "{\"callbackUrl\":\"" + PAGE + "chuuCb\"}");
        // The recipients of the request dialog are joined with commas, so f1 and f2 become
        // "f1,f2", and posted with the account id and a sign parameter.
        shadowOf(news).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("request", "req-1")
                .putStringArrayListExtra("to", new ArrayList<>(Arrays.asList("f1", "f2"))));
        StandInServer.Req chuu = SdkFlow.request(server, "chuuCb");
        // Joined into one string so that a single assertion covers all three values.
        assertEquals("acc-10001 f1,f2, true", chuu.params().get("account_id") + " " + chuu.params().get("fbid_friends")
                + " " + chuu.params().containsKey("sign"));
    }
}
