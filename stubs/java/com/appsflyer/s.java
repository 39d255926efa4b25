// Stand-in for AppsFlyer's com.appsflyer.s (AppsFlyer attribution SDK): resolves a deep link's
// attribution and gives the reply (the link's query parameters and the link) to its s.b.
package com.appsflyer;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

final class s implements Runnable {
    private static final String TAG = "AppsFlyer";

    /**
     * Hears the reply of a deep-link attribution: the attribution, or why it failed.
     */
    interface b {
        void ॱ(Map<String, String> reply);

        void ॱ(String error);
    }

    private final Uri link;
    private final b callback;

    s(Uri link, b callback) {
        this.link = link;
        this.callback = callback;
    }

    /**
     * The link's query parameters; empty when the link has no hierarchical part to read them from.
     */
    static Map<String, String> parameters(Uri link) {
        Map<String, String> parameters = new HashMap<String, String>();
        if (link.isHierarchical()) {
            for (String name : link.getQueryParameterNames()) {
                parameters.put(name, link.getQueryParameter(name));
            }
        }
        return parameters;
    }

    @Override
    public void run() {
        if (!link.isHierarchical()) {
            Log.e(TAG, "deep link attribution failed: " + link);
            callback.ॱ("Can't read the deep link " + link);
            return;
        }
        Map<String, String> reply = parameters(link);
        reply.put("link", link.toString());
        Log.d(TAG, "deep link attribution: " + reply);
        callback.ॱ(reply);
    }
}
