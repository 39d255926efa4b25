/*
 * Turns raw touch events on views into short-tap callbacks. Each view gets a touch listener that
 * times a gesture from down to up, plus a long-click listener that marks the gesture as a hold. A
 * tap fires only when the measured duration stays under the limit and no hold occurred. The hold
 * flag is static, so every view registered here shares it.
 */
package com.ixrevo.adss.utils;

import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

public class ClickEventDetector {
    /**
     * In milliseconds; a gesture measured at or above this value is not treated as a click.
     */
    private static final int MAX_CLICK_DURATION = 150;
    private static final String TAG = "ClickEventDetector";
    /**
     * Shared by all registered views. A long click sets it and each ACTION_DOWN clears it.
     */
    private static boolean isHold = false;

    /**
     * The loop sits inside the try, so an exception on one view stops registration of the views
     * after it.
     */
    public static void setOnTouchEvent(final ClickListener listener, View... views) {
        try {
            for (int i = 0; i < views.length; i++)
                setOnTouchEvent(views[i], listener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null view is ignored.
     */
    public static void setOnTouchEvent(final View v, final ClickListener listener) {
        if (v == null)
            return;

        v.setOnTouchListener(new View.OnTouchListener() {
            // Timing state lives in the anonymous listener, so each view keeps its own timing;
            // only the hold flag is shared.
            private long startClickTime;
            private long timeStartMoving;
            private long totalTimeMoving;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            LogUtils.log(view.getContext(), TAG, "Touch view: down");
                            // Clearing the flag here stops a hold from an earlier gesture, on any
                            // view, from blocking this one.
                            isHold = false;
                            timeStartMoving = 0;
                            totalTimeMoving = 0;
                            startClickTime = Calendar.getInstance().getTimeInMillis();
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            LogUtils.log(view.getContext(), TAG, "Touch view: move");
                            if (timeStartMoving == 0)
                                timeStartMoving = Calendar.getInstance().getTimeInMillis();
                            // Measured from the first move event, so the value grows with each
                            // move; moves at 0 ms and 80 ms give 80.
                            totalTimeMoving = Calendar.getInstance().getTimeInMillis() - timeStartMoving;
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            timeStartMoving = 0;
                            LogUtils.log(view.getContext(), TAG, String.format("Touch view: up. startClickTime: %s - totalTimeMoving: %s", startClickTime, totalTimeMoving));
                            LogUtils.log(view.getContext(), TAG, String.format("Touch view: up. total startClickTime: %s", startClickTime));

                            // Movement time is added to the elapsed time, so a gesture with
                            // movement counts as longer. For example, 100 ms elapsed plus 60 ms of
                            // movement gives 160, which is over the 150 limit, so no click fires.
                            long clickDuration = (Calendar.getInstance().getTimeInMillis() - startClickTime) + totalTimeMoving;

                            LogUtils.log(view.getContext(), TAG, String.format("Touch view: up. total clickDuration: %s", clickDuration));

                            if (clickDuration < MAX_CLICK_DURATION && !isHold) {
                                //click event has occurred
                                listener.onClick(view);
                            }

                            //reset info
                            totalTimeMoving = 0;
                            break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Returning false leaves the event unconsumed, so the view's own handling,
                // including long-click detection, still runs.
                return false;
            }
        });

        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                isHold = true;
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
    }

    /**
     * Called with the touched view when a short tap is detected.
     */
    public interface ClickListener {
        void onClick(View view);
    }
}
