/*
 * Fetches game information before login with a signed request and hands the parsed Game to the
 * listener. doInBackground only enqueues the Retrofit call, so the outcome arrives through the
 * Callback after the task has finished.
 */
package com.ixrevo.sdk.api;

import android.os.AsyncTask;
import android.util.Log;

import com.ixrevo.sdk.Library;
import com.ixrevo.sdk.model.EncodedResponse;
import com.ixrevo.sdk.model.Game;
import com.ixrevo.sdk.utils.EncryptionUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetInfoBeforeAuthenTask extends AsyncTask<Void, Void, Void> {
    private Listener callback;

    public interface Listener {
        void onSuccess(Game game);

        void onFailure(Throwable throwable);
    }

    public GetInfoBeforeAuthenTask(Listener callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... args) {
        // The signature is built from the application context and sent as the request argument.
        final String sign =  EncryptionUtils.getSignedString(Library.getApplicationContext());
        Call<EncodedResponse> call = RestfulApi.getInstance().getInfoBeforeAuthen(sign);
        call.enqueue(new Callback<EncodedResponse>() {
            @Override
            public void onResponse(Call<EncodedResponse> call, Response<EncodedResponse> response) {
                try {
                    // isSuccessful accepts any 2xx code, not only 200. A null body then throws
                    // inside this try and ends in onFailure.
                    if (response.isSuccessful()) {
                        Game game = Game.parse(response.body().getDecodedData());
                        if (GetInfoBeforeAuthenTask.this.callback != null) {
                            GetInfoBeforeAuthenTask.this.callback.onSuccess(game);
                        }
                        // Logged only after the listener has returned.
                        Log.e("TAG", "Successful");
                    } else {
                        if (GetInfoBeforeAuthenTask.this.callback != null) {
                            GetInfoBeforeAuthenTask.this.callback.onFailure(new Exception());
                        }
                        Log.e("TAG", "Not Successful");
                    }
                } catch (Exception e) {
                    // Covers decoding and Game.parse errors as well as a missing body.
                    if (GetInfoBeforeAuthenTask.this.callback != null) {
                        GetInfoBeforeAuthenTask.this.callback.onFailure(e);
                    }
                }
            }

            @Override
            public void onFailure(Call<EncodedResponse> call, Throwable throwable) {
                // Network or conversion failures from Retrofit go straight to the listener.
                if (GetInfoBeforeAuthenTask.this.callback != null) {
                    GetInfoBeforeAuthenTask.this.callback.onFailure(throwable);
                }
            }
        });
        return null;
    }
 }
