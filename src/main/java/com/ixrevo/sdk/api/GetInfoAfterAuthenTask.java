/*
 * Fetches account data after login with a signed request, applies the returned settings to shared
 * SDK state, and then reports a UserInfo to the listener. doInBackground only builds the signature
 * and enqueues the Retrofit call, so the task finishes at once and every result arrives later
 * through the Callback. A 200 response is decoded to JSON. Only when it carries a saveLogin key
 * are user info, notification ids, popup, ad, dashboard and news-link values written to
 * GameConfigManager, NotificationUtils and Preference. If the payload lacks that key, onSuccess
 * still runs, with a null UserInfo.
 */
package com.ixrevo.sdk.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixrevo.sdk.Library;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.model.EncodedResponse;
import com.ixrevo.sdk.model.UserInfo;
import com.ixrevo.sdk.utils.Constants;
import com.ixrevo.sdk.utils.EncryptionUtils;
import com.ixrevo.sdk.utils.NotificationUtils;
import com.ixrevo.sdk.utils.Preference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetInfoAfterAuthenTask extends AsyncTask<Void, Void, Void> {
    /**
     * May be null; every delivery below checks it first, so a null listener makes the request
     * silent.
     */
    private Listener callback;

    public interface Listener {
        void onSuccess(UserInfo userInfo);

        void onFailure(Throwable throwable);
    }

    public GetInfoAfterAuthenTask(Listener callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... args) {
        // The signature is computed on the worker thread before the call is created, because it is
        // passed as the request argument.
        final String sign = EncryptionUtils.getSignedString(Library.getApplicationContext());
        Call<EncodedResponse> call = RestfulApi.getInstance().getInfoAfterAuthen(sign);
        call.enqueue(new Callback<EncodedResponse>() {
            @Override
            public void onResponse(Call<EncodedResponse> call, Response<EncodedResponse> response) {
                Log.d("GetInfoAfterAuthenTask", "onResponse: GetInfoAfterAuthenTask");
                // Stays null when saveLogin or userInfo is missing, and onSuccess then receives
                // null rather than a failure.
                UserInfo userInfo = null;
                Context context = Library.getApplicationContext();
                try {
                    // Only an exact 200 with a body is processed; any other status, including
                    // other 2xx codes such as 201, takes the failure branch.
                    if (response.code() == 200 && response.body() != null) {
                        String data = response.body().getDecodedData();
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            // Without saveLogin nothing below is applied, and the code falls
                            // through to onSuccess(null).
                            if (jsonObject.has("saveLogin")) {
                                jsonObject.getString("saveLogin");
                                if (jsonObject.has("userInfo")) {
                                    userInfo = UserInfo.parse(jsonObject.getString("userInfo"));
                                }
                                // ntf is read with getString and parsed again, so an array value
                                // and a string holding array text both work.
                                if (jsonObject.has("ntf")) {
                                    String ntf = jsonObject.getString("ntf");
                                    JSONArray jsonArray = new JSONArray(ntf);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject ntfEntry = jsonArray.getJSONObject(i);
                                        // Entries missing either key are skipped. For example,
                                        // [{"id":5,"noti":true},{"id":6}] registers id 5 only and
                                        // sets the unread flag.
                                        if (ntfEntry.has("id") && ntfEntry.has("noti")) {
                                            if (ntfEntry.getBoolean("noti")) {
                                                NotificationUtils.addNtf(context, ntfEntry.getInt("id"));
                                                GameConfigManager.getInstance().setHasUnreadNotifications(true);
                                            }
                                        }
                                    }
                                } else {
                                    // An absent ntf clears the unread flag. An ntf array with no
                                    // flagged entry leaves the earlier value unchanged.
                                    GameConfigManager.getInstance().setHasUnreadNotifications(false);
                                }
                                if (jsonObject.has("show_pu")) {
                                    Boolean show_pu = jsonObject.getBoolean("show_pu");
                                    GameConfigManager.getInstance().setShowPopup(show_pu);
                                }
                                if (jsonObject.has("show_qc")) {
                                    Boolean show_ad = Boolean.valueOf(false);
                                    try {
                                        // If show_qc is not a boolean, the catch reads it as an
                                        // int: 0 gives false and any other number, for example 2,
                                        // gives true.
                                        show_ad = Boolean.valueOf(jsonObject.getBoolean("show_qc"));
                                    } catch (Exception e) {
                                        // show_qc may also come as an int flag
                                        Log.d("AfterAuthen", "onResponse: show_qc not boolean");
                                        // If the value is neither a boolean nor an int, this
                                        // throws JSONException, which reaches the outer JSON catch
                                        // and ends in onFailure. Settings applied before that
                                        // point stay applied.
                                        int val = jsonObject.getInt("show_qc");
                                        if (val == 0)
                                            show_ad = Boolean.valueOf(false);
                                        else
                                            show_ad = Boolean.valueOf(true);
                                    }

                                    GameConfigManager.getInstance().setShowAd(show_ad.booleanValue());
                                    // Stored in preferences as well as in memory, so the ad flag
                                    // outlives this config instance.
                                    Preference.save(context, Constants.SHARED_PREF_SHOW_ADS, show_ad.booleanValue());
                                }
                                if (jsonObject.has("enable_dashboard")) {
                                    Preference.save(context, Constants.SHARED_PREF_DB_ENABLED, jsonObject.getBoolean("enable_dashboard"));
                                } else {
                                    // An absent key deletes the stored flag instead of leaving a
                                    // value from an earlier login.
                                    Preference.remove(context, Constants.SHARED_PREF_DB_ENABLED);
                                }
                                if (jsonObject.has("new_link")) {
                                    GameConfigManager.getInstance().setNewsEventUrl(jsonObject.getString("new_link"));
                                }
                            }
                        } catch (JSONException e) {
                            // Parse or type errors report failure and return, so onSuccess is
                            // skipped. Writes made before the error are not rolled back.
                            if (GetInfoAfterAuthenTask.this.callback != null) {
                                GetInfoAfterAuthenTask.this.callback.onFailure(e);
                            }
                            return;
                        }
                        if (GetInfoAfterAuthenTask.this.callback != null) {
                            GetInfoAfterAuthenTask.this.callback.onSuccess(userInfo);
                        }
                    } else if (GetInfoAfterAuthenTask.this.callback != null) {
                        // Because this is an else-if on the callback, a non-200 response with no
                        // listener is not even logged.
                        Log.d("TAG", "ERROR when " + response.code());
                        GetInfoAfterAuthenTask.this.callback.onFailure(new Exception());
                    }
                } catch (Exception e2) {
                    // Catches other runtime errors in this branch, such as one raised while
                    // decoding the body.
                    if (GetInfoAfterAuthenTask.this.callback != null) {
                        GetInfoAfterAuthenTask.this.callback.onFailure(e2);
                    }
                    e2.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<EncodedResponse> call, Throwable throwable) {
                // Transport-level failures, such as no connection or a timeout, are passed on
                // unchanged.
                if (GetInfoAfterAuthenTask.this.callback != null) {
                    GetInfoAfterAuthenTask.this.callback.onFailure(throwable);
                }
            }
        });
        // Returns before the response exists; the AsyncTask result carries nothing.
        return null;
    }
}
