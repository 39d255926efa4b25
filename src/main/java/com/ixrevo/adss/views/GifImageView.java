/*
 * Decodes image bytes in setBytes, where GifUtils.isGif picks the path. On Android 9 and later
 * ImageDecoder turns GIF bytes into an animatable drawable; other bytes go through BitmapFactory.
 * The animation does not start by itself: startAnimation starts the current drawable only when it
 * is Animatable.
 */
package com.ixrevo.adss.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.ixrevo.adss.utils.GifUtils;

import java.nio.ByteBuffer;

/**
 * ImageView that shows image bytes; GIF bytes become an animated drawable (Android 9+) that
 * startAnimation() runs, other bytes a bitmap.
 */
public class GifImageView extends ImageView {
    private static final String TAG = GifImageView.class.getSimpleName();

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBytes(byte[] bytes) {
        try {
            // The version check keeps ImageDecoder, which exists only from Android 9, off older
            // devices.
            if (GifUtils.isGif(bytes) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
                setImageDrawable(drawable);
            } else {
                // Below Android 9 a GIF shows its first frame.
                setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            }
        } catch (Exception e) {
            // Thrown errors are only printed. Bytes that BitmapFactory cannot decode never reach
            // here; they yield a null bitmap, which clears the image.
            e.printStackTrace();
        }
    }

    public void startAnimation() {
        try {
            Drawable drawable = getDrawable();
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            } else {
                Log.d(TAG, "startAnimation: not an animated image");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
