/*
 * Detects GIF data, blurs bitmaps with a RenderScript blur, and loads image bytes into a
 * MobileImageView. The blur first copies the source into an ARGB_8888 scratch bitmap, then runs it
 * through a blur script. The RenderScript context, allocations, script, scratch bitmap and pixel
 * array are all static, and they are reused while the image size stays the same. The conversion
 * methods return that shared scratch bitmap, while the blur methods return a separate copy.
 */
package com.ixrevo.adss.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import com.ixrevo.adss.views.MobileImageView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GifUtils {
    /**
     * Blur radius in pixels; 25 is the largest radius ScriptIntrinsicBlur accepts.
     */
    private static final float BLUR_RADIUS = 25f;
    /**
     * Set once the allocations and script exist; together with the allocation size, it decides
     * whether to rebuild them.
     */
    private static boolean configured = false;

    private static Allocation input;
    private static Allocation output;
    private static RenderScript rs;
    private static ScriptIntrinsicBlur script;
    private static Bitmap tmp;
    /**
     * Scratch buffer sized to width times height of the last converted image.
     */
    private static int[] pixels;

    /**
     * Reads the first six bytes as characters and checks for the "GIF" prefix. Reading past the
     * end of a short array gives 0, so a 2-byte array returns false. Null returns false.
     */
    public static boolean isGif(byte[] imageData) {
        if (imageData != null) {
            ByteBuffer reader = ByteBuffer.wrap(imageData);
            try {
                reader.rewind();
                reader.order(ByteOrder.LITTLE_ENDIAN);
                String type = "";
                for (int i = 0; i < 6; i++) {
                    int data;
                    try {
                        data = (reader.get() & 0xff);
                    } catch (Exception e) {
                        data = 0;
                    }

                    type += (char) data;
                }
                if (type.startsWith("GIF")) {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns a new mutable copy that holds the blurred pixels, so the caller never gets the
     * shared scratch bitmap. Allocations are rebuilt on the first call, or when the source size
     * differs from the current input allocation. Otherwise the pixels are copied into the existing
     * allocation.
     */
    public static Bitmap blur(Activity activity, Bitmap blurSource) {
        if (blurSource == null) return null;

        Bitmap src = RGB565toARGB8888(activity, blurSource);
        Bitmap outBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        // The configured check comes first, so input is not read before it exists.
        if (!configured || input.getType().getX() != src.getWidth() || input.getType().getY() != src.getHeight()) {
            // The RenderScript context is created once and kept for every later size.
            if (rs == null) rs = RenderScript.create(activity);
            input = Allocation.createFromBitmap(rs, src);
            output = Allocation.createTyped(rs, input.getType());
            script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setRadius(BLUR_RADIUS);
            configured = true;
        } else {
            input.copyFrom(src);
        }

        script.setInput(input);
        script.forEach(output);

        // The blurred result goes into the copy and leaves the shared scratch bitmap unchanged.
        output.copyTo(outBitmap);

        return outBitmap;
    }

    /**
     * Same as the two-argument version, except the scratch bitmap is sized w by h, and any failure
     * returns a 100 by 100 white bitmap instead of throwing.
     */
    public static Bitmap blur(Activity activity, Bitmap blurSource, int w, int h) {
        if (blurSource == null) return null;
        try {
            Bitmap src = RGB565toARGB8888(activity, blurSource, w, h);
            Bitmap outBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
            if (!configured || input.getType().getX() != src.getWidth() || input.getType().getY() != src.getHeight()) {
                if (rs == null) rs = RenderScript.create(activity);
                input = Allocation.createFromBitmap(rs, src);
                output = Allocation.createTyped(rs, input.getType());
                script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                script.setRadius(BLUR_RADIUS);
                configured = true;
            } else {
                input.copyFrom(src);
            }

            script.setInput(input);
            script.forEach(output);

            output.copyTo(outBitmap);

            return outBitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
            Bitmap result = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            result.eraseColor(Color.WHITE);
            return result;
        }
    }

    /**
     * Returns the shared scratch bitmap. A new bitmap and pixel array are made only when the size
     * changes, so a caller must copy the result before the next conversion overwrites it. On
     * failure it returns a 100 by 100 white bitmap.
     */
    private static Bitmap RGB565toARGB8888(Activity activity, Bitmap img) {
        try {
            int size = img.getWidth() * img.getHeight();

            if (tmp == null || tmp.getWidth() != img.getWidth() || tmp.getHeight() != img.getHeight()) {
                tmp = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
                Log.i("TAG Blur", "width:" + img.getWidth() + ", heght:" + img.getHeight());

                pixels = new int[size];
            }
            // Reading pixels from the source and writing them into an ARGB_8888 bitmap converts
            // the format, for example from RGB_565.
            img.getPixels(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

            tmp.setPixels(pixels, 0, tmp.getWidth(), 0, 0, tmp.getWidth(), tmp.getHeight());

            return tmp;
        } catch (Exception ex) {
            ex.printStackTrace();
            Bitmap result = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            result.eraseColor(Color.WHITE);
            return result;
        }
    }

    /**
     * getPixels reads img's full width and height into an array of w times h slots, so w by h must
     * cover img. For example, w and h of 50 give 2500 slots, while a 100 by 100 source needs
     * 10000, so getPixels throws and the white fallback is returned.
     */
    public static Bitmap RGB565toARGB8888(Activity activity, Bitmap img, int w, int h) {// RGB_565 to ARGB_8888
        int size = w * h;

        try {
            if (tmp == null || tmp.getWidth() != w || tmp.getHeight() != h) {
                tmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Log.i("TAG Blur", "width:" + img.getWidth() + ", heght:" + img.getHeight());

                pixels = new int[size];
            }

            img.getPixels(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

            tmp.setPixels(pixels, 0, tmp.getWidth(), 0, 0, tmp.getWidth(), tmp.getHeight());

            return tmp;
        } catch (Exception ex) {
            ex.printStackTrace();
            Bitmap result = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            result.eraseColor(Color.WHITE);
            return result;
        }
    }

    /**
     * For non-GIF data, decodes a bitmap, computes a target size, scales to it if asked, and
     * returns {width, height}. GIF bytes go to the view for animation and return {0, 0}, and so
     * does any failure. A null view skips display but still returns the size.
     */
    public static float[] loadBytesToGifImage(Context context, byte[] imgData, MobileImageView imageView, boolean autoScale) {
        float[] properSize = new float[]{0, 0};
        try {
            if (!isGif(imgData)) {
                Bitmap image = Utils.getBitmapFromBytes(imgData);
                properSize = Utils.getProperSizeForInterstitialImage(context, image);

                if (autoScale)
                    image = Bitmap.createScaledBitmap(image, (int) properSize[0], (int) properSize[1], true);

                if (imageView != null)
                    imageView.setImageBitmap(image);

                return properSize;
            } else {
                if (imageView != null) {
                    imageView.setBytes(imgData);
                    imageView.startAnimation();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return properSize;
    }
}
