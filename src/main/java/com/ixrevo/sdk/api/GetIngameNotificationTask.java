/*
 * Requests the in-game notification list, parses the decoded payload into IngameNoti objects and
 * passes the list to the listener. The call is enqueued, so the outer try only covers building and
 * enqueuing the request. All response handling and error reporting happen in the Callback.
 */
package com.ixrevo.sdk.api;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.ixrevo.sdk.Library;
import com.ixrevo.sdk.model.EncodedResponse;
import com.ixrevo.sdk.model.IngameNoti;
import com.ixrevo.sdk.utils.EncryptionUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetIngameNotificationTask extends AsyncTask<Void, Void, Void> {
    private Listener callback;
    private Activity mActivity;

    public interface Listener {
        void onSuccess(ArrayList<IngameNoti> notifications);

        void onFailure(Throwable throwable);
    }

    public GetIngameNotificationTask(Activity activity, Listener callback) {
        this.callback = callback;
        this.mActivity = activity;
    }

    @Override
    protected Void doInBackground(Void... args) {
        try {
            EncryptionUtils.getSignedString(Library.getApplicationContext());
            // The request takes no arguments.
            Call<EncodedResponse> call = RestfulApi.getInstance().getIngameNotiList();
            call.enqueue(new Callback<EncodedResponse>() {
                @Override
                public void onResponse(Call<EncodedResponse> call, Response<EncodedResponse> response) {
                    try {
                        // Non-2xx responses produce a bare Exception with no message, so the
                        // listener cannot tell the status code.
                        if (response.isSuccessful()) {
                            String decodedData = response.body().getDecodedData();
                            Log.e("TAG", "response :" + decodedData);
                            // An empty list is still delivered through onSuccess; only parse or
                            // decode errors become failures.
                            ArrayList<IngameNoti> notifications = IngameNoti.parse(decodedData);
                            // The guard keeps get(0) from throwing on an empty list.
                            if (!notifications.isEmpty()) {
                                Log.e("Vao day =] dis", notifications.get(0).getText());
                            }
                            if (GetIngameNotificationTask.this.callback != null) {
                                GetIngameNotificationTask.this.callback.onSuccess(notifications);
                            }
                        } else {
                            if (GetIngameNotificationTask.this.callback != null) {
                                GetIngameNotificationTask.this.callback.onFailure(new Exception());
                            }
                        }
                    } catch (Exception e) {
                        // Also catches a null body on a 2xx response, which throws when
                        // getDecodedData is called.
                        if (GetIngameNotificationTask.this.callback != null) {
                            GetIngameNotificationTask.this.callback.onFailure(e);
                        }
                    }
                }

                @Override
                public void onFailure(Call<EncodedResponse> call, Throwable throwable) {
                    // The error message is logged before the listener is told.
                    Log.e("TAG", "failed :" + throwable.getMessage());
                    if (GetIngameNotificationTask.this.callback != null) {
                        GetIngameNotificationTask.this.callback.onFailure(throwable);
                    }
                }
            });
        } catch (Exception e) {
            // Errors here come only from setting up the call, and the listener is not notified of
            // them.
            e.printStackTrace();
        }
        return null;
    }
}
