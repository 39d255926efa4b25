package com.melnera.suw;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class BaseActivity extends Activity {

    private long preBackPressedTime;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content is set, which is why it sits here in
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置全屏不锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    /**
     * check if any of the permissions is missing
     *
     * @param permissions permission list
     * @return result
     */
    protected boolean lacksPermissions(final String[] permissions) {
        // An empty array returns false; the loop stops at the first missing permission.
        for (final String permission : permissions) {
            if (lacksPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * check if the permission is missing
     *
     * @param permission permission
     * @return result
     */
    private boolean lacksPermission(final String permission) {
        boolean denied = false;
        // checkSelfPermission exists only from API 23; below that, permissions are granted at
        // install, so none is reported as missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            denied = checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED;
        }
        return denied;
    }

    @Override
    public void onBackPressed() {
        final long currentTime = System.currentTimeMillis();
        // A second press within 1000 ms exits. Presses at 0 and 800 ms exit; presses at 0 and 1500
        // ms only show the hint again. Because preBackPressedTime starts at 0, the first press
        // always shows the hint.
        if (currentTime - preBackPressedTime > 1000) {
            Toast.makeText(this, R.string.click_back_again, Toast.LENGTH_SHORT).show();
            preBackPressedTime = currentTime;
        } else {
            doExit();
        }
    }

    protected void doExit() {
        finish();
        System.gc();
        // Ends the whole process, not only this activity.
        System.exit(0);
    }

    protected void debugLog(final String msg) {
        Log.d("RCLog", msg);
    }

    protected void errorLog(final String msg) {
        Log.e("RCLog", msg);
    }
}
