/*
 * Starts the SDK with a game config whose validationConfig sets shouldShowLogo, then follows the
 * overlay-permission flow. An alert asks, its positive button starts the system overlay settings
 * for result, and the permission in force when that result returns decides whether a float button
 * is created. The button is read by reflection from Library's static notiFloatButton, which setUp
 * nulls so that each test starts with none. The first test also checks that the button hides on
 * pause and shows again on resume; the second checks that a refusal leaves no button.
 */
package com.ixrevo.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import com.example.standin.StandInServer;
import com.ixrevo.sdk.gui.MobileNotiOverlayView;
import com.melnera.suw.MainActivity;
import com.melnera.suw.TestSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** S10: a game config whose validation asks for the logo: overlay permission, float button, hidden on pause. */
@RunWith(RobolectricTestRunner.class)
public class FloatButtonTest {

    private StandInServer server;
    private Field floatButton;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        SdkFlow.reset();
        // Handle on Library's static field, so the get and set calls take null as the instance.
        floatButton = Library.class.getDeclaredField("notiFloatButton");
        floatButton.setAccessible(true);
        floatButton.set(null, null);
    }

    /** The config asks for the logo; the SDK asks for the overlay permission; the user says yes: the settings page. */
    private IntentForResult askedForOverlay(MainActivity game) throws Exception {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.attention) + ": " + game.getString(R.string.overlay_messeage),
                shadowOf(ask).getTitle() + ": " + shadowOf(ask).getMessage());
        // The click's work is posted, so the main looper is idled before the settings activity is
        // looked for.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        IntentForResult settings = shadowOf(game).getNextStartedActivityForResult();
        // The package URI opens the settings for this app; the request code is checked as the SDK
        // sets it.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " package:com.melnera.suw 123",
                settings.intent.getAction() + " " + settings.intent.getDataString() + " " + settings.requestCode);
        return settings;
    }

    private MainActivity startWithLogo() throws Exception {
        // Changed in the server's settings before the start, so the config the SDK fetches carries
        // the flag.
        server.settings().getAsJsonObject("game").getAsJsonObject("validationConfig").addProperty("shouldShowLogo", true);
        return SdkFlow.start(server);
    }

    @Test
    public void logoAskedForShowsTheFloatButtonHiddenOnPause() throws Exception {
        MainActivity game = startWithLogo();
        IntentForResult settings = askedForOverlay(game);
        // the user allows drawing over other apps, then comes back
        shadowOf(game.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                Process.myUid(), game.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(game).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        MobileNotiOverlayView button = (MobileNotiOverlayView) floatButton.get(null);
        assertTrue(button.isShowing());
        // The label carries text from the served settings, and the logo image is fetched with a
        // GET.
        assertEquals("Stand-in server", ((TextView) button.findViewById(R.id.sdk_noti_text)).getText().toString());
        assertEquals("GET", SdkFlow.request(server, "/img/logo.png").method);

        NoticesTest.pause(game);
        assertFalse(button.isShowing());
        // Activity.performResume is called by reflection to resume the game directly; the button
        // must show again.
        Method resume = Activity.class.getDeclaredMethod("performResume", boolean.class, String.class);
        resume.setAccessible(true);
        resume.invoke(game, false, "test");
        assertTrue(button.isShowing());
        button.hide(); // no overlay window left for the next test
    }

    @Test
    public void noButtonWhenTheUserRefuses() throws Exception {
        MainActivity game = startWithLogo();
        shadowOf(game).receiveResult(askedForOverlay(game).intent, Activity.RESULT_CANCELED, null);
        assertNull(floatButton.get(null));
        // After a refusal the alert is not shown a second time.
        assertFalse("asked once only", ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
