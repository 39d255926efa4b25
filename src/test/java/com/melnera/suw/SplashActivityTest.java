/*
 * Tests SplashActivity's startup. A version request to the StandInServer, whose version settings
 * object each test edits before launching, decides whether the splash opens MainActivity or
 * OLRuntimeActivity, shows a toast, or prompts for an update. launch resets dialogs and records
 * the toast count, prompt waits for the update dialog, and next waits until the splash starts an
 * activity or shows a new toast. update runs launch, prompt and a positive click in one step.
 * Download tests point external storage at target/sdcard, serve target/app-res.apk, and tell the
 * package manager which signatures the installed app and the downloaded archive carry.
 */
package com.melnera.suw;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.standin.StandInServer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** A1 launch and version check, A2 update prompt, A3 APK download and install. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private static final String PKG = "com.melnera.suw";
    private StandInServer server;
    private JsonObject version;
    private ShadowPackageManager pm;
    /**
     * Toast count at the last launch; next treats any higher count as the splash having ended with
     * a toast.
     */
    private int toasts;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        version = server.settings().getAsJsonObject("version");
        // Package manager shadow, used to set signatures, archive info and the activities that
        // handle view intents.
        pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    @Test // A1: asks the update server, saves the answer, opens the hybrid game with its extras
    public void launchOpensHybridGame() throws Exception {
        SplashActivity a = launch();
        Intent i = next(a);
        assertEquals(".MainActivity", i.getComponent().getShortClassName());
        assertEquals(a.getFilesDir() + "/games/", i.getStringExtra("preloadPath"));
        assertEquals("http://127.0.0.1/game/index.html", JsonUtils.fromJson(i.getStringExtra("upgradeInfo"), UpgradeInfo.class).getGameurl());
        // take returns the recorded version request, whose user-agent header must equal
        // DeviceUtil's agent for this activity.
        assertEquals(DeviceUtil.getUserAgent(a), server.take().headers.get("user-agent"));
        // The answer was saved: SPUtil reads back runtime hybrid.
        assertEquals("hybrid", SPUtil.getUpgradeInfo(a).getRuntime());
        assertTrue(a.isFinishing());
    }

    @Test // A1: empty runtime toasts errmsg; a failed request toasts its text, or goes on with saved info
    public void versionCheckErrorsAndFallback() throws Exception {
        // An empty runtime with an errmsg toasts that message, starts nothing and saves no upgrade
        // info.
        version.addProperty("runtime", "");
        version.addProperty("errmsg", "Server busy");
        SplashActivity a = launch();
        assertNull(next(a));
        assertEquals("Server busy", ShadowToast.getTextOfLatestToast());
        assertNull(SPUtil.getUpgradeInfo(a));
        JsonObject fail = server.settings().getAsJsonObject("fail");
        // The fail settings map a host and path to an HTTP status; with no saved info a 500 ends
        // in a toast of its reason phrase.
        fail.addProperty("update.example/version.php", 500);
        assertNull(next(launch()));
        assertEquals("Internal Server Error", ShadowToast.getTextOfLatestToast());
        fail.remove("update.example/version.php");
        version.addProperty("runtime", "online");
        // This successful online answer is saved, which the next failing request relies on.
        assertEquals(".OLRuntimeActivity", next(launch()).getComponent().getShortClassName());
        fail.addProperty("update.example/version.php", 500);
        // The same 500 now goes on to OLRuntimeActivity, using the info saved one launch earlier.
        assertEquals(".OLRuntimeActivity", next(launch()).getComponent().getShortClassName());
    }

    @Test // A2: optional prompt (cancel or back go on to the game), forced prompt locked
    public void updatePromptOptionalAndForced() throws Exception {
        // A higher apkVerCode makes the version answer offer an update, so the prompt appears.
        version.addProperty("apkVerCode", 2);
        SplashActivity a = launch();
        AlertDialog d = prompt();
        // Title, message, and the positive and neutral button texts are joined with separators so
        // a single assert compares all of them.
        assertEquals(str(R.string.update_new_version_title) + "|Bug fixes|" + str(R.string.btn_update) + str(R.string.btn_cancel),
                shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage() + "|" + d.getButton(BUTTON_POSITIVE).getText() + d.getButton(BUTTON_NEUTRAL).getText());
        d.getButton(BUTTON_NEUTRAL).performClick();
        assertEquals(".MainActivity", next(a).getComponent().getShortClassName());
        a = launch();
        // Back on the optional prompt goes on to the game, the same as Cancel.
        prompt().onBackPressed();
        assertEquals(".MainActivity", next(a).getComponent().getShortClassName());
        // A forced update with empty content shows the default update text, hides the neutral
        // button and ignores back.
        version.addProperty("apkForceUpdate", 1);
        version.addProperty("apkUpdateContent", "");
        a = launch();
        d = prompt();
        assertEquals(str(R.string.update_new_version_content), shadowOf(d).getMessage().toString());
        assertEquals(View.GONE, d.getButton(BUTTON_NEUTRAL).getVisibility());
        d.onBackPressed();
        // Gives any deferred start 300 ms to happen; the dialog must stay open and nothing may be
        // started.
        TestSupport.settle(300);
        assertTrue(d.isShowing());
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    @Test // A2: openappdetail (web store page, then the Play Store app), openurl, a link nothing opens
    public void updateModes() throws Exception {
        version.addProperty("apkVerCode", 2);
        version.addProperty("apkUpdateMode", "openappdetail");
        version.addProperty("apkUpdateUrl", PKG);
        // With only a handler for https registered, openappdetail falls back to the web store page
        // for the package.
        install("com.example.browser", "https");
        assertEquals("https://play.google.com/store/apps/details?id=" + PKG, update().getDataString());
        // Once a handler for market in com.android.vending exists, the intent uses the market URI
        // and is pinned to that package.
        install("com.android.vending", "market");
        Intent i = update();
        assertEquals("market://details?id=" + PKG + "|com.android.vending", i.getDataString() + "|" + i.getPackage());
        version.addProperty("apkUpdateMode", "openurl");
        version.addProperty("apkUpdateUrl", "https://example.com/new");
        assertEquals("https://example.com/new", update().getDataString());
        // No registered activity handles ftp, so no activity starts and the update_fail toast ends
        // the wait.
        version.addProperty("apkUpdateUrl", "ftp://example.com/new");
        assertNull(update());
        assertEquals(str(R.string.update_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test // A3: download with progress; package and signatures match; installer through FileProvider8
    public void downloadInstallsMatchingApk() throws Exception {
        File dl = prepareDownload(true);
        SplashActivity a = launch();
        prompt().getButton(BUTTON_POSITIVE).performClick();
        // A 1 ms settle lets the download begin, so the progress bar and update message can be
        // checked while it runs.
        TestSupport.settle(1);
        ProgressBar bar = a.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(str(R.string.update_message), ((TextView) a.findViewById(R.id.loadingTip)).getText().toString());
        Intent i = next(a);
        // The bar reaches 100 once the whole file is downloaded, before the installer starts.
        assertEquals(100, bar.getProgress());
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive", i.getAction() + " " + i.getType());
        // The APK is offered through the package + .fileprovider authority, under its external
        // root at Download/update.apk.
        assertEquals("content://" + PKG + ".fileprovider/external/Download/update.apk", i.getDataString());
        // The installer needs the read grant to open the content URI.
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(dl.exists() && a.isFinishing());
    }

    @Test // A3: an unsigned APK is deleted; resume with Range; 416 installs the file already there
    public void downloadMismatchResumeAnd416() throws Exception {
        // Without archive info the download's signatures do not match the app's, so the file is
        // deleted and update_fail is toasted.
        File dl = prepareDownload(false);
        assertNull(update());
        assertEquals(str(R.string.update_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(dl.exists());
        prepareDownload(true);
        byte[] apk = Files.readAllBytes(new File("target/app-res.apk").toPath());
        // Leaves the first 1000 bytes in place, so the next download asks for bytes=1000- and the
        // server answers 206 with the rest.
        Files.write(dl.toPath(), Arrays.copyOf(apk, 1000));
        assertEquals(Intent.ACTION_VIEW, update().getAction());
        assertEquals("bytes=1000-", server.find("/apk/").headers.get("range"));
        assertEquals(206, server.find("/apk/").status);
        // The resumed file must match the served APK byte for byte.
        assertArrayEquals(apk, Files.readAllBytes(dl.toPath()));
        // With the full file already there, the range starts at its end, the server answers 416
        // and the existing file is installed.
        assertEquals(Intent.ACTION_VIEW, update().getAction());
        assertEquals(416, server.find("/apk/").status);
    }

    /** Serves the app's resource APK; one storage folder for all tests (FileProvider caches its roots). */
    private File prepareDownload(boolean signedAsApp) throws Exception {
        // An absolute path, so the storage shadows and FileProvider resolve the same folder
        // whatever the working directory.
        Path sd = new File("target/sdcard").getAbsoluteFile().toPath();
        ShadowEnvironment.setExternalStorageDirectory(sd);
        ShadowEnvironment.setExternalStoragePublicDirectory(sd);
        version.addProperty("apkVerCode", 2);
        server.settings().addProperty("apkFile", "target/app-res.apk");
        // One signature array for both the installed app and the archive, so a signed download
        // compares equal.
        Signature[] sig = {new Signature("0a0b0c")};
        pm.getInternalMutablePackageInfo(PKG).signatures = sig;
        File dl = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        if (signedAsApp) {
            // The platform parser reads this APK's package but, under Robolectric, no signatures:
            // stand in for what a device reads from an APK signed with the app's key.
            PackageInfo archive = new PackageInfo();
            archive.packageName = PKG;
            archive.signatures = sig;
            pm.setPackageArchiveInfo(dl.getAbsolutePath(), archive);
        }
        // Removes any leftover file, so each test starts its download from zero bytes.
        dl.delete();
        return dl;
    }

    private void install(String pkg, String scheme) throws Exception {
        ComponentName c = new ComponentName(pkg, pkg + ".View");
        // Registers an activity with a VIEW filter for the scheme, so view intents with that
        // scheme resolve to it.
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme(scheme);
        pm.addIntentFilterForActivity(c, f);
    }

    private Intent update() throws Exception {
        // Clearing recorded requests makes find and take see only the requests of this update.
        server.clear();
        SplashActivity a = launch();
        prompt().getButton(BUTTON_POSITIVE).performClick();
        return next(a);
    }

    private SplashActivity launch() {
        // Resetting dialogs keeps prompt from returning a dialog left over from an earlier launch.
        ShadowAlertDialog.reset();
        toasts = ShadowToast.shownToastCount();
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** What the splash started (null after a toast). */
    private Intent next(final SplashActivity a) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends on either a started activity or a new toast; in the toast case
                // getNextStartedActivity then returns null.
                return shadowOf(a).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts;
            }
        }, 10000);
        return shadowOf(a).getNextStartedActivity();
    }

    private AlertDialog prompt() throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }, 10000);
        // Returns the newest dialog, which launch's reset limits to those shown since that launch.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
