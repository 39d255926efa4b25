/*
 * Tests the ad library's helpers under Robolectric, using PopupAdTest's setUp for its test server,
 * API key and activity. The first test checks the headers and sign that NetUtils adds to GET, POST
 * and PUT requests. The second checks GIF detection, image loading and scaling, blur, dp
 * conversion, and the package and permission helpers. The third checks that the click detectors
 * count short taps and ignore long presses and drags.
 */
package com.ixrevo.adss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.example.standin.StandInServer;
import com.ixrevo.adss.utils.*;
import com.ixrevo.adss.views.MobileImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashMap;

/** D4 (the hex answer's decryption: PopupAdTest's encrypted load): NetUtils with NetService's headers and sign; GifUtils; PackageUtils; detectors. */
@RunWith(RobolectricTestRunner.class)
public class AdUtilitiesTest {

    final PopupAdTest ads = new PopupAdTest();

    /**
     * Waits until a request to the path arrives, then 100 ms more, and returns the request as the
     * server recorded it.
     */
    StandInServer.Req request(String path) throws Exception {
        PopupAdTest.waitFor(ads.server, path);
        com.melnera.suw.TestSupport.settle(100);
        return ads.server.find(path);
    }

    @Test
    public void netUtilsSendTheHeadersAndSign() throws Exception {
        ads.setUp();
        Activity c = ads.activity;
        // A connected Wi-Fi network with its type name set to WIFI; it appears lowercased in the
        // ene-connec header asserted below.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(c.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        AdsManager.setUserId("user-7");
        new PopupAd(c); // keeps the screen resolution

        NetUtils.getAsync(c, "", null, true); // no URL: nothing is sent
        NetUtils.getAsync(c, "https://ads.example/api/EndgPop", null, true);
        StandInServer.Req get = request("EndgPop");
        // A total of one request shows that the empty-URL call sent nothing.
        assertEquals(1, ads.server.requests().size());
        String sent = "";
        // Joins the header values in this fixed order with spaces and appends the sign param, so
        // one assertion covers all of them. ene-pack is null on this GET, whose last argument is
        // true, while the POST below, with false, carries ene-pack and no sign.
        for (String name : new String[] {"x-request", "ene-userd", "ene-soso", "ene-connec", "ene-lage", "ene-rslt", "ene-vers", "ene-pack"}) {
            sent += get.headers.get(name) + " ";
        }
        String sign = EncryptionUtils.getSignString(c);
        assertEquals("standin-ads-key user-7 android-15 wifi en 320x470 2.6.0 null " + sign, sent + get.params().get("sign"));
        AdsManager.setApiKey("key-2");
        // The sign depends on the API key, so setting a new key changes it.
        assertFalse(sign.equals(EncryptionUtils.getSignString(c)));

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ids", "4");
        NetUtils.postAsync(c, "https://ads.example/api/EndgShow", params, null, false);
        StandInServer.Req post = request("EndgShow");
        // With false, the query is only the params, with no sign, and ene-pack holds the app's
        // package.
        assertEquals("ids=4 com.melnera.suw", post.query + " " + post.headers.get("ene-pack"));
        NetUtils.putAsync(c, "https://ads.example/api/EndgWall", params, null, true);
        StandInServer.Req put = request("EndgWall");
        // PUT with true appends the sign after the params; the expected sign is computed again
        // because the key is now key-2.
        assertEquals("PUT ids=4&sign=" + EncryptionUtils.getSignString(c), put.method + " " + put.query);
    }

    @Test
    public void gifAndPackageUtils() throws Exception {
        ads.setUp();
        Activity c = ads.activity;
        byte[] gif = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, png);
        assertTrue(GifUtils.isGif(gif));
        // PNG bytes, null and a two-byte prefix are all rejected.
        assertFalse(GifUtils.isGif(png.toByteArray()) || GifUtils.isGif(null) || GifUtils.isGif("GI".getBytes()));
        MobileImageView view = new MobileImageView(c, null);
        float[] size = GifUtils.loadBytesToGifImage(c, png.toByteArray(), view, true);
        // The 320x180 PNG comes back scaled to width 260 with its ratio kept: 180 * 260 / 320 =
        // 146.25, and the drawable's intrinsic width is 260.
        assertEquals("260.0x146.25 260", size[0] + "x" + size[1] + " " + view.getDrawable().getIntrinsicWidth());
        Object still = view.getDrawable();
        GifUtils.loadBytesToGifImage(c, gif, view, false);
        // Loading the GIF bytes, even with false, replaces the drawable set from the PNG.
        assertTrue(view.getDrawable() != null && view.getDrawable() != still);
        Bitmap blurred = GifUtils.blur(c, Bitmap.createBitmap(320, 180, Bitmap.Config.RGB_565), 320, 180);
        // An RGB_565 input comes back as ARGB_8888 at the same size.
        assertEquals("320x180 ARGB_8888", blurred.getWidth() + "x" + blurred.getHeight() + " " + blurred.getConfig());
        // a second image of other dimensions gets its own result; the first keeps its own
        Bitmap second = GifUtils.blur(c, Bitmap.createBitmap(90, 60, Bitmap.Config.RGB_565), 90, 60);
        assertEquals("90x60 320x180", second.getWidth() + "x" + second.getHeight() + " " + blurred.getWidth() + "x" + blurred.getHeight());
        // dp follow the logical density, not the screen's physical dpi
        c.getResources().getDisplayMetrics().xdpi = 401f;
        assertEquals(Math.round(20 * c.getResources().getDisplayMetrics().density), Utils.dpToPx(c, 20));

        assertTrue(PackageUtils.isPackageInstalled(c, "com.melnera.suw"));
        // The app's own package is installed and not reported as a system app; a package unknown
        // to the package manager is not installed.
        assertFalse(PackageUtils.isPackageInstalled(c, "com.example.game") || PackageUtils.isSystemApp(c, "com.melnera.suw"));
        // CAMERA counts as granted only after the shadow application grants it.
        assertFalse(PackageUtils.checkGrantedPermissions(c, "android.permission.CAMERA"));
        shadowOf(c.getApplication()).grantPermissions("android.permission.CAMERA");
        assertTrue(PackageUtils.checkGrantedPermissions(c, "android.permission.CAMERA"));
    }

    /**
     * Dispatches one MotionEvent for each (action, x) pair, all at y 5 with down time 0. Event
     * times are i * 5 with i stepping by 2, so 0, 10, 20 ms and so on.
     */
    static void touch(View v, int... actionsAndX) {
        for (int i = 0; i < actionsAndX.length; i += 2) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, i * 5, actionsAndX[i], actionsAndX[i + 1], 5, 0));
        }
    }

    @Test
    public void clickDetectors() throws Exception {
        ads.setUp();
        Activity c = ads.activity;
        final StringBuilder got = new StringBuilder();
        final View a = new View(c);
        new FrameLayout(c).addView(a); // a long press asks the parent for a menu
        final View b = new View(c);
        ClickEventDetector.setOnTouchEvent(new ClickEventDetector.ClickListener() {
            public void onClick(View v) { got.append(v == a ? "a" : "?"); }
        }, a);
        ClickOutsideDetector.setOnTouchEvent(new ClickOutsideDetector.ClickListener() {
            public void onClick(View v) { got.append(v == b ? "b" : "?"); }
        }, b);
        int down = MotionEvent.ACTION_DOWN, up = MotionEvent.ACTION_UP;
        // a tap is timed by the wall clock (under 150 ms); the first one also loads classes, so it is not counted
        touch(a, down, 5, up, 5);
        // Drops whatever the warm-up tap recorded.
        got.setLength(0);
        touch(a, down, 5, up, 5);
        touch(b, down, 5, up, 5);
        // Down, then a long click, then up on a: the hold must not be reported as a click.
        touch(a, down, 5);
        a.performLongClick(); // a hold is no click
        touch(a, up, 5);
        touch(b, down, 5, MotionEvent.ACTION_MOVE, 40, up, 40); // a drag is no click
        // Only the clean tap on a and the one on b count; the hold and the 35 px drag add nothing.
        assertEquals("ab", got.toString());
    }
}
