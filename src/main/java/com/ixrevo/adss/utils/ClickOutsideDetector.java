/*
 * Detects taps on views by checking whether the pointer moved more than a small distance between
 * down and up. The down position and the click flag are static, so every view registered through
 * this class shares them. A move past the threshold, or a cancel, clears the flag. Up fires the
 * listener only if the flag is still set.
 */
package com.ixrevo.adss.utils;

import android.view.MotionEvent;
import android.view.View;

public class ClickOutsideDetector {

    private static final String TAG = "ClickEventDetector";
    /**
     * Distance on either axis; moving more than 10 from the down point turns the gesture into a
     * scroll.
     */
    private static final float SCROLL_THRESHOLD = 10;
    private static float mDownX;
    private static float mDownY;
    private static boolean isOnClick;

    public static void setOnTouchEvent(final ClickListener listener, View... views) {
        for (int i = 0; i < views.length; i++)
            setListener(views[i], listener);
    }

    public static void setListener(final View v, final ClickListener listener) {
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    // Masking removes the pointer-index bits, so multi-pointer events match the
                    // base action codes.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            mDownX = event.getX();
                            mDownY = event.getY();
                            isOnClick = true;
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL: {
                            isOnClick = false;
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            if (isOnClick) {
                                LogUtils.log(v.getContext(), TAG, "onClick ");
                                if (listener != null) {
                                    // Passes the view the listener was registered on, not the
                                    // onTouch argument.
                                    listener.onClick(v);
                                }
                            }

                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            // Each axis is checked on its own. For example, a down at x 100
                            // followed by a move to x 112 gives 12, which is over 10, so the click
                            // is cancelled.
                            if (isOnClick && (Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD || Math.abs(mDownY - event.getY()) > SCROLL_THRESHOLD)) {
                                LogUtils.log(v.getContext(), TAG, "movement detected");
                                isOnClick = false;
                            }

                            break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Returns false so the event is not consumed and the view's default handling still
                // runs.
                return false;
            }
        });

        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });
    }

    public interface ClickListener {
        void onClick(View view);
    }
}
