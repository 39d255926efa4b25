package com.ixrevo.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.standin.StandInServer;
import com.ixrevo.sdk.gui.MobileTimerTask;
import com.melnera.suw.MainActivity;
import com.melnera.suw.TestSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** S9: after login, every ten minutes the server's notices scroll across the top of the game. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    private StandInServer server;
    private MainActivity game;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        SdkFlow.reset();
        TestSupport.resetSingletons(LocalBroadcastManager.class);
        Field f = Library.class.getDeclaredField("viewNotice");
        f.setAccessible(true);
        f.set(null, null);
        game = SdkFlow.loggedIn(server);
        closeLoginForm();
    }

    /** The login form has finished: Android pauses it, resumes the game under it, then stops and destroys it. */
    private void closeLoginForm() {
        assertTrue(SdkFlow.loginForm.get().isFinishing());
        SdkFlow.loginForm.pause();
        new Instrumentation().callActivityOnResume(game);
        SdkFlow.loginForm.stop().destroy();
    }

    /** The activity goes to the background (as the game does when another app comes over it). */
    static void pause(Activity a) throws Exception {
        Method pause = Activity.class.getDeclaredMethod("performPause");
        pause.setAccessible(true);
        pause.invoke(a);
    }

    /** The timer's task (the login schedules it every ten minutes). */
    static MobileTimerTask timerTask() throws Exception {
        Field f = Library.class.getDeclaredField("scrollTextTimerTask");
        f.setAccessible(true);
        return (MobileTimerTask) f.get(Library.getInstance());
    }

    /**
     * Runs the main looper a task at a time (the clock moving on to each: frames, delays) until a
     * notice other than the given one scrolls; the network's answers are waited for.
     */
    private TextView nextNotice(TextView other) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            ViewGroup layout = (ViewGroup) game.findViewById(R.id.layoutNotiIngame);
            for (int c = 0; layout != null && c < layout.getChildCount(); c++) {
                View v = layout.getChildAt(c);
                if (v.getVisibility() == View.VISIBLE && v != other) {
                    return (TextView) v;
                }
            }
            if (shadowOf(getMainLooper()).getNextScheduledTaskTime().isZero()) {
                Thread.sleep(10);
            } else {
                shadowOf(getMainLooper()).runOneTask();
            }
        }
        return null;
    }

    @Test
    public void noticesFromTheServerScrollAndOpenTheirLinks() throws Exception {
        TestSupport.settle(300);
        assertNull("no fetch before the first period", server.find("push_ms"));
        timerTask().run();
        TextView first = nextNotice(null);
        assertEquals("Maintenance tonight at 02:00", first.getText().toString());
        assertEquals("GET", server.find("push_ms.json").method);

        // type 1: a question, then the browser
        first.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.open_with_browser), shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + WebPagesTest.PAGE + "news", browser.getAction() + " " + browser.getDataString());

        // once it has scrolled the next one follows; type 2 opens its page in a dialog; then the bar leaves
        TextView second = nextNotice(first);
        assertEquals("New event started", second.getText().toString());
        second.performClick();
        shadowOf(getMainLooper()).idle();
        DialogFragment page = (DialogFragment) game.getFragmentManager().findFragmentByTag("Show Dialog Ingame");
        WebPagesTest.assertLoaded(WebPagesTest.PAGE + "giftScl", (WebView) page.getDialog().findViewById(R.id.sdk_webview));
        shadowOf(getMainLooper()).idle();
        assertNull(game.findViewById(R.id.layoutNotiIngame));
    }

    @Test
    public void noNoticesLoggedOutAndAfterAPauseTheNextLoginRestartsTheTimer() throws Exception {
        SdkFlow.engine(game).callExternalInterfaceFromGame("gameDoLogout", "");
        TestSupport.settle(300);
        server.clear();
        timerTask().run();
        TestSupport.settle(1000);
        assertNull(server.find("push_ms"));

        pause(game);
        assertFalse("the paused game's timer is stopped", timerTask() != null && timerTask().cancel());
        new Instrumentation().callActivityOnResume(game);
        assertNull("logged out, a resume schedules nothing", timerTask());
        SdkFlow.page(SdkFlow.openLoginForm(game)).executeFunctionP("gamLogScss",
                "{\"User\":\"{}\",\"maccess_token\":\"tok-2\",\"token_expire\":\"100\"}");
        // back at once: the game resumes before the user-info answer comes
        SdkFlow.loginForm.get().onBackPressed();
        closeLoginForm();
        SdkFlow.request(server, "auaf.json");
        TestSupport.settle(1500);
        assertTrue("scheduled again", timerTask().cancel());
        Field timer = Library.class.getDeclaredField("scrollTextTimer");
        timer.setAccessible(true);
        assertEquals("the live timer holds the task", 1, ((Timer) timer.get(Library.getInstance())).purge());
    }
}
