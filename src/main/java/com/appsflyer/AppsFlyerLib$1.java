/*
 * Callback that copies each entry of a reply into the attribution map it was built with, then
 * passes that map, as a JSON string under the key "deeplinkAttribution", to a static AppsFlyerLib
 * helper together with the held Context.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements s.b {
    private AppsFlyerLib appsFlyerLib;
    private Map attributionData;
    private WeakReference contextReference;


    AppsFlyerLib$1(AppsFlyerLib appsFlyerLib, Map attributionData, WeakReference contextReference) {
        this.appsFlyerLib = appsFlyerLib;
        this.attributionData = attributionData;
        this.contextReference = contextReference;
    }

    /**
     * Reply entries overwrite any attribution entry with the same key before the merged map is
     * sent and handed to access$6200.
     */
    @Override
    public final void ॱ(Map<String, String> reply) {
        for (String key : reply.keySet())
            this.attributionData.put(key, reply.get(key));
        sendAttribution(this.attributionData);
        AppsFlyerLib.access$6200(this.attributionData);
    }

    /**
     * On error the attribution map is sent unmerged, and only when AppsFlyerLib.ˏॱ is non-null;
     * otherwise nothing happens.
     */
    @Override
    public final void ॱ(String error) {
        if (AppsFlyerLib.ˏॱ != null) {
            sendAttribution(this.attributionData);
            AppsFlyerLib.ˏॱ.onAttributionFailure(error);
        }
    }

    private void sendAttribution(Map<String, String> attribution) {
        // The Context is held weakly, so once it has been collected nothing is sent.
        if (contextReference.get() != null) {
            String json = new JSONObject(attribution).toString();
            AppsFlyerLib.access$4600((Context) contextReference.get(), "deeplinkAttribution", json);
        }
    }
}
