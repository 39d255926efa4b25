/*
 * Sends a form-encoded POST through the shared OkHttp client, with headers describing the device,
 * app and selected character, and reports the body to the callback. Unlike the Retrofit tasks, the
 * request runs synchronously inside doInBackground, so the callback is invoked on the worker
 * thread. In encrypted mode a sign query parameter is added and the body is unwrapped as an
 * EncodedResponse. In plain mode the raw body is returned. The invite-friend constructor signs
 * with the given account id instead and reports a fixed "success".
 */
package com.ixrevo.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.ixrevo.sdk.Library;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.model.EncodedResponse;
import com.ixrevo.sdk.utils.DeviceUtils;
import com.ixrevo.sdk.utils.EncryptionUtils;
import com.ixrevo.sdk.utils.LibraryAppsFlyerUtil;
import com.ixrevo.sdk.utils.Utils;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostTask extends AsyncTask<Void, Void, Void> {
    /**
     * Selects both URL signing and EncodedResponse unwrapping; when false, the response body is
     * returned as-is.
     */
    private boolean isEncrypted;
    private Map<String, String> postParams;
    private String url;
    /**
     * The constructors without a callback leave this null, so setCallback must be called before
     * execute for any result to be delivered.
     */
    private Callback callback;
    /**
     * Only the two constructors that take an Activity set this. With the others it stays null and
     * is passed as null to the header helpers.
     */
    private Activity mActivity;

    public interface Callback {
        void onSuccess(String result);

        void onFailure(Throwable throwable);
    }

    public PostTask(Activity activity, String url, Map<String, String> postParams, boolean isEncrypted, Callback callback) {
        this.mActivity = activity;
        this.url = url;
        this.postParams = postParams;
        this.isEncrypted = isEncrypted;
        this.callback = callback;
    }

    /**
     * Only the seven-argument constructor sets it true, which switches signing to accountId and
     * replaces the decoded result with "success".
     */
    private boolean isInviteFriend = false;
    private String accountId;

    public PostTask(Activity activity, String url, Map<String, String> postParams, boolean isEncrypted, boolean isInviteFriend, String accountId, Callback callback) {
        this.url = url;
        this.postParams = postParams;
        this.isEncrypted = isEncrypted;
        this.callback = callback;
        this.isInviteFriend = isInviteFriend;
        this.accountId = accountId;
        this.mActivity = activity;
    }

    /**
     * No activity and no callback are set; results are dropped unless setCallback is used.
     */
    public PostTask(String url, Map<String, String> postParams, boolean isEncrypted) {
        this.url = url;
        this.postParams = postParams;
        this.isEncrypted = isEncrypted;
    }

    public PostTask(String url, boolean isEncrypted) {
        this.url = url;
        this.isEncrypted = isEncrypted;
    }

    public PostTask(String url) {
        // With only a URL, the task is unencrypted and has no parameters, so it sends an
        // empty-body POST and returns the raw response.
        this.url = url;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Log.d("TAG", "Vao day 5 ");
            Context context = Library.getApplicationContext();

            // Uses the shared client from RestfulApi, so its timeouts and interceptors apply here
            // too.
            OkHttpClient client = RestfulApi.getCommonClient();

            RequestBody body;
            if (postParams == null) {
                // A zero-length body with no content type keeps the method a POST when there are
                // no parameters.
                body = RequestBody.create(null, new byte[0]);
            } else {
                FormBody.Builder formBuilder = new FormBody.Builder();
                // Each map key becomes one form field, in the order the map's key set iterates.
                for (Iterator<String> iterator = postParams.keySet().iterator(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    formBuilder.add(key, postParams.get(key));
                }
                body = formBuilder.build();
            }

            // Supplies the app key, access token and character info for the headers.
            GameConfigManager config = GameConfigManager.getInstance();

            String responseString;
            if (isEncrypted) {
                Uri uri = Uri.parse(url);
                // Append a signature unless the URL already carries one
                if (uri.getQueryParameter("sign") == null) {
                    // Invite requests sign with the given account id instead of the default
                    // signature.
                    if (isInviteFriend) {
                        url = uri.buildUpon().appendQueryParameter("sign", EncryptionUtils.getSignedString(context, accountId)).build().toString();
                    } else {
                        url = uri.buildUpon().appendQueryParameter("sign", EncryptionUtils.getSignedString(context)).build().toString();
                    }
                }
                // execute() blocks until the response is read. onSuccess receives the body
                // whatever the HTTP status. Any exception, such as OkHttp rejecting a null header
                // value, goes to onFailure.
                responseString = client.newCall(
                        new Request.Builder()
                                .url(url)
                                .method("POST", body)
                                .addHeader("end-decv", Utils.stringNormalize(DeviceUtils.getDevice()))
                                .addHeader("end-osos", Utils.stringNormalize(DeviceUtils.getOSInfo()))
                                .addHeader("end-resls", Utils.stringNormalize(DeviceUtils.getResolution(mActivity)))
                                .addHeader("end-versd", Utils.stringNormalize(Utils.getSDKVersion(mActivity)))
                                .addHeader("X-Request", Utils.stringNormalize(config.getAppKey(context)))
                                .addHeader("end-verapp", Utils.stringNormalize(Utils.getGameVersion(mActivity)))
                                .addHeader("end-vercodea", Utils.stringNormalize(Utils.getGameVersionCode(mActivity)))
                                .addHeader("end-connec", Utils.stringNormalize(Utils.getNetwork(mActivity)))
                                .addHeader("end-toke", Utils.stringNormalize(config.getAccessToken()))
                                .addHeader("end-roled", Utils.stringNormalize( config.getCharacterInfo().getRoleId()))
                                .addHeader("end-aread", Utils.stringNormalize( config.getCharacterInfo().getAreaId()))
                                .addHeader("end-rolen", Utils.stringNormalize( config.getCharacterInfo().getRoleName()))
                                .addHeader("end-arean", Utils.stringNormalize( config.getCharacterInfo().getAreaName()))
                                .addHeader("end-oritat", Utils.stringNormalize("" + DeviceUtils.getScreenOrientation(mActivity)))
                                .addHeader("end-locole", Utils.stringNormalize(DeviceUtils.getLanguage()))
                                .addHeader("end-avtsid", Utils.stringNormalize(DeviceUtils.getAdvertisingID(mActivity)))
                                .addHeader("end-distbt", Utils.stringNormalize( Utils.getReferrer(mActivity)))
                                .addHeader("end-afpid", LibraryAppsFlyerUtil.getInstance().getAppsflyerId(mActivity))
                                .build()
                ).execute().body().string();

                // For invites the response body is read but ignored, and the listener always gets
                // "success".
                if (isInviteFriend) {
                    if (callback != null) {
                        callback.onSuccess("success");
                    }
                } else {
                    // Otherwise the body is parsed as an encoded envelope and only its decoded
                    // data is passed on. A parse failure goes to the catch.
                    EncodedResponse encodedResponse = EncodedResponse.parse(responseString);
                    if (callback != null) {
                        callback.onSuccess(encodedResponse.getDecodedData());
                    }
                }
            } else {
                // Same headers and body as the encrypted branch, but the URL gets no sign
                // parameter and the body is not unwrapped.
                responseString = client.newCall(
                        new Request.Builder()
                                .url(url)
                                .addHeader("end-decv", Utils.stringNormalize(DeviceUtils.getDevice()))
                                .addHeader("end-osos", Utils.stringNormalize(DeviceUtils.getOSInfo()))
                                .addHeader("end-resls", Utils.stringNormalize(DeviceUtils.getResolution(mActivity)))
                                .addHeader("end-versd", Utils.stringNormalize(Utils.getSDKVersion(mActivity)))
                                .addHeader("X-Request", Utils.stringNormalize(config.getAppKey(context)))
                                .addHeader("end-verapp", Utils.stringNormalize(Utils.getGameVersion(mActivity)))
                                .addHeader("end-vercodea", Utils.stringNormalize(Utils.getGameVersionCode(mActivity)))
                                .addHeader("end-connec", Utils.stringNormalize(Utils.getNetwork(mActivity)))
                                .addHeader("end-toke", Utils.stringNormalize(config.getAccessToken()))
                                .addHeader("end-roled", Utils.stringNormalize( config.getCharacterInfo().getRoleId()))
                                .addHeader("end-aread", Utils.stringNormalize( config.getCharacterInfo().getAreaId()))
                                .addHeader("end-rolen", Utils.stringNormalize( config.getCharacterInfo().getRoleName()))
                                .addHeader("end-arean", Utils.stringNormalize( config.getCharacterInfo().getAreaName()))
                                .addHeader("end-oritat", Utils.stringNormalize("" + DeviceUtils.getScreenOrientation(mActivity)))
                                .addHeader("end-locole", Utils.stringNormalize(DeviceUtils.getLanguage()))
                                .addHeader("end-avtsid", Utils.stringNormalize(DeviceUtils.getAdvertisingID(mActivity)))
                                .addHeader("end-distbt", Utils.stringNormalize( Utils.getReferrer(mActivity)))
                                .addHeader("end-afpid", LibraryAppsFlyerUtil.getInstance().getAppsflyerId(mActivity))
                                .method("POST", body)
                                .build()
                ).execute().body().string();
                if (this.callback != null) {
                    // The raw response string is delivered whatever the HTTP status.
                    this.callback.onSuccess(responseString);
                }
            }
        } catch (Exception e) {
            // Every error, from signing, header building, I/O or decoding, is printed and then
            // reported once through onFailure.
            e.printStackTrace();
            if (this.callback != null) {
                this.callback.onFailure(e);
            }
        }
        // The AsyncTask result is unused; results travel only through the callback.
        return null;
    }
}
