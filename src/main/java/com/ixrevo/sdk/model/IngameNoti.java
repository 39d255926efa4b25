package com.ixrevo.sdk.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One scrolling notice: HTML text, type 1 (open the link in the browser) or 2 (open it in a
 * dialog), and the link.
 */
public class IngameNoti {

    @SerializedName("text")
    private String text;
    @SerializedName("type")
    private int type;
    @SerializedName("link")
    private String link;

    /**
     * Keys: a JSON array of {"text", "type", "link"}. Bad input gives an empty list.
     */
    public static ArrayList<IngameNoti> parse(String json) {
        ArrayList<IngameNoti> list = new ArrayList<>();
        try {
            IngameNoti[] items = new Gson().fromJson(json, IngameNoti[].class);
            if (items != null) {
                list.addAll(Arrays.asList(items));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public String getLink() {
        return link;
    }
}
