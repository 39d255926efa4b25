/*
 * Feeds every touch to a GestureDetector and turns its callbacks into ImageViewListener calls. A
 * press held briefly becomes onHold and sets holding; the next up or cancel event in onTouchEvent
 * then gives onHoldRelease and clears it. A tap goes through performClick to onClick, and scrolls
 * and long presses are passed on as they arrive. With no listener set, only normal click handling
 * runs.
 */
package com.ixrevo.adss.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * GifImageView that reports taps, holds, long presses and scrolls to its ImageViewListener.
 */
public class MobileImageView extends GifImageView {
    private ImageViewListener viewListener;
    private GestureDetector gestureDetector;
    private boolean holding = false;

    public MobileImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes onTouchEvent report it as handled, so the view
                // keeps getting the rest of the gesture.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                holding = true;
                if (viewListener != null) {
                    viewListener.onHold();
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (viewListener != null) {
                    viewListener.onScroll();
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (viewListener != null) {
                    viewListener.onLongPress(MobileImageView.this);
                }
            }
        });
    }

    public void setViewListener(ImageViewListener viewListener) {
        this.viewListener = viewListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // holding is cleared only here, so each onHold is followed by exactly one onHoldRelease. A
        // tap released before the show-press delay gives neither.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && holding) {
            holding = false;
            if (viewListener != null) {
                viewListener.onHoldRelease();
            }
        }
        // Short-circuit: the view's own touch handling runs only when the detector did not consume
        // the event.
        return handled || super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        boolean result = super.performClick();
        if (viewListener != null) {
            viewListener.onClick(this);
            // With a listener set, the click counts as handled whatever super returned.
            return true;
        }
        return result;
    }

    public interface ImageViewListener {
        void onHold();

        void onHoldRelease();

        void onScroll();

        void onLongPress(View v);

        void onClick(View v);
    }
}
