/*
 * Builds Retrofit services for the SDK's HTTP calls and changes each request and response as it
 * passes through. getRequestService assembles a fresh OkHttpClient whose HttpInterceptor adds
 * device and user headers and, when encryption is on, appends a "sign" query parameter and turns
 * an encoded response body back into plain text before Retrofit sees it. The flag has to be set
 * through encryptEnable() before getRequestService() is called, because it is copied into the
 * interceptor only when the client is built. BaseService declares the generic GET, POST and PUT
 * calls that NetUtils drives.
 */
package com.ixrevo.adss.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.ixrevo.adss.AdsManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public class NetService {

    private static NetService INSTANCE;
    private boolean encryptEnable = false;
    private final Context context;

    public NetService(Context context) {
        this.context = context;
    }

    /**
     * Returns INSTANCE when it is set and otherwise a new NetService on the given context; this
     * method does not store what it creates, so a flag set on one returned object does not reach
     * the object returned by the next call.
     */
    public static NetService getInstance(Context context) {
        return INSTANCE == null ? new NetService(context) : INSTANCE;
    }

    /**
     * Builds a new client and service on every call. Interceptors run in the order they are added:
     * HttpInterceptor changes the request before the logging interceptor prints it, while on the
     * way back the logger sees the raw body before HttpInterceptor decodes it.
     */
    public BaseService getRequestService() {
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .readTimeout(20, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS);
            HttpInterceptor httpInterceptor = new HttpInterceptor(context);
            // The flag is copied at this point, so a later encryptEnable() call does not affect a
            // service that is already built.
            httpInterceptor.encryptEnable = encryptEnable;
            builder.addInterceptor(httpInterceptor);
            // Full body logging is added only when DebugConfigs reports debug mode for this
            // context.
            if (DebugConfigs.isDebugEnable(context)) {
                HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                builder.addInterceptor(loggingInterceptor);
            }
            OkHttpClient okHttpClient = builder.build();

            // A relative @Url is resolved against Constants.DOMAIN, and an absolute @Url replaces
            // it.
            Retrofit adapter = new Retrofit.Builder()
                    .baseUrl(Constants.DOMAIN)
                    .client(okHttpClient)
                    .build();
            return adapter.create(BaseService.class);
        } catch (Exception e) {
            e.printStackTrace();
            // This fallback is used if building fails. It has a default client with no
            // interceptors, so requests sent through it carry none of the headers, no sign
            // parameter and no body decoding.
            Retrofit adapter = new Retrofit.Builder()
                    .baseUrl(Constants.DOMAIN)
                    .build();
            return adapter.create(BaseService.class);
        }
    }

    /**
     * Returns this so the flag can be chained before getRequestService(), as NetUtils does.
     */
    public NetService encryptEnable(boolean encryptEnable) {
        this.encryptEnable = encryptEnable;
        return this;
    }

    static class HttpInterceptor implements Interceptor {
        private static final String TAG = "HttpInterceptor";
        private Context mContext;
        private boolean encryptEnable = false;


        public HttpInterceptor(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            // Works on a copy of the outgoing request. Header and URL changes go into this
            // builder, and the request from the chain is left as it was.
            Request.Builder builder = chain.request().newBuilder();
            // Any exception while collecting header values is swallowed, so the request still goes
            // out with whatever headers were added before the failure.
            try {
                // Utils.getAdvertisingID blocks this thread until its lookup thread finishes, and
                // it builds its result by string concatenation, so the value is not null here.
                String advertisingId = Utils.getAdvertisingID(mContext);
                if (advertisingId != null)
                    builder.addHeader(Constants.ADVER_ID, advertisingId);
                if (AdsManager.getApiKey() != null) {
                    builder.addHeader(Constants.KEY_API, AdsManager.getApiKey());
                }

                builder.addHeader(Constants.OS_VERSION, Utils.getVersionOS(mContext));
                builder.addHeader(Constants.NETWORK_TYPE, Utils.getNetworkType(mContext));
                builder.addHeader(Constants.LOG_LANGUAGE, Utils.getLanguage(mContext));
                String resolution = DeviceUtils.getMarResolution(mContext);
                Log.d(TAG, "resolution : " + resolution);
                builder.addHeader(Constants.LOG_RESOLUTION, resolution);
                builder.addHeader(Constants.LOG_SDK_VERSION, Constants.SDK_VERSION);


                if (AdsManager.getUserId() != null) {
                    builder.addHeader(Constants.USER_ID, AdsManager.getUserId());
                }


                // For POST only, header() replaces the USER_ID added above instead of adding a
                // second value, and the package name header is attached.
                if (chain.request().method().equalsIgnoreCase("post") && AdsManager.getUserId() != null &&
                        Utils.getPackageName(mContext) != null) {
                    builder.header(Constants.USER_ID, AdsManager.getUserId());
                    builder.addHeader(Constants.LOG_PACKAGE_NAME, Utils.getPackageName(mContext));

                }

                // Append a "sign" query parameter when encryption is on and the URL has none
                if (encryptEnable) {
                    String raw = chain
                            .request()
                            .url()
                            .toString();
                    Uri u = Uri.parse(raw);
                    // An existing sign parameter is left alone, so a URL that already carries one
                    // is not signed twice.
                    if (u.getQueryParameter("sign") == null)
                        u = u.buildUpon().appendQueryParameter("sign", EncryptionUtils.getSignString(mContext)).build();
                    builder.url(u.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Request request = builder
                    .build();
            Log.i(TAG, "Request URL: " + request.url());
            Response response = chain.proceed(request);
            try {
                // string() reads the whole body and consumes it, which is why a new ResponseBody
                // is built from the string below instead of passing the original on.
                String bodyString = response.body().string();
                MediaType contentType = response.body().contentType();
                if (!TextUtils.isEmpty(bodyString) && encryptEnable){
                    // A body that parses as a JSON object is taken as plain text. Anything else
                    // goes through EncryptionUtils.hexToASCII, is Base64-decoded, and the bytes
                    // are handed to EncryptionUtils.decryptionDataBlowfish.
                    if (!isJsonString(bodyString)) {
                        try {
                            byte[] data = Base64.decode(EncryptionUtils
                                    .hexToASCII(bodyString), Base64.DEFAULT);
                            String decrypted = EncryptionUtils.decryptionDataBlowfish(data);
                            // A null result from decryption keeps the original text, and decoding
                            // exceptions are logged and also keep it.
                            if (decrypted != null) {
                                bodyString = decrypted;
                            }
                        } catch (NumberFormatException e) {
                            LogUtils.loge(mContext, e);
                        } catch (Exception e) {
                            LogUtils.loge(mContext, e);
                        }
                    }
                }
                // The rebuilt response keeps the original status and headers and the original
                // content type.
                if (!TextUtils.isEmpty(bodyString)) {
                    ResponseBody mResponseBody = ResponseBody
                            .create(contentType, bodyString);
                    return response
                            .newBuilder()
                            .body(mResponseBody)
                            .build();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        /**
         * Convert string to jsonObject to check isJson
         *
         * @param src
         * @return
         */
        private boolean isJsonString(String src) {
            // Only a top-level JSON object passes; a JSON array or a bare value returns false.
            try {
                new JSONObject(src);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    interface BaseService {
        @GET
        Call<ResponseBody> get(@Url String URL);

        @POST
        Call<ResponseBody> post(@Url String URL);

        @POST
        Call<ResponseBody> post(@Url String URL, @QueryMap HashMap<String, String> parameters);

        @PUT
        Call<ResponseBody> put(@Url String URL, @QueryMap HashMap<String, String> parameters);
    }
}
