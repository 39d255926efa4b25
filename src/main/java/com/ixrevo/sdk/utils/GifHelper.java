/*
 * Downloads a GIF overlay's frames and plays them over an activity. fetchFramesImage saves frame i
 * as cache file gif_frames/i on a worker thread and, only after every download succeeds, keeps the
 * GifData as JSON in preferences; playGif rebuilds the animation from that JSON and those files.
 * The static fetching flag and pendingPlay, both guarded by the class lock, make a playGif call
 * during a fetch wait: the fetch thread plays that activity once it has succeeded.
 */
package com.ixrevo.sdk.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.ixrevo.sdk.model.giftimage.GifData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The GIF overlay of push messages: fetchFramesImage downloads a GifData's frames into the cache
 * and keeps it under SHARED_PREF_GIF; playGif plays the kept frames once over the activity (or
 * as soon as a fetch in progress ends).
 */
public class GifHelper {
    private static final String TAG = GifHelper.class.getSimpleName();
    private static final String FRAMES_DIR = "gif_frames";
    private static final int DEFAULT_FRAME_DURATION = 100;

    /**
     * Set before the worker thread starts, so a playGif called right after fetchFramesImage
     * returns is already deferred.
     */
    private static boolean fetching = false;
    /**
     * Holds at most one activity; a later playGif during the same fetch replaces an earlier one.
     */
    private static Activity pendingPlay;

    public static void fetchFramesImage(final Activity activity, final GifData data) {
        if (activity == null || data == null) {
            return;
        }
        synchronized (GifHelper.class) {
            fetching = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = false;
                try {
                    File dir = new File(activity.getCacheDir(), FRAMES_DIR);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    for (int i = 0; i < data.getFrames().size(); i++) {
                        download(data.getFrames().get(i), new File(dir, String.valueOf(i)));
                    }
                    // Saving the JSON last means a failed download leaves the previously kept
                    // GifData in place.
                    Preference.save(activity, Constants.SHARED_PREF_GIF, new Gson().toJson(data));
                    done = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Activity toPlay;
                synchronized (GifHelper.class) {
                    fetching = false;
                    toPlay = pendingPlay;
                    pendingPlay = null;
                }
                // A failed fetch drops the deferred play instead of showing the older frames.
                if (done && toPlay != null) {
                    playGif(toPlay);
                }
            }
        }).start();
    }

    public static void playGif(final Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (GifHelper.class) {
            if (fetching) {
                pendingPlay = activity;
                return;
            }
        }
        // playGif may run on the fetch's worker thread, so the preference read and the parse
        // happen off the UI thread, and only the view work below is posted to it.
        final GifData data = GifData.parse(Preference.getString(activity, Constants.SHARED_PREF_GIF));
        if (data == null) {
            Log.d(TAG, "playGif: no frames kept");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A duration of 0 or less falls back to 100 ms per frame.
                    int duration = data.getDuration() > 0 ? data.getDuration() : DEFAULT_FRAME_DURATION;
                    File dir = new File(activity.getCacheDir(), FRAMES_DIR);
                    AnimationDrawable animation = new AnimationDrawable();
                    animation.setOneShot(true);
                    for (int i = 0; i < data.getFrames().size(); i++) {
                        // decodeFile returns null for a missing or unreadable file. That frame is
                        // skipped, so the animation may hold fewer frames than the list.
                        Bitmap frame = BitmapFactory.decodeFile(new File(dir, String.valueOf(i)).getPath());
                        if (frame != null) {
                            animation.addFrame(new BitmapDrawable(activity.getResources(), frame), duration);
                        }
                    }
                    if (animation.getNumberOfFrames() == 0) {
                        Log.d(TAG, "playGif: no frame could be read");
                        return;
                    }
                    final ViewGroup rootView = activity.findViewById(android.R.id.content);
                    final ImageView imageView = new ImageView(activity);
                    imageView.setImageDrawable(animation);
                    rootView.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    animation.start();
                    // The overlay is removed after one pass: the duration times the frames
                    // actually added, e.g. 100 ms × 12 = 1200 ms. The long cast keeps the product
                    // from overflowing int.
                    imageView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rootView.removeView(imageView);
                        }
                    }, (long) duration * animation.getNumberOfFrames());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void download(String url, File file) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.close();
            input.close();
        } finally {
            // Disconnects even when the download throws; the exception propagates to
            // fetchFramesImage and ends the whole fetch.
            connection.disconnect();
        }
    }
}
