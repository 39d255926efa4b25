/*
 * Tests push handling around FCMMessagingService. deliver starts the service with name/value
 * extras, waits for it to stop itself and returns the last broadcast captured on
 * Constants.INTENT_FILTER. notification polls the NotificationManager for an id, and kept reads
 * the stored set of notification ids. The tests cover notification content, vibration, deep link
 * storage and its pickup by Library.init, and ids that are non-numeric or missing. They also cover
 * token registration to fcm.json, the AppsFlyer token preference, and the GIF overlay that gcm
 * broadcasts add to an activity's content view.
 */
package com.ixrevo.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.standin.StandInServer;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.notification.LibraryFirebaseInstanceIDService;
import com.ixrevo.sdk.utils.Constants;
import com.ixrevo.sdk.utils.NotificationUtils;
import com.ixrevo.sdk.utils.Preference;
import com.melnera.suw.FCMMessagingService;
import com.melnera.suw.MainActivity;
import com.melnera.suw.TestSupport;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S11: pushes delivered to FCMMessagingService, the token refresh, the GIF overlay. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private StandInServer server;
    /**
     * Every intent broadcast on Constants.INTENT_FILTER, in order; deliver returns the latest one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        SdkFlow.reset();
        // These singletons are reset so notification and token state from another test does not
        // carry over.
        TestSupport.resetSingletons(NotificationUtils.class, LibraryFirebaseInstanceIDService.class);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(Constants.INTENT_FILTER));
    }

    /** The push system delivers the extras (name, value, ...); the gcm broadcast it sent. */
    private Intent deliver(String... extras) throws Exception {
        Intent push = new Intent(app, FCMMessagingService.class);
        // Extras come as name/value pairs; for example deliver("id", "7") puts id=7, and an odd
        // count would read past the end of the array.
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class, push).create().startCommand(0, 1).get();
        // Polls up to 250 times with a settle of 20 each until the service stops itself, then
        // drains the main looper so the broadcast it sent is delivered.
        for (int i = 0; i < 250 && !shadowOf(service).isStoppedBySelf(); i++) {
            TestSupport.settle(20);
        }
        shadowOf(getMainLooper()).idle();
        // With no broadcast captured, get(-1) throws IndexOutOfBoundsException instead of
        // returning null.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Notification notification(int id) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 100 tries with a settle of 20 each; returns null if nothing was posted under id,
        // which pushVariants uses to show that nothing was displayed.
        for (int i = 0; i < 100 && shadowOf(nm).getNotification(id) == null; i++) {
            TestSupport.settle(20);
        }
        return shadowOf(nm).getNotification(id);
    }

    private boolean kept(String id) {
        // An empty default, so a missing set counts as not kept.
        return Preference.getStringSet(app, Constants.SHARED_PREF_NOTIFICATIONS, new HashSet<String>()).contains(id);
    }

    @Test
    public void pushWithLinkNotifiesAndTapOpensMainClassWithDeepLink() throws Exception {
        SdkFlow.start(server);
        String link = "https://sdk-server.example/plf/ixrevo/news";
        Intent gcm = deliver("id", "42", "title", "Double XP", "message", "Tonight only", "link", link);
        assertEquals("gcm 42 Tonight only", gcm.getStringExtra("category") + " " + gcm.getStringExtra("id") + " " + gcm.getStringExtra("mesage"));
        assertTrue(GameConfigManager.getInstance().isHasUnreadNotifications());
        assertTrue(kept("42"));
        assertEquals(link, Preference.getString(app, Constants.DEEPLINK));
        Notification n = notification(42);
        assertEquals("Double XP: Tonight only", n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(30, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // the tap starts the main class with the link, which Library.init reads
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // init receives an activity built from the tap intent, so it reads the link the way a
        // launch from the notification would.
        Library.getInstance().init(Robolectric.buildActivity(Activity.class, tap).get());
        Field data = Library.class.getDeclaredField("deeplinkData");
        data.setAccessible(true);
        // The link is kept as a JSON array holding one action object, and its slashes are escaped
        // as \/, hence the replace.
        assertEquals("[{\"action\":\"" + link.replace("/", "\\/") + "\"}]", data.get(Library.getInstance()));
        // Once init has read the deep link, it is no longer in the preferences.
        assertNull(Preference.getString(app, Constants.DEEPLINK));
    }

    @Test
    public void pushVariants() throws Exception {
        // No activity is started in this test, so the application context is set directly.
        Library.applicationContext = app;
        // empty title and message: broadcast, unread flag and id kept, nothing shown
        deliver("id", "7", "title", "", "message", "");
        assertTrue(GameConfigManager.getInstance().isHasUnreadNotifications() && kept("7"));
        assertNull(notification(7));
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // a non-numeric id is not kept; its notification goes under its hash
        assertEquals("promo", deliver("id", "promo", "title", "Sale", "message", "50%").getStringExtra("id"));
        assertFalse(kept("promo"));
        // A non-numeric id is posted under its String.hashCode, so the lookup uses that same
        // value.
        assertNotNull(notification("promo".hashCode()));

        // no id, an image url: id 1001, the url as deep link, the picture fetched
        String img = "http://127.0.0.1/img/push.png";
        // With no id extra the id becomes 1001, and the url extra is stored as the deep link.
        assertEquals("1001", deliver("message", "Look", "url", img).getStringExtra("id"));
        assertEquals(img, Preference.getString(app, Constants.DEEPLINK));
        Notification n = notification(1001);
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        // The server recorded the image request, showing the picture was fetched for the
        // BigPictureStyle notification.
        assertNotNull(server.find("/img/push.png"));
    }

    @Test
    public void tokenRefreshRegistersTokenAndReachesAppsFlyer() throws Exception {
        Library.applicationContext = app;
        Robolectric.buildService(LibraryFirebaseInstanceIDService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        StandInServer.Req fcm = SdkFlow.request(server, "fcm.json");
        // The regid sent to fcm.json equals the token FirebaseInstanceId returns.
        assertEquals("/plf/ixrevo/fcm.json " + token, fcm.path + " " + fcm.params().get("regid"));
        assertEquals(token, app.getSharedPreferences("appsflyer-data", 0).getString("afUninstallToken", null));

        // an empty token is not registered, but still handed to AppsFlyer
        server.clear();
        LibraryFirebaseInstanceIDService.getInstance().sendRegistrationToServer("");
        TestSupport.settle(300);
        assertNull(server.find("fcm.json"));
        assertEquals("", app.getSharedPreferences("appsflyer-data", 0).getString("afUninstallToken", null));
    }

    /** Sends the gcm broadcast; the GIF overlay's animation shown over the activity within 5 s, or null. */
    private AnimationDrawable gcm(Activity activity, Intent extras) throws Exception {
        // The intent goes out on the SDK's filter with category gcm, as a delivered push's
        // broadcast would.
        LocalBroadcastManager.getInstance(app).sendBroadcast(extras.setAction(Constants.INTENT_FILTER).putExtra("category", "gcm"));
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Checks up to 250 times, 20 apart, for an ImageView child of content holding an
        // AnimationDrawable, and returns the first one found.
        for (int t = 0; t < 250; t++) {
            TestSupport.settle(20);
            for (int i = 0; i < content.getChildCount(); i++) {
                View v = content.getChildAt(i);
                if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof AnimationDrawable) {
                    return (AnimationDrawable) ((ImageView) v).getDrawable();
                }
            }
        }
        return null;
    }

    @Test
    public void gcmBroadcastWithGifPlaysOverlay() throws Exception {
        Activity main = SdkFlow.start(server);
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        // Child count before the overlay; once the overlay ends, content must be back to this
        // count.
        int views = content.getChildCount();
        String gif = "{\"frames\":[\"http://127.0.0.1/img/f1.png\",\"http://127.0.0.1/img/f2.png\"],\"duration\":40}";
        assertEquals(2, gcm(main, new Intent().putExtra("gif_data", gif)).getNumberOfFrames());
        assertNotNull(server.find("/img/f2.png"));
        // gone after its frames (2 x 40 ms); play_gif replays the kept frames
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(views, content.getChildCount());
        // play_gif comes with no gif_data yet still gives two frames, showing that the earlier
        // frames were kept.
        assertEquals(2, gcm(main, new Intent().putExtra("play_gif", true)).getNumberOfFrames());
    }
}
