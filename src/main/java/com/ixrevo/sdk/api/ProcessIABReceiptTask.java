package com.ixrevo.sdk.api;

import android.os.AsyncTask;

import org.json.JSONObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Sends a Google Play purchase to the server for verification. The receipt is a JSON object with
 * the purchase's itemType, signature and originalJson; the state goes in the query string. The
 * server's answer goes to the callback.
 */
public class ProcessIABReceiptTask extends AsyncTask<Void, Void, Void> {
    private String state;
    private String itemType;
    private String signature;
    private String originalJson;
    private Callback<ResponseBody> callback;

    public ProcessIABReceiptTask(String state, String itemType, String signature, String originalJson, Callback<ResponseBody> callback) {
        this.state = state;
        this.itemType = itemType;
        this.signature = signature;
        this.originalJson = originalJson;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            JSONObject receipt = new JSONObject();
            receipt.put("itemType", itemType);
            receipt.put("signature", signature);
            receipt.put("originalJson", originalJson);

            Call<ResponseBody> call = RestfulApi.getInstance().processGooglePayment(receipt.toString(), state);
            call.enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
