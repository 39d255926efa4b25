package com.ixrevo.sdk.component;

import android.content.Context;
import android.util.Log;

import com.ixrevo.sdk.api.RestfulApi;

import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the SDK's client events (session start and end, form openings, purchases) to the server.
 * Each event carries the app key, access token and character that the setters last kept.
 */
public final class EventClientManager {

    private static EventClientManager INSTANCE;
    private static final String TAG = EventClientManager.class.getSimpleName();

    private String chiafkhoas;
    private String maxthoongbaos;
    private String nhanvat_max;
    private String nhanvat_teen;
    private String maychu_max;
    private String maychu_teen;

    private EventClientManager() {
    }

    public static synchronized EventClientManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new EventClientManager();
        }
        return INSTANCE;
    }

    public synchronized void setChiafkhoas(String appKey) {
        this.chiafkhoas = appKey;
    }

    public synchronized void setMaxthoongbaos(String accessToken) {
        this.maxthoongbaos = accessToken;
    }

    public synchronized void setNhanvat_max(String roleId) {
        this.nhanvat_max = roleId;
    }

    public synchronized void setNhanvat_teen(String roleName) {
        this.nhanvat_teen = roleName;
    }

    public synchronized void setMaychu_max(String areaId) {
        this.maychu_max = areaId;
    }

    public synchronized void setMaychu_teen(String areaName) {
        this.maychu_teen = areaName;
    }

    /**
     * Sends one event as the JSON "data" field: its type ("start", "normal", "end"), name and
     * values with the stored fields. A field that is null is left out.
     */
    public void saveEventClient(String type, String name, HashMap values) {
        try {
            JSONObject data = new JSONObject();
            synchronized (this) {
                data.put("chiafkhoas", chiafkhoas);
                data.put("maxthoongbaos", maxthoongbaos);
                data.put("nhanvat_max", nhanvat_max);
                data.put("nhanvat_teen", nhanvat_teen);
                data.put("maychu_max", maychu_max);
                data.put("maychu_teen", maychu_teen);
            }
            data.put("type", type);
            data.put("name", name);
            if (values != null) {
                data.put("values", new JSONObject(values));
            }
            Log.d(TAG, "saveEventClient: " + data);
            // Queued rather than run in place: Library also sends the "end" event from the main
            // thread.
            RestfulApi.getInstance().saveEventClient(data.toString()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Log.d(TAG, "saveEventClient: " + response.code());
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
