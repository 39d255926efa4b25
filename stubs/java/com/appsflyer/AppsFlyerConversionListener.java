// Stand-in for AppsFlyer's com.appsflyer.AppsFlyerConversionListener (AppsFlyer attribution
// SDK): the listener that hears of deep-link attribution and its failures.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
