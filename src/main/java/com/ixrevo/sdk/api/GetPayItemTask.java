/*
 * Fetches payment items for the given state, starts preloading each item's image into Glide's
 * cache, and hands the list to the listener. doInBackground only enqueues the Retrofit call.
 * Parsing, preloading and the listener call all happen in the Callback, so the activity must still
 * be usable when the response arrives. Errors while handling the response are turned into
 * onFailure.
 */
package com.ixrevo.sdk.api;

import android.app.Activity;
import android.os.AsyncTask;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixrevo.sdk.model.EncodedResponse;
import com.ixrevo.sdk.model.MItemPayment;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetPayItemTask extends AsyncTask<Void, Void, Void> {
    private Listener callback;
    private Activity mActivity;
    /**
     * Passed unchanged as the only request argument.
     */
    private String state = "";

    public interface Listener {
        void onSuccess(ArrayList<MItemPayment> item);

        void onFailure(Throwable throwable);
    }

    /**
     * The activity is the Glide context for the image preloads.
     */
    public GetPayItemTask(String state, Activity activity, Listener callback) {
        this.callback = callback;
        this.mActivity = activity;
        this.state = state;
    }

    @Override
    protected Void doInBackground(Void... args) {
        try {
            // Failures while creating or enqueuing the call are only printed by the outer catch
            // and never reach the listener.
            Call<EncodedResponse> call = RestfulApi.getInstance().getPayItem(state);
            call.enqueue(new Callback<EncodedResponse>() {
                @Override
                public void onResponse(Call<EncodedResponse> call, Response<EncodedResponse> response) {
                    try {
                        if (response.isSuccessful()) {
                            String decodedData = response.body().getDecodedData();
                            // If parse returns null, preloading is skipped and onSuccess still
                            // receives null.
                            ArrayList<MItemPayment> payItem = MItemPayment.parse(decodedData);
                            if (payItem != null) {
                                // Preload item images into the cache
                                for (int i = 0; i < payItem.size(); i++) {
                                    // submit(100, 100) starts an asynchronous load of a 100x100
                                    // centre-cropped bitmap, and the returned target is not kept.
                                    // The loop does not wait for the images, and onSuccess follows
                                    // at once. An exception from Glide here falls to the catch
                                    // below, so onFailure runs instead.
                                    Glide.with(mActivity)
                                            .asBitmap()
                                            .load(payItem.get(i).getUrlPng())
                                            .apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL))
                                            .submit(100, 100);
                                }
                            }
                            // Runs before any preload has completed; the images only fill the
                            // cache for later loads.
                            if (GetPayItemTask.this.callback != null) {
                                GetPayItemTask.this.callback.onSuccess(payItem);
                            }

                        } else {
                            if (GetPayItemTask.this.callback != null) {
                                // Non-2xx responses give a bare Exception without the status code.
                                GetPayItemTask.this.callback.onFailure(new Exception());
                            }
                        }
                    } catch (Exception e) {
                        if (GetPayItemTask.this.callback != null) {
                            GetPayItemTask.this.callback.onFailure(e);
                        }
                    }
                }

                @Override
                public void onFailure(Call<EncodedResponse> call, Throwable throwable) {
                    // Transport failures are passed through unchanged.
                    if (GetPayItemTask.this.callback != null) {
                        GetPayItemTask.this.callback.onFailure(throwable);
                    }
                }
            });
        } catch (Exception e) {
            // Only setup errors reach this point.
            e.printStackTrace();
        }
        return null;
    }
}
