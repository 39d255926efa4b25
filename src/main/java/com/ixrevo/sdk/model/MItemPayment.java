package com.ixrevo.sdk.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One payment item; only its picture is read.
 */
public class MItemPayment {

    @SerializedName("urlPng")
    private String urlPng;

    /**
     * Keys: a JSON array of {"urlPng"}. Bad input gives null.
     */
    public static ArrayList<MItemPayment> parse(String json) {
        try {
            MItemPayment[] items = new Gson().fromJson(json, MItemPayment[].class);
            if (items != null) {
                return new ArrayList<>(Arrays.asList(items));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getUrlPng() {
        return urlPng;
    }
}
