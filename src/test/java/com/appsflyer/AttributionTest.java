/*
 * Checks, under Robolectric, that opening an activity with a view intent and then calling
 * trackOpenFormLogin stores the link's attribution as JSON under deeplinkAttribution in the
 * appsflyer-data preferences and passes it to the registered conversion listener. A link that
 * cannot be read goes to onAttributionFailure instead. setUp resets both singletons and clears
 * Library.activity, so each test starts without state left by an earlier one. The listener writes
 * into the opened map and the failure field, and the tests assert on those.
 */
package com.appsflyer;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixrevo.sdk.Library;
import com.ixrevo.sdk.utils.LibraryAppsFlyerUtil;
import com.melnera.suw.TestSupport;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** F1: a deep link's attribution stored as deeplinkAttribution by AppsFlyerLib$1, the listener told. */
@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Collects every map given to onAppOpenAttribution; failure keeps the last error text.
     */
    private final Map<String, String> opened = new HashMap<>();
    private String failure;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons(AppsFlyerLib.class, LibraryAppsFlyerUtil.class);
        Library.activity = null;
        AppsFlyerLib.ˏॱ = new AppsFlyerConversionListener() {
            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                opened.putAll(attributionData);
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                failure = errorMessage;
            }
        };
    }

    /**
     * Returns null when nothing was written, so a test can tell an empty stored object from no
     * write at all.
     */
    private String stored() {
        return app.getSharedPreferences("appsflyer-data", 0).getString("deeplinkAttribution", null);
    }

    /**
     * Builds and starts a plain Activity whose intent carries the link as ACTION_VIEW data; that
     * activity is what trackOpenFormLogin receives.
     */
    private Activity openedWith(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(Activity.class, intent).setup().get();
    }

    @Test
    public void deepLinkOpeningTheGameIsAttributedOnTheFirstEvent() throws Exception {
        Activity main = openedWith("suw://open?media_source=push&campaign=spring");
        LibraryAppsFlyerUtil.getInstance().trackOpenFormLogin(main);
        // Gives posted work 100 ms to run before the stored value is read.
        TestSupport.settle(100);
        JSONObject attribution = new JSONObject(stored());
        assertEquals("spring", attribution.getString("campaign"));
        // The stored object holds each query parameter, such as campaign, and the whole link under
        // link.
        assertEquals("suw://open?media_source=push&campaign=spring", attribution.getString("link"));
        assertEquals("push", opened.get("media_source"));
    }

    @Test
    public void unreadableLinkReportsFailure() throws Exception {
        LibraryAppsFlyerUtil.getInstance().trackOpenFormLogin(openedWith("mailto:player@example.com"));
        TestSupport.settle(100);
        assertTrue(failure.contains("mailto:player@example.com"));
        // The failed link still leaves an empty JSON object stored, unlike the listener-less case
        // below, where nothing is stored.
        assertEquals("{}", stored());
        assertTrue(opened.isEmpty());

        // without a listener a failure stores nothing
        app.getSharedPreferences("appsflyer-data", 0).edit().clear().commit();
        // With the listener field cleared, AppsFlyerLib$1 is built and called directly to check
        // that its failure path then writes nothing.
        AppsFlyerLib.ˏॱ = null;
        new AppsFlyerLib$1(AppsFlyerLib.getInstance(), new HashMap<String, String>(),
                new WeakReference<Context>(app)).ॱ("offline");
        assertNull(stored());
    }
}
