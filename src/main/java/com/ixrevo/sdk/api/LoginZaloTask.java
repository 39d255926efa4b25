/*
 * Sends the first execute argument to the Zalo login verification endpoint and reports the body's
 * data string to the listener as a user id. The response is a ZaloResponse read directly, not an
 * encoded payload. The call is enqueued, so the result arrives through the Callback after the task
 * ends.
 */
package com.ixrevo.sdk.api;

import android.os.AsyncTask;
import android.util.Log;

import com.ixrevo.sdk.Library;
import com.ixrevo.sdk.model.ZaloResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginZaloTask extends AsyncTask<String, Void, Void> {
    private Listener callback;

    public interface Listener {
        void onSuccess(String userId);

        void onFailure(Throwable throwable);
    }

    public LoginZaloTask(Listener callback) {
        Log.d("TAG", "Login Zalo task");
        this.callback = callback;
    }


    @Override
    protected Void doInBackground(String... params) {
        Library.getApplicationContext();
        Call<ZaloResponse> call = RestfulApi.getInstance().getVerifyLoginZalo(params[0]);
        call.enqueue(new Callback<ZaloResponse>() {
            @Override
            public void onResponse(Call<ZaloResponse> call, Response<ZaloResponse> response) {
                try {
                    if (response.isSuccessful()) {
                        // A 2xx response with no body throws here and is reported through
                        // onFailure.
                        String userId = response.body().getData();
                        if (LoginZaloTask.this.callback != null) {
                            LoginZaloTask.this.callback.onSuccess(userId);
                        }
                    } else {
                        if (LoginZaloTask.this.callback != null) {
                            // Non-2xx responses give a bare Exception with no status code.
                            LoginZaloTask.this.callback.onFailure(new Exception());
                        }
                    }
                } catch (Exception e) {
                    if (LoginZaloTask.this.callback != null) {
                        LoginZaloTask.this.callback.onFailure(e);
                    }
                }
            }

            @Override
            public void onFailure(Call<ZaloResponse> call, Throwable throwable) {
                if (LoginZaloTask.this.callback != null) {
                    // Network failures are forwarded unchanged.
                    LoginZaloTask.this.callback.onFailure(throwable);
                }
            }
        });
        return null;
    }
}
