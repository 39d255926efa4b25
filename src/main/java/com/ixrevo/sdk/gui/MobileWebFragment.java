/*
 * Holds the WebView for MobileActivity and remembers the last URL it was asked to load. reload
 * uses that URL to load the page again with fresh headers and cookies. The starting URL arrives
 * through the arguments Bundle that newInstance writes. A form post can also replace the page, and
 * invokeJavascript runs script in the page from any thread by posting to the main looper.
 */
package com.ixrevo.sdk.gui;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixrevo.sdk.R;
import com.ixrevo.sdk.api.PostTask;
import com.ixrevo.sdk.js.JsHandler;

import java.util.HashMap;

/**
 * MobileActivity's page: a WebView with JsHandler, loaded with the library headers.
 */
public class MobileWebFragment extends Fragment {

    private static final String TAG = MobileWebFragment.class.getSimpleName();
    private static final String ARG_URL = "url";

    private WebView webView;
    /**
     * The last URL passed to loadUrlWithLibraryHeaders. A post does not change it, so reload
     * returns to the last loaded page, not to the posted result.
     */
    private String url;

    static MobileWebFragment newInstance(String url) {
        MobileWebFragment fragment = new MobileWebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sdk_fragment_web, container, false);
        webView = view.findViewById(R.id.sdk_webview);
        MobileWebHelper.setUpWebView(webView, new JsHandler(getActivity(), this));
        loadUrlWithLibraryHeaders(getArguments().getString(ARG_URL));
        return view;
    }

    void loadUrlWithLibraryHeaders(String url) {
        try {
            // Stored before loading, so even a failed load leaves the URL in place for reload to
            // retry.
            this.url = url;
            MobileWebHelper.loadUrlWithLibraryHeaders(webView, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void reload() {
        Log.i(TAG, "reload: " + url);
        if (url != null && webView != null) {
            // Headers are rebuilt on each load, so a reload carries the current session and
            // character values.
            loadUrlWithLibraryHeaders(url);
        }
    }

    public void postUrlWithLibraryHeaders(String url, HashMap<String, String> data) {
        postUrlWithLibraryHeaders(url, data, null);
    }

    public void postUrlWithLibraryHeaders(String url, HashMap<String, String> data, PostTask.Callback callback) {
        MobileWebHelper.postUrlWithLibraryHeaders(getActivity(), webView, url, data, callback);
    }

    public void invokeJavascript(final String script) {
        // WebView methods must run on the UI thread; posting to the main looper lets callers on
        // other threads use this method.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.evaluateJavascript(script, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
