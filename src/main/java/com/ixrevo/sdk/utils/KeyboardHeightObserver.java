package com.ixrevo.sdk.utils;

/**
 * Observer keyboard đang hiển thi hay đang ẩn.
 */
public interface KeyboardHeightObserver {
    /**
     * Receives the keyboard height at every change together with the current orientation.
     */
    public void onKeyboardHeightChanged(int height, int orientation);
}
