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

    @Override
    public void run() {
        if (!link.isHierarchical()) {
            Log.e(TAG, "deep link attribution failed: " + link);
            callback.ॱ("Can't read the deep link " + link);
            return;
        }
        Map<String, String> reply = new HashMap<String, String>();
        for (String name : link.getQueryParameterNames()) {
            reply.put(name, link.getQueryParameter(name));
        }
        reply.put("link", link.toString());
        Log.d(TAG, "deep link attribution: " + reply);
        callback.ॱ(reply);
    }
}
