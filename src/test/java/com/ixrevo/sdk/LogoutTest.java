/*
 * Checks what the game's gameDoLogout call does through the SDK. After a login, logout sends
 * ft_login_success_after_auth in a client.json request and clears the logged-in flag, stored
 * access token, user info and cookie set. It also records ft_logout and lets the login form open
 * again. Before any login, the game still gets logoutCallback, but nothing is tracked or sent.
 * Before each test, setUp takes the server from TestSupport and calls SdkFlow.reset.
 */
package com.ixrevo.sdk;

import static org.junit.Assert.*;

import com.example.standin.StandInServer;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.gui.MobileActivity;
import com.ixrevo.sdk.utils.Constants;
import com.ixrevo.sdk.utils.Preference;
import com.melnera.suw.MainActivity;
import com.melnera.suw.TestSupport;

import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** S4: the game's gameDoLogout ends the SDK session (LogoutTask, tracking, event) and hears logoutCallback. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        SdkFlow.reset();
    }

    @Test
    public void gameLogoutEndsTheSession() throws Exception {
        MainActivity activity = SdkFlow.loggedIn(server);
        // A cookie is stored first, so the later isEmpty check on the cookie set shows logout
        // removed it, not that it was never there.
        Preference.save(activity, Constants.SHARED_PREF_COOKIES, Set.of("sid=1"));
        // Drops requests recorded during login, so the search below sees only traffic sent after
        // the logout call.
        server.clear();
        SdkFlow.engine(activity).callExternalInterfaceFromGame("gameDoLogout", "");
        SdkFlow.awaitGame(activity, "logoutCallback");
        // Polls the recorded requests until a client.json call's data parameter contains the
        // quoted event name as a substring.
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (StandInServer.Req r : server.requests()) {
                    if (r.path.endsWith("client.json") && r.params().get("data").contains("\"ft_login_success_after_auth\"")) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000));
        // The test waits for isLoggedIn to turn false instead of asserting at once after the
        // callback.
        assertTrue(TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Library.getInstance().isLoggedIn();
            }
        }, 10000));
        assertNull(Preference.getString(activity, GameConfigManager.SHARED_PREF_MACCESS_TOKEN));
        assertNull(GameConfigManager.getInstance().getUserInfo());
        // The default is an empty set, so a removed key and an emptied set both pass.
        assertTrue(Preference.getStringSet(activity, Constants.SHARED_PREF_COOKIES, Set.<String>of()).isEmpty());
        assertTrue(SdkFlow.tracked("ft_logout"));

        // logged out, the game's login opens the login form again
        MobileActivity form = SdkFlow.openLoginForm(activity);
        assertTrue(form.getIntent().getBooleanExtra(MobileActivity.KEY_IS_LOGIN_FORM, false));
    }

    @Test
    public void logoutBeforeLoginIsIgnoredBySdk() throws Exception {
        MainActivity activity = SdkFlow.start(server);
        server.clear();
        SdkFlow.engine(activity).callExternalInterfaceFromGame("gameDoLogout", "");
        SdkFlow.awaitGame(activity, "logoutCallback");
        // There is nothing positive to wait for here, so a fixed settle runs before checking that
        // no tracking and no client.json request happened.
        TestSupport.settle(500);
        assertFalse(SdkFlow.tracked("ft_logout"));
        assertNull(server.find("client.json"));
    }
}
