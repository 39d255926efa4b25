package com.ixrevo.sdk.model;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixrevo.sdk.utils.EncryptionUtils;

/**
 * The servers' encoded answer: {"data": Base64 of the Blowfish-encrypted text}.
 */
public class EncodedResponse {

    @SerializedName("data")
    private String data;

    /**
     * Returns null when the text is not such a JSON object.
     */
    public static EncodedResponse parse(String json) {
        try {
            return new Gson().fromJson(json, EncodedResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Base64 first, then Blowfish; null when there is no data.
     */
    public String getDecodedData() {
        if (data == null) {
            return null;
        }
        byte[] baseDecode = Base64.decode(data, Base64.DEFAULT);
        return EncryptionUtils.decryptionDataBlowfish(baseDecode);
    }
}
