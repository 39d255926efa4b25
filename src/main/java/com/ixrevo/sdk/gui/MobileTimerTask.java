package com.ixrevo.sdk.gui;

import android.app.Activity;

import java.util.TimerTask;

/**
 * A TimerTask whose work runs on the activity's UI thread.
 */
public class MobileTimerTask extends TimerTask {

    private Activity activity;
    private Runnable runnable;

    public MobileTimerTask(Activity activity, Runnable runnable) {
        this.activity = activity;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        activity.runOnUiThread(runnable);
    }
}
