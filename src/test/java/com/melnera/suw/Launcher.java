/*
 * Runs the app end to end in one Robolectric test against the StandInServer from TestSupport. It
 * registers a BillingStandIn for the billing bind intent and starts the launcher activity. It then
 * follows whichever activity that one starts, and if it is MainActivity, answers the IP check
 * page, waits for the game config and fires gameDoLogin so the form after it starts too. Each
 * started screen and the IP check page are drawn to numbered PNGs under target/launcher, and the
 * server's recorded requests are printed at the end.
 */
package com.melnera.suw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.android.vending.billing.BillingStandIn;
import com.example.standin.StandInServer;
import com.ixrevo.sdk.SdkFlow;
import com.ixrevo.sdk.component.GameConfigManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (mvn -q test -Dtest=Launcher): the app on the stand-in server as a device runs it,
 * from the launcher activity to the game screen and the SDK's login form. Prints the activities
 * and the server's requests; writes a PNG of each screen under target/launcher/.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Running count of screenshots; each file name starts with it, so the files sort in capture
     * order.
     */
    private int shots;

    @Test
    public void run() throws Exception {
        StandInServer server = TestSupport.server();
        // the device: OpenGL ES 2.0, and the Play Store's billing service (unpaid)
        TestSupport.glEs2();
        // bindService calls with this action and package are routed by the application shadow to
        // the BillingStandIn instance given below.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingStandIn.class.getName()), new BillingStandIn(app));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch);
        Intent next = follow();
        // If follow times out it returns null, so the chain stops here and only the request log is
        // printed.
        Activity game = next == null ? null : start(next);
        if (game instanceof MainActivity) {
            // the IP check page's script answers (a WebView under Robolectric runs none)
            WebView check = SdkFlow.ipCheckPage((MainActivity) game);
            shot("ip-check", check.getRootView());
            // The WebView runs no script under Robolectric, so the test calls the page's gamBlocIp
            // function itself; the wait below then expects the game config to be loaded.
            SdkFlow.page(check).executeFunctionP("gamBlocIp", "127.0.0.1");
            TestSupport.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return GameConfigManager.getInstance().getGameConfig() != null;
                }
            }, 20000);
            // the game script: egret.ExternalInterface.call("gameDoLogin", "")
            System.out.println("game calls gameDoLogin");
            // Sends gameDoLogin through the engine's external-interface path, the same entry the
            // game script would use.
            SdkFlow.engine((MainActivity) game).callExternalInterfaceFromGame("gameDoLogin", "");
            Intent form = follow();
            if (form != null) {
                start(form);
            }
        }
        // Settles for a second so work started by the last screen can reach the server before the
        // request list is printed.
        TestSupport.settle(1000);
        System.out.println("server was asked:");
        for (StandInServer.Req r : server.requests()) {
            System.out.println("  " + r.method + " " + r.host + " " + r.path);
        }
    }

    private Activity start(Intent intent) throws Exception {
        // The class comes from the intent's explicit component; an intent without a component
        // would throw a NullPointerException here.
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(c, intent).setup().get();
        System.out.println("activity: " + c.getName());
        // Lets posted and background work run for half a second, so the screenshot shows the
        // screen after its first updates.
        TestSupport.settle(500);
        shot(c.getSimpleName(), activity.getWindow().getDecorView());
        return activity;
    }

    /** The next activity the app starts, or null within 20 s. */
    private Intent follow() throws Exception {
        // A one-element array because the anonymous Callable cannot assign a local variable;
        // getNextStartedActivity removes the intent it returns, so each follow call yields the
        // next start.
        final Intent[] next = new Intent[1];
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        }, 20000);
        return next[0];
    }

    private void shot(String name, View view) throws Exception {
        // Math.max(1, ...) keeps both sizes at least 1, because createBitmap rejects a zero width
        // or height, which a view that has not been laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Pre-increment numbers the first file 1, the next 2, and so on, for example
        // 1-SplashActivity.png.
        File file = new File("target/launcher/" + (++shots) + "-" + name + ".png");
        // Creates target/launcher on the first shot; on later shots the folder is already there.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen: " + file);
    }
}
