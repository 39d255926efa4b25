package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

/**
 * Callback holding the attribution map and a weak reference to the context, so a pending reply
 * does not keep the context alive.
 */
final class AppsFlyerLib$1 implements s.b {
    private AppsFlyerLib appsFlyerLib;
    private Map attributionData;
    private WeakReference contextReference;


    AppsFlyerLib$1(AppsFlyerLib paramAppsFlyerLib, Map attributionData, WeakReference contextReference) {
        this.appsFlyerLib = paramAppsFlyerLib;
        this.attributionData = attributionData;
        this.contextReference = contextReference;
    }

    @Override
    public final void ॱ(Map<String, String> paramMap) {
        // Reply entries are merged into the shared attribution map and overwrite keys already
        // present.
        for (String str : paramMap.keySet())
            this.attributionData.put(str, paramMap.get(str));
        sendAttribution(this.attributionData);
        AppsFlyerLib.access$6200(this.attributionData);
    }

    @Override
    public final void ॱ(String paramString) {
        // On failure nothing is sent unless the static listener is set; the stored attribution is
        // sent before the failure is reported.
        if (AppsFlyerLib.ˏॱ != null) {
            sendAttribution(this.attributionData);
            AppsFlyerLib.ˏॱ.onAttributionFailure(paramString);
        }
    }

    private void sendAttribution(Map<String, String> paramMap) {
        // Skipped once the context has been collected.
        if (contextReference.get() != null) {
            String str = new JSONObject(paramMap).toString();
            AppsFlyerLib.access$4600((Context) contextReference.get(), "deeplinkAttribution", str);
        }
    }
}
