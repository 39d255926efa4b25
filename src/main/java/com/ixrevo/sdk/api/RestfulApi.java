/*
 * Builds a lazily created shared Retrofit client for the game service and exposes one wrapper per
 * endpoint. Each wrapper returns a Retrofit Call that has not run yet, so the caller must enqueue
 * or execute it. Every request passes through three OkHttp interceptors in the order they were
 * added. The first attaches device, app and session headers read from DeviceUtils, Utils and
 * GameConfigManager. The second replays cookies kept in preferences, and the third saves cookies
 * from Set-Cookie responses under the same preference key so that later requests carry them.
 */
package com.ixrevo.sdk.api;

import android.content.Context;
import android.util.Base64;

import com.ixrevo.sdk.Library;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.model.EncodedResponse;
import com.ixrevo.sdk.model.LoginResponse;
import com.ixrevo.sdk.model.ZaloResponse;
import com.ixrevo.sdk.utils.Constants;
import com.ixrevo.sdk.utils.DeviceUtils;
import com.ixrevo.sdk.utils.EncryptionUtils;
import com.ixrevo.sdk.utils.LibraryAppsFlyerUtil;
import com.ixrevo.sdk.utils.Preference;
import com.ixrevo.sdk.utils.Utils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class RestfulApi {

    private static final String API_BASE_URL ="https://api.gameservice.example";


    /**
     * Retrofit-generated implementation of PlfRestService; every public wrapper below delegates to
     * it.
     */
    private PlfRestService restService;

    private static Retrofit retrofit;

    private static RestfulApi INSTANCE;

    /**
     * Parses responseData as JSON, Base64-decodes the "data" string and returns whatever
     * EncryptionUtils.decryptionDataBlowfish gives for those bytes. It returns null when the JSON
     * has no "data" key or cannot be parsed. Invalid Base64 makes Base64.decode throw
     * IllegalArgumentException, which is not caught here.
     */
    static String decode(String responseData) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(responseData);
            if (jsonObject.has("data")) {
                byte[] baseDecode = Base64.decode(jsonObject.getString("data"), Base64.DEFAULT);

                return EncryptionUtils.decryptionDataBlowfish(baseDecode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static RestfulApi getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RestfulApi();
        }
        return INSTANCE;
    }

    /**
     * Gson converts the bodies, and the client from getCommonClient means every PlfRestService
     * call carries the interceptor headers and cookies.
     */
    private RestfulApi() {
        OkHttpClient client = getCommonClient();

        retrofit = new Retrofit.Builder()
                .baseUrl(API_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();

        restService = retrofit.create(PlfRestService.class);
    }

    /**
     * Returns a new client on each call. Application interceptors run in the order they were
     * added, so headers and cookies are on the request before it is sent. On the way back, the
     * cookie-saving interceptor sees the response before the other two.
     */
    static OkHttpClient getCommonClient() {
        return new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Context context = Library.getApplicationContext();
                        GameConfigManager gameConfigManager = GameConfigManager.getInstance();

                        Request original = chain.request();

                        // These headers are sent on every request, each value passed through
                        // Utils.stringNormalize. addHeader appends, so a header of the same name
                        // already on the request stays alongside the new one.
                        Request.Builder requestBuilder = original.newBuilder()
                                .addHeader("end-decv", Utils.stringNormalize(DeviceUtils.getDevice()))
                                .addHeader("end-osos", Utils.stringNormalize(DeviceUtils.getOSInfo()))
                                .addHeader("end-resls", Utils.stringNormalize(DeviceUtils.getResolution(context)))

                                .addHeader("end-versd", Utils.stringNormalize(Utils.getSDKVersion(context)))
                                .addHeader("end-verapp", Utils.stringNormalize(Utils.getGameVersion(context)))
                                .addHeader("end-vercodea", Utils.stringNormalize(Utils.getGameVersionCode(context)))

                                .addHeader("end-connec", Utils.stringNormalize(Utils.getNetwork(context)))
                                .addHeader("end-oritat", Utils.stringNormalize(DeviceUtils.getScreenOrientation(context)+""))
                                .addHeader("end-distbt", Utils.stringNormalize(Utils.getReferrer(context)))

                                .addHeader("end-locole", Utils.stringNormalize(DeviceUtils.getLanguage()))
                                .addHeader("end-avtsid", Utils.stringNormalize(DeviceUtils.getAdvertisingID(context)));

                        // From here on, each header is added only when its source value is
                        // non-null, so requests made while a value is null simply lack that
                        // header.
                        if (GameConfigManager.getInstance().getAppKey(context) != null) {
                            requestBuilder.addHeader("X-Request", Utils.stringNormalize(GameConfigManager.getInstance().getAppKey(context)));
                        }
                        if (gameConfigManager.getAccessToken() != null) {
                            requestBuilder.addHeader("end-toke", Utils.stringNormalize(gameConfigManager.getAccessToken()));
                        }
                        if (gameConfigManager.getCharacterInfo().getRoleId() != null) {
                            requestBuilder.addHeader("end-roled", Utils.stringNormalize(gameConfigManager.getCharacterInfo().getRoleId()));
                        }
                        if (gameConfigManager.getCharacterInfo().getAreaId() != null) {
                            requestBuilder.addHeader("end-aread", Utils.stringNormalize(gameConfigManager.getCharacterInfo().getAreaId()));
                        }
                        if (gameConfigManager.getCharacterInfo().getRoleName() != null) {
                            requestBuilder.addHeader("end-rolen", Utils.stringNormalize(gameConfigManager.getCharacterInfo().getRoleName()));
                        }
                        if (gameConfigManager.getCharacterInfo().getAreaName() != null) {
                            requestBuilder.addHeader("end-arean", Utils.stringNormalize(gameConfigManager.getCharacterInfo().getAreaName()));
                        }

                        if (LibraryAppsFlyerUtil.getInstance().getAppsflyerId(context) != null) {
                            // Unlike the other headers, this one is added without
                            // Utils.stringNormalize.
                            requestBuilder.addHeader("end-afpid", LibraryAppsFlyerUtil.getInstance().getAppsflyerId(context));
                        }

                        Request request = requestBuilder.build();
                        return chain.proceed(request);
                    }
                })
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {

                        Context context = Library.getApplicationContext();
                        Request.Builder requestBuilder = chain.request().newBuilder();
                        // The empty default means no Cookie header is sent when nothing is stored.
                        // Each stored name=value becomes its own Cookie header, in HashSet
                        // iteration order.
                        Set<String> storedCookies = Preference.getStringSet(context, Constants.SHARED_PREF_COOKIES, new HashSet<String>());
                        Iterator<String> it = storedCookies.iterator();
                        while (it.hasNext()) {
                            requestBuilder.addHeader("Cookie", it.next());
                        }
                        Request request = requestBuilder.build();
                        return chain.proceed(request);
                    }
                })
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();
                        Response response = chain.proceed(original);
                        // The stored cookies change only when a response carries at least one
                        // Set-Cookie header. Responses without one leave the previous set in
                        // place. Each header's name=value, without its attributes, replaces the
                        // stored cookie of that name; the others are kept.
                        if (!response.headers("Set-Cookie").isEmpty()) {
                            Context context = Library.getApplicationContext();
                            // Works on a copy, so the set returned by Preference.getStringSet is
                            // not changed in place before it is saved.
                            HashSet<String> cookies = new HashSet<>(Preference.getStringSet(context, Constants.SHARED_PREF_COOKIES, new HashSet<String>()));

                            for (String header : response.headers("Set-Cookie")) {
                                // Example: "sid=abc; Path=/" gives cookie "sid=abc" and name
                                // "sid=", which removes a stored "sid=old" before "sid=abc" is
                                // added. The trailing "=" keeps "sid" from matching a stored
                                // "sidx=1".
                                String cookie = header.split(";")[0].trim();
                                String name = cookie.split("=")[0] + "=";
                                for (Iterator<String> old = cookies.iterator(); old.hasNext(); ) {
                                    if (old.next().startsWith(name)) {
                                        old.remove();
                                    }
                                }
                                cookies.add(cookie);
                            }
                            Preference.save(context, Constants.SHARED_PREF_COOKIES, cookies);
                        }
                        return response;
                    }
                })
                .build();
    }

    public Call<EncodedResponse> getPayItem(String channelId) {
        return restService.getPayItem(channelId);
    }

    public Call<ResponseBody> saveEventClient(String data) {
        return restService.saveEventClient(data);
    }

    /**
     * The signature is sent as the "sign" query parameter.
     */
    public Call<EncodedResponse> getInfoBeforeAuthen(String sign) {
        return restService.getInfoBeforeAuthen(sign);
    }

    public Call<EncodedResponse> getInfoAfterAuthen(String sign) {
        return restService.getInfoAfterAuthen(sign);
    }

    public Call<ResponseBody> registerTokenAnd(String token) {
        return restService.registerTokenAnd(token);
    }

    public Call<ResponseBody> saveCharacter(String roleId, String areaId, String roleName, String areaName) {
        return restService.saveCharacter(roleId, areaId, roleName, areaName);
    }

    public Call<ResponseBody> processGooglePayment(String jsonTransaction, String channelId) {
        // Sends jsonTransaction as the form field transaction_receipt and channelId as the "state"
        // query parameter.
        return restService.appGetInfo(jsonTransaction, channelId);
    }

    public Call<LoginResponse> upgradeToFacebook(String token) {
        // Always sends the form field native with the value "true".
        return restService.upgradeToFacebook(token, "true");
    }

    public Call<ZaloResponse> getVerifyLoginZalo(String oauthCode) {
        // The OAuth code travels in the query string of a POST that has no form body.
        return restService.getVerifyLoginZalo(oauthCode);
    }

    public Call<EncodedResponse> getIngameNotiList() {
        return restService.getIngameNoti();
    }

    private interface PlfRestService {

        @POST("/plf/ixrevo/upFa")
        @FormUrlEncoded
        Call<LoginResponse> upgradeToFacebook(@Field("token") String token, @Field("native") String is_native);

        @GET("/plf/ixrevo/alla.json")
        Call<EncodedResponse> getPayItem(@Query("state") String channel);

        @POST("/plf/ixrevo/actk.json")
        Call<ZaloResponse> getVerifyLoginZalo(@Query("zl_oauthCode") String oauthCode);

        @FormUrlEncoded
        @POST("/plf/ixrevo/client.json")
        Call<ResponseBody> saveEventClient(@Field("data") String data);

        @FormUrlEncoded
        @POST("/plf/ixrevo/ggiabgg.json")
        Call<ResponseBody> appGetInfo(@Field("transaction_receipt") String transactionReceipt, @Query("state") String channelId);

        @GET("/plf/ixrevo/aube.json")
        Call<EncodedResponse> getInfoBeforeAuthen(@Query("sign") String sign);

        @POST("/plf/ixrevo/auaf.json")
        Call<EncodedResponse> getInfoAfterAuthen(@Query("sign") String sign);

        @FormUrlEncoded
        @POST("/plf/ixrevo/fcm.json")
        Call<ResponseBody> registerTokenAnd(@Field("regid") String token);

        @FormUrlEncoded
        @POST("/plf/ixrevo/saveChardfgd.json")
        Call<ResponseBody> saveCharacter(@Field("roleid") String roleId,
                                         @Field("areaid") String areaId,
                                         @Field("rolename") String roleName,
                                         @Field("areaname") String areaName);

        @GET("/plf/games/push_ms.json")
        Call<EncodedResponse> getIngameNoti();


    }


}
