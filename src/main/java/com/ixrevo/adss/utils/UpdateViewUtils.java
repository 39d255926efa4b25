/*
 * Defers work until a view's tree has finished a layout pass, for code that needs measured sizes.
 */
package com.ixrevo.adss.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

public class UpdateViewUtils {

    /**
     * Calls listener.done() once, after the view's tree has been laid out.
     */
    public static void updateWhenViewTreeLoaded(Activity activity, final View view, final ViewTreeListener listener) {
        try {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        // Removed before done is called, so later layout passes never call done
                        // again, even when done throws or triggers a new layout.
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // A null listener only unregisters.
                        if (listener != null) {
                            listener.done();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface ViewTreeListener {
        void done();
    }
}
