/*
 * Builds a small view from the overlay layout, sets its text and loads the logo from a URL with
 * Glide. It then adds or removes the view as a window through the application's WindowManager. The
 * showing flag mirrors whether the view is currently added, and show and hide return at once when
 * it already has the wanted value. The flag changes only after addView or removeView succeeds, so
 * a failed call leaves it unchanged and can be tried again.
 */
package com.ixrevo.sdk.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixrevo.sdk.R;

/**
 * The float button: an overlay window (needs the overlay permission) with the logo and the text.
 */
public class MobileNotiOverlayView extends FrameLayout {

    private static final String TAG = MobileNotiOverlayView.class.getSimpleName();

    private WindowManager windowManager;
    private boolean showing = false;

    public MobileNotiOverlayView(Activity activity, String logoUrl, String text) {
        super(activity);
        LayoutInflater.from(activity).inflate(R.layout.sdk_noti_overlay, this, true);
        ((TextView) findViewById(R.id.sdk_noti_text)).setText(text);
        // Using the application context ties the image request to the app rather than to this
        // activity.
        Glide.with(activity.getApplicationContext()).load(logoUrl).into((ImageView) findViewById(R.id.sdk_noti_logo));
        windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    public void show() {
        if (showing) {
            return;
        }
        try {
            // Android O and later do not allow apps to use TYPE_PHONE for overlay windows, so the
            // newer type is chosen there.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // FLAG_NOT_FOCUSABLE keeps key input going to the window beneath the overlay.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // With TOP|START gravity and no x or y set, the window sits in the top-left corner, or
            // the top-right in right-to-left layouts.
            params.gravity = Gravity.TOP | Gravity.START;
            windowManager.addView(this, params);
            showing = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logs the resulting state, which stays false if addView threw, for example when the
        // overlay permission is missing.
        Log.i(TAG, "show: " + showing);
    }

    public void hide() {
        if (!showing) {
            return;
        }
        try {
            windowManager.removeView(this);
            showing = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isShowing() {
        return showing;
    }
}
