package com.ixrevo.sdk.model.giftimage;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A GIF overlay sent with a push (the "gif_data" extra): its frames' image URLs and how long each
 * frame shows.
 */
public class GifData {

    @SerializedName("frames")
    private List<String> frames;
    @SerializedName("duration")
    private int duration;

    /**
     * Keys: {"frames": [image URL, ...], "duration": milliseconds per frame}. Bad input or no
     * frames gives null.
     */
    public static GifData parse(String json) {
        try {
            GifData data = new Gson().fromJson(json, GifData.class);
            if (data != null && data.frames != null && !data.frames.isEmpty()) {
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<String> getFrames() {
        return frames;
    }

    public int getDuration() {
        return duration;
    }
}
