/*
 * Runs the startup sequence: it fetches upgrade info from a version endpoint, decides whether the
 * installed APK is out of date, and then hands off to one of two game activities. requestVerInfo
 * fills the shared upgradeInfo field from the parsed response, or from the copy saved by SPUtil
 * when the request fails, and every later step reads that field. checkAPKVer either lets startup
 * continue at once or shows a dialog whose buttons lead to updateApkVer or back to
 * verifyGameRuntime. On the download path, the fetched APK's package name and signing certificates
 * are compared with this app's before the installer is launched.
 */
package com.melnera.suw;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.steven.fileprovider.FileProvider8;

import java.io.File;
import java.util.Arrays;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class SplashActivity extends BaseActivity {
    private final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Written in requestVerInfo's callbacks and read by every later step, so those steps run only
     * once it holds a response with a non-empty runtime.
     */
    private UpgradeInfo upgradeInfo;
    private ProgressBar progressBar;
    private TextView loadingTip;
    /**
     * Files-dir path ending in a slash, forwarded unchanged to the game activity as the
     * preloadPath extra.
     */
    private String preloadPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        loadingTip = findViewById(R.id.loadingTip);
        preloadPath = getFilesDir() + "/games/";
        // The version request is asynchronous; the splash layout stays on screen until one of its
        // callbacks moves on.
        requestVerInfo();
    }

    private void requestVerInfo() {
        FinalHttp finalHttp = new FinalHttp();
        finalHttp.configUserAgent(DeviceUtil.getUserAgent(this));

        finalHttp.get("https://update.example/version.php", new AjaxCallBack<String>() {

            @Override
            public void onSuccess(String info) {
                upgradeInfo = JsonUtils.fromJson(info, UpgradeInfo.class);
                // A response counts as usable only when it parses and names a runtime, and only
                // then is it saved, so the fallback in onFailure sees only responses that passed
                // this check.
                if (upgradeInfo != null && !TextUtils.isEmpty(upgradeInfo.getRuntime())) {
                    SPUtil.saveUpgradeInfo(getApplicationContext(), upgradeInfo);
                    // checkAPKVer returns false while its dialog is showing; the dialog's own
                    // handlers continue startup later.
                    if (checkAPKVer()) {
                        verifyGameRuntime();
                    }
                } else if (upgradeInfo != null) {
                    // Parsed but without a runtime is treated as a server error and its message is
                    // shown; if parsing returned null nothing happens and the splash stays up.
                    Toast.makeText(SplashActivity.this, upgradeInfo.getErrmsg(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // Fall back to the last saved upgrade info when the request fails
                upgradeInfo = SPUtil.getUpgradeInfo(getApplicationContext());
                // The saved copy must pass the same non-empty runtime check as a fresh response;
                // otherwise the request's failure message is shown and startup stops.
                if (upgradeInfo == null || TextUtils.isEmpty(upgradeInfo.getRuntime())) {
                    Toast.makeText(SplashActivity.this, strMsg, Toast.LENGTH_LONG).show();
                } else {
                    if (checkAPKVer()) {
                        verifyGameRuntime();
                    }
                }
            }
        });
    }

    private void verifyGameRuntime() {
        // Only the two IRuntime values start a game; any other runtime string starts nothing.
        if (upgradeInfo.getRuntime().equals(IRuntime.RT_ONLINE)) {
            gotoPlayGame(true);
        } else if (upgradeInfo.getRuntime().equals(IRuntime.RT_HYBRID)) {
            gotoPlayGame(false);
        }
    }

    private boolean checkAPKVer() {
        int currentVersionCode = getVersionCode();
        // Example: a server apkVerCode of 12 with installed versionCode 11 shows the dialog and
        // returns false; 11 or lower returns true and startup proceeds directly.
        if (upgradeInfo.getApkVerCode() > currentVersionCode) {
            String updateContent = upgradeInfo.getApkUpdateContent();
            if (TextUtils.isEmpty(updateContent)) {
                updateContent = getString(R.string.update_new_version_content);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.update_new_version_title)
                    .setMessage(updateContent)
                    .setPositiveButton(R.string.btn_update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateApkVer();
                }
            });
            // Only 0 offers Cancel; both the button and a back-press cancel resume startup through
            // verifyGameRuntime.
            if (upgradeInfo.getApkForceUpdate() == 0) {
                builder.setNeutralButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        verifyGameRuntime();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        verifyGameRuntime();
                    }
                });
            }
            AlertDialog dialog = builder.create();
            // With 1 the dialog can't be dismissed, so the update button is the only way out.
            if (upgradeInfo.getApkForceUpdate() == 1) {
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
            }
            dialog.show();
            return false;
        } else {
            return true;
        }
    }

    private void updateApkVer() {
        String updateMode = upgradeInfo.getApkUpdateMode();
        String updateUrl = upgradeInfo.getApkUpdateUrl();
        // The mode must equal one of the three IRuntime constants; any other value makes the
        // update button do nothing.
        if (updateMode.equals(IRuntime.UM_OPEN_APP_DETAIL)) {
            // In this mode the URL field carries a package name, which is appended to the store
            // query.
            openAppDetailPage(updateUrl);
        } else if (updateMode.equals(IRuntime.UM_OPEN_URL)) {
            openUrlByBrowser(updateUrl);
        } else if (updateMode.equals(IRuntime.UM_DOWNLOAD_APK)) {
            downloadApk(updateUrl);
        }
    }

    public int getVersionCode() {
        PackageManager pm = this.getPackageManager();
        PackageInfo pi;
        // Returned unchanged if the package lookup fails, so a failed lookup compares as
        // versionCode 1.
        int versionCode = 1;
        try {
            pi = pm.getPackageInfo(this.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private void openAppDetailPage(String packageName) {
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            // Pinning the store package makes resolveActivity return null when that app is absent,
            // which switches to the web details page in a browser.
            intent.setPackage("com.android.vending");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                openUrlByBrowser("https://play.google.com/store/apps/details?id=" + packageName);
            }
        } catch (ActivityNotFoundException anfe) {
            errorLog(anfe.getLocalizedMessage());
            Toast.makeText(this, getString(R.string.update_fail) + ":" + anfe.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void openUrlByBrowser(String url) {
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // Checking resolution first turns a missing handler into a toast, so the catch is only
            // for a handler that vanishes before startActivity.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.update_fail, Toast.LENGTH_LONG).show();
            }
        } catch (ActivityNotFoundException anfe) {
            errorLog("openUrlByBrowser" + " url:" + url + ":" + anfe.getLocalizedMessage());
            Toast.makeText(this, getString(R.string.update_fail) + ":" + anfe.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void downloadApk(final String url) {
        loadingTip.setText(R.string.update_message);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        // Takes everything after the last slash; for example, a URL ending in /files/game.apk
        // gives game.apk. A string with no slash is used whole because lastIndexOf returns -1.
        String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
        final String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + fileName;
        debugLog("Download apk to path:" + path);
        FinalHttp finalHttp = new FinalHttp();
        // The true argument resumes a partial file already at path, which is why a 416 reply is
        // handled in onFailure.
        finalHttp.download(upgradeInfo.getApkUpdateUrl(), path, true, new AjaxCallBack<File>() {
            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);
                // Example: current 512 of count 2048 gives 0.25 * 100 = 25; the float cast keeps
                // integer division from yielding 0.
                int progress = (int) ((float) current / count * 100);
                debugLog("Downloading... " + current + "/" + count + " " + progress + "%");
                progressBar.setProgress(progress);
            }

            @Override
            public void onSuccess(File file) {
                super.onSuccess(file);
                debugLog("Download Success: " + file);
                installApk(file);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                debugLog("Download Failure: " + errorNo + "," + strMsg);
                // 416: range not satisfiable, the file is already fully downloaded
                if (errorNo == 416) {
                    // The earlier file is reused only if it exists at the computed path; otherwise
                    // a 416 ends with no message.
                    File file = new File(path);
                    if (file.exists()) {
                        installApk(file);
                    }
                } else {
                    Toast.makeText(SplashActivity.this, getString(R.string.update_fail) + ":" + strMsg + "(" + errorNo + ")", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                debugLog("Download Start");
            }
        });
    }

    private void installApk(File file) {
        // Checked before the installer sees the file; a mismatching archive is deleted so it is
        // not resumed or installed later.
        if (!isSignedAsThisApp(file)) {
            errorLog("installApk signature mismatch: " + file);
            file.delete();
            Toast.makeText(this, R.string.update_fail, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        FileProvider8.setIntentDataAndType(this, intent, "application/vnd.android.package-archive", file, true);
        startActivity(intent);
        // The splash closes once the installer has been launched.
        finish();
    }

    private boolean isSignedAsThisApp(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // A null result means the file could not be read as an APK; a different package name
        // rejects it before any certificate comparison.
        if (archive == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            Signature[] installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Arrays.equals compares element by element with Signature.equals, so both the
            // certificates and their order must match; an empty installed list never matches.
            return installed != null && installed.length > 0 && Arrays.equals(installed, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void gotoPlayGame(boolean isOnlineMode) {
        Intent intent;
        if (isOnlineMode) {
            intent = new Intent(this, OLRuntimeActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        // Upgrade info travels as a JSON string built by JsonUtils rather than as the object
        // itself.
        intent.putExtra("preloadPath", preloadPath);
        intent.putExtra("upgradeInfo", JsonUtils.toJson(upgradeInfo));
        startActivity(intent);
        // Zero enter and exit animations make the switch to the game immediate, and finish removes
        // the splash from the back stack.
        overridePendingTransition(0, 0);
        finish();
    }
}
