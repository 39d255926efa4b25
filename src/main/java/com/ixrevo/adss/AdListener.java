/*
 * Callbacks an ad uses to report loading, load errors, opening and closing.
 */
package com.ixrevo.adss;

public interface AdListener {
    void onAdLoaded();
    void onAdLoadedError(int errorCode, String message);
    void onAdOpened();
    void onAdClosed();
}
