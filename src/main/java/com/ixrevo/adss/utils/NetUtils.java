/*
 * Static helpers that start one asynchronous GET, POST or PUT through NetService and choose, per
 * call, whether the encryption handling is on. Each helper rejects an empty URL and puts in a
 * callback that ignores results when none is given. It then builds a fresh service with the flag
 * and enqueues the call, so results arrive only through the callback.
 */
package com.ixrevo.adss.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NetUtils {
    /**
     * No-op callback used when a caller passes null, so that enqueue always has a callback.
     */
    static Callback<ResponseBody> callbackDefault = new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {

        }
    };

    /**
     * Unlike getAsync and putAsync, this method throws on an empty URL, and it rethrows any
     * failure while setting up the call after printing it. Network errors still go to the
     * callback, not to the caller.
     */
    public static void postAsync(Context context, String urlRequest,
                                HashMap<String, String> params, Callback<ResponseBody> callback,
                                boolean isEncrypt)
            throws Exception {
        try {
            if (TextUtils.isEmpty(urlRequest)) {
                throw new Exception("URL request is empty");
            }
            if (callback == null) callback = callbackDefault;

            // A null map selects the overload without @QueryMap, so the URL is posted with no
            // added query parameters.
            if (params != null) {
                NetService
                        .getInstance(context)
                        .encryptEnable(isEncrypt)
                        .getRequestService()
                        .post(urlRequest, params)
                        .enqueue(callback);
            } else {
                NetService
                        .getInstance(context)
                        .encryptEnable(isEncrypt)
                        .getRequestService()
                        .post(urlRequest)
                        .enqueue(callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Posts with no parameters and the no-op callback, so the response is discarded.
     */
    public static void postAsync(Context context, String urlRequest, boolean isEncrypt)
            throws Exception {
        postAsync(context, urlRequest, null, null, isEncrypt);
    }

    /**
     * An empty URL is only logged and the method returns; setup failures are printed, not thrown.
     */
    public static void getAsync(Context context, String urlRequest,
                               Callback<ResponseBody> callback, boolean isEncrypt) {
        try {
            if (TextUtils.isEmpty(urlRequest)) {
                Log.d("NetUtils", "getAsync: URL request is empty");
                return;
            }
            if (callback == null) callback = callbackDefault;
            NetService
                    .getInstance(context)
                    .encryptEnable(isEncrypt)
                    .getRequestService()
                    .get(urlRequest)
                    .enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as getAsync, but sends params as query parameters with PUT.
     */
    public static void putAsync(Context context, String urlRequest,
                               HashMap<String, String> params, Callback<ResponseBody> callback,
                               boolean isEncrypt) {
        try {
            if (TextUtils.isEmpty(urlRequest)) {
                Log.d("NetUtils", "putAsync: URL request is empty");
                return;
            }
            if (callback == null) callback = callbackDefault;

            NetService
                    .getInstance(context)
                    .encryptEnable(isEncrypt)
                    .getRequestService()
                    .put(urlRequest, params)
                    .enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
