package com.ixrevo.adss;

import android.app.Activity;
import android.graphics.Bitmap;

import com.ixrevo.adss.utils.GifUtils;
import com.ixrevo.adss.utils.Utils;
import com.ixrevo.adss.views.GifImageView;

/**
 * Base for ads: subclasses move adStatus through Status and report progress and failures through
 * adListener.
 */
abstract class AbstractAd {
    public static final long TIMEOUT = 30000;

    // Error codes
    public static final int ERROR_CONNECTION = 100;
    public static final int ERROR_CORRUPTED = 101;
    public static final int ERROR_EMPTY = 102;
    public static final int ERROR_SERVER = 103;

    /**
     * Every ad starts in INIT; the is* queries below only compare against this field, so it must
     * be kept current.
     */
    protected Status adStatus = Status.INIT;

    // What to do when the ad errors/closes/loaded
    protected AdListener adListener;

    /**
     * Set the listener that catches ad messages
     *
     * @param adListener listener that catches ad messages
     */
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public abstract void loadAd();

    public abstract void show();

    /**
     * Whether the ad is currently loading
     *
     * @return Whether the ad is currently loading
     */
    public boolean isLoading() {
        return adStatus == Status.LOADING;
    }

    public boolean isPartialLoaded() {
        return adStatus == Status.PARTIAL_LOADED;
    }

    /**
     * Whether the load process was fully completed
     *
     * @return Whether the load process was fully completed
     */
    public boolean isLoaded() {
        return adStatus == Status.LOADED;
    }

    protected boolean isInInitState() {
        return adStatus == Status.INIT;
    }

    protected abstract boolean isShowing();

    protected abstract void close();


    /**
     * ERROR is terminal only until the next loadAd; PARTIAL_LOADED means some but not all parts
     * are ready.
     */
    public enum Status {INIT, LOADING, PARTIAL_LOADED, LOADED, ERROR}

    /**
     * Load a byte array, that could either be a gif or a JPEG into a GifImageView (subclass of ImageView)
     *
     * @param activity  The activity so we could get display metrics and set proper size for a simple picture
     * @param bytes     Either a byte array representing a gif or a byte array representing a JPEG
     * @param imageView The view to load bytes into
     */
    void loadBytesToGifImageView(Activity activity, final byte[] bytes, GifImageView imageView) {
        // GIF bytes are handed to the view and animated as they are; any other bytes are decoded
        // into a bitmap and scaled to the size computed for the activity.
        boolean isGif = GifUtils.isGif(bytes);

        if (!isGif) { // Simple jpeg picture
            Bitmap bitmap = Utils.getBitmapFromBytes(bytes); // Create bitmap from bytes

            float[] size = Utils.getProperSizeForInterstitialImage(activity, bitmap);// Get proper size for not gif picture
            imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) size[0], (int) size[1], true));
        } else { // is a GIF
            imageView.setBytes(bytes);
            imageView.startAnimation();
        }
    }
}
