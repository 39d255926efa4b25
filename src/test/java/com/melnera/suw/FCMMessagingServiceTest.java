package com.melnera.suw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixrevo.sdk.utils.NotificationUtils;
import com.ixrevo.sdk.utils.Preference;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A9: a push delivered to the app's service shows the SDK's notification with the launcher icon; a tap opens the game. */
@RunWith(RobolectricTestRunner.class)
public class FCMMessagingServiceTest {

    private Context context;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.resetSingletons(NotificationUtils.class);
        context = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // the SDK saved the game screen at its start (Library.beforeInit)
        Preference.save(context, "shared_pref_main_activity", MainActivity.class.getName());
    }

    @Test
    public void pushShowsNotificationAndItsTapOpensTheGame() throws Exception {
        // the app ran once: SplashActivity's version check was saved
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(splash).peekNextStartedActivity() != null;
            }
        }, 10000);
        Intent push = new Intent().putExtra("title", "Event").putExtra("message", "Starts now").putExtra("id", "42")
                .putExtra("link", "https://sdk-server.example/plf/ixrevo/news");
        Robolectric.buildService(FCMMessagingService.class, push).create().startCommand(0, 1);
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(manager).getNotification(42) != null;
            }
        }, 5000);
        Notification n = shadowOf(manager).getNotification(42);
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        // the tap: the game screen on the saved game URL, the link on its intent for the SDK
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        TestSupport.glEs2();
        MainActivity game = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://sdk-server.example/plf/ixrevo/news", game.getIntent().getStringExtra("link"));
        assertTrue(TestSupport.logs("EgretNativeAndroid").contains("initialize: http://127.0.0.1/game/index.html preloadPath: " + game.getFilesDir() + "/games/"));
    }
}
