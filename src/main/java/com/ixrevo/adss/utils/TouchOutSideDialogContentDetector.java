/*
 * Gesture listener that closes its dialog when a tap is confirmed as a single tap; a
 * GestureDetector must feed it the touch events.
 */
package com.ixrevo.adss.utils;

import android.app.Dialog;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Dismisses the given dialog on a single tap.
 */
public class TouchOutSideDialogContentDetector extends GestureDetector.SimpleOnGestureListener {

    private Dialog dialog;

    public TouchOutSideDialogContentDetector(Dialog dialog){
        this.dialog = dialog;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        try {
            dialog.dismiss();
            return true;
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

}
