/*
 * Checks that the SDK's web pages open and load with the app key header, plus the end-toke header
 * exactly when logged in. gameDoNewsEvent starts a dashboard MobileActivity, which the test builds
 * from the started intent. Before login, noticeUrl, topRankUrl and customUrl only show a toast.
 * After login they show the dialog fragment tagged "tag_fragment": notice and rank reuse one
 * MobileHaveBackButtonFragment, and custom shows a DialogSocialFragment. The helpers web, shown
 * and assertLoaded are shared by both tests.
 */
package com.ixrevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.webkit.WebView;

import com.example.standin.StandInServer;
import com.ixrevo.sdk.gui.DialogSocialFragment;
import com.ixrevo.sdk.gui.MobileActivity;
import com.ixrevo.sdk.gui.MobileHaveBackButtonFragment;
import com.ixrevo.sdk.utils.Constants;
import com.melnera.suw.MainActivity;
import com.melnera.suw.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** S7: the news page (gameDoNewsEvent), noticeUrl, topRankUrl and customUrl, loaded with the library headers. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    static final String PAGE = "https://sdk-server.example/plf/ixrevo/";
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        SdkFlow.reset();
    }

    /**
     * The dialog must already be showing, since the WebView is looked up in its view tree.
     */
    static WebView web(DialogFragment f) {
        return (WebView) f.getDialog().findViewById(R.id.sdk_webview);
    }

    /**
     * Settling first lets a pending fragment transaction commit; the result is null when no page
     * is shown.
     */
    static DialogFragment shown(Activity a) throws Exception {
        TestSupport.settle(50);
        return (DialogFragment) a.getFragmentManager().findFragmentByTag("tag_fragment");
    }

    /** The page loaded and the app key and session token in its headers. */
    static void assertLoaded(String url, WebView web) {
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("suw-app-key", shadowOf(web).getLastAdditionalHttpHeaders().get("X-Request"));
        // Comparing two booleans requires end-toke to be present when logged in and absent
        // otherwise.
        assertEquals(Library.getInstance().isLoggedIn(), shadowOf(web).getLastAdditionalHttpHeaders().containsKey("end-toke"));
    }

    @Test
    public void gameOpensTheNewsPage() throws Exception {
        MainActivity game = SdkFlow.loggedIn(server);
        SdkFlow.engine(game).callExternalInterfaceFromGame("gameDoNewsEvent", "");
        TestSupport.settle(50);
        // Robolectric only records the started intent, so the test builds the MobileActivity from
        // it.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra(MobileActivity.KEY_IS_DASHBOARD_FORM, false));
        MobileActivity news = Robolectric.buildActivity(MobileActivity.class, intent).setup().get();
        assertLoaded(Constants.URL_DASHBOARD, (WebView) news.findViewById(R.id.sdk_webview));
    }

    @Test
    public void noticeRankAndCustomPagesAfterTheLoginCheck() throws Exception {
        // start stops before login, so each of the three calls below should be refused.
        MainActivity game = SdkFlow.start(server);
        Library.getInstance().noticeUrl(PAGE + "notice");
        assertEquals("You must login first", ShadowToast.getTextOfLatestToast());
        Library.getInstance().topRankUrl(PAGE + "rank");
        Library.getInstance().customUrl(PAGE + "custom");
        // All three calls showed a toast, and none of them showed a page.
        assertEquals(3, ShadowToast.shownToastCount());
        assertNull(shown(game));
        // Login goes straight through gamLogScss with a minimal user and token, without the
        // play-now step.
        SdkFlow.page(SdkFlow.openLoginForm(game)).executeFunctionP("gamLogScss", "{\"User\":\"{}\",\"maccess_token\":\"tok-1\"}");
        SdkFlow.awaitGame(game, "loginCallback");

        Library.getInstance().noticeUrl(PAGE + "notice");
        MobileHaveBackButtonFragment page = (MobileHaveBackButtonFragment) shown(game);
        assertLoaded(PAGE + "notice", web(page));
        Library.getInstance().topRankUrl(PAGE + "rank");
        // Rank reuses the fragment already shown and loads its URL into the same WebView.
        assertEquals(page, shown(game));
        assertLoaded(PAGE + "rank", web(page));
        // The back button dismisses the fragment, so no page is shown afterwards.
        page.getDialog().findViewById(R.id.sdk_btn_back).performClick();
        assertNull(shown(game));
        // An empty URL after login shows nothing.
        Library.getInstance().topRankUrl("");
        assertNull(shown(game));

        Library.getInstance().customUrl(PAGE + "custom");
        DialogSocialFragment custom = (DialogSocialFragment) shown(game);
        assertLoaded(PAGE + "custom", web(custom));
        // S8 gamClosW: the page closes its dialog
        SdkFlow.page(web(custom)).executeFunctionP("gamClosW", "");
        // After gamClosW nothing remains under the tag.
        assertNull(shown(game));
    }
}
