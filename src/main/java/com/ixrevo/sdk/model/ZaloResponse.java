package com.ixrevo.sdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the Zalo login check (actk.json): {"data": user id}.
 */
public class ZaloResponse {

    @SerializedName("data")
    private String data;

    public String getData() {
        return data;
    }
}
